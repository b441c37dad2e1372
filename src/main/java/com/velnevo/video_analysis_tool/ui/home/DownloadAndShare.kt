package com.velnevo.video_analysis_tool.ui.home

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.ExportUtils

/**
 * Adds a video to the share queue and fires ExportUtils.shareVideo once all queued downloads finish.
 * Mirrors the downloadAndExport pattern used for the Export path.
 */
suspend fun downloadAndShare(
    video: Video,
    videosToShare: MutableList<Video>,
    totalVideoSize: Int,
    context: Context
) {
    val freshVideo = MyApplication.db.videoDao().findById(video.id)
    video.videoPath = freshVideo?.videoPath ?: video.videoPath
    videosToShare.add(video)
    if (videosToShare.size == totalVideoSize) {
        // Sharing starts only on the call that fills the queue to totalVideoSize.
        ExportUtils.shareVideo(context, videosToShare.map { it.videoPath })
    }
}
