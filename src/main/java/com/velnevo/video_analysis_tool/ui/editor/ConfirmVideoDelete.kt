/*
 * Deletes a video through the storage repository, then logs an analytics event on success or shows
 * a failure toast otherwise.
 */
package com.velnevo.video_analysis_tool.ui.editor

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun confirmVideoDelete(video: Video) {
    val app = MyApplication.instance
    val storage = MyApplication.storageRepository

    // deleteVideo reports the outcome as a Boolean, and only true counts as a deletion.
    val deleted = storage.deleteVideo(video, app)
    if (deleted) {
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoDeleted)
    } else {
        // The failure toast is shown on the main thread.
        withContext(Dispatchers.Main) { showDeleteFailure(app) }
    }
}
