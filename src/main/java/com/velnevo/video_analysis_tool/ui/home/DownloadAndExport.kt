package com.velnevo.video_analysis_tool.ui.home

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video

/**
 * Adds a video to the export queue and triggers export once all queued downloads finish.
 */
suspend fun downloadAndExport(
    video: Video,
    videosToExport: MutableList<Video>,
    totalVideoSize: Int,
    model: HomeViewModel,
    context: Context
) {
    // Refresh the entity to ensure the local file path is current.
    val freshVideo = MyApplication.db.videoDao().findById(video.id)
    // The path from the database replaces the in-memory one before queuing.
    video.videoPath = freshVideo?.videoPath ?: video.videoPath
    videosToExport.add(video)
    // Export runs only on the call that brings the queue size to totalVideoSize; with a total of
    // 3, the third call exports.
    if (videosToExport.size == totalVideoSize) {
        model.exportVideos(context, videosToExport)
    }
}
