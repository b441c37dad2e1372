package com.velnevo.video_analysis_tool.ui.compare

import androidx.lifecycle.viewModelScope

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video

import kotlinx.coroutines.CompletableDeferred

/**
 * Saves a generated voice-over video file to the database and returns the video.
 */
suspend fun saveVoiceOverVideo(filePath: String, model: CompareViewModel): Video? {
    var result: Video? = null
    // Turns the callback-style repository call into a result this suspend function can return.
    val done = CompletableDeferred<Unit>()
    MyApplication.storageRepository.addVideoToDatabase(
        filePath,
        MyApplication.instance,
        model.viewModelScope
    ) { video ->
        result = video
        // Completing releases the await below; if the callback never runs, the caller stays
        // suspended.
        done.complete(Unit)
    }
    // Wait until the repository has handed back the stored video
    done.await()
    return result
}
