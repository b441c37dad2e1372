package com.velnevo.video_analysis_tool.ui.editor

import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import kotlinx.coroutines.CompletableDeferred

/**
 * Hands a finished voice-over recording to the storage pipeline and waits
 * for the completion callback to deliver the resulting row.
 */
internal suspend fun EditorViewModel.addVoiceOverVideo(filePath: String): Video? {
    var result: Video? = null
    val done = CompletableDeferred<Unit>()
    MyApplication.storageRepository.addVideoToDatabase(
        videoPath = filePath,
        context = MyApplication.instance,
        coroutineScope = viewModelScope,
        callback = {
            result = it
            done.complete(Unit)
        }
    )
    // Suspends until the completion callback runs, so this never returns if it never fires.
    done.await()
    // Null whenever the callback delivered no row.
    return result
}
