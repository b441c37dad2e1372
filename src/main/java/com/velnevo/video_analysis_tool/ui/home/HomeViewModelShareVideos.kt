/*
 * Splits videos into those whose file is missing locally and those already present. When any need
 * downloading, both lists go to downloadAndShare; otherwise the local paths go straight to
 * ExportUtils.shareVideo.
 */
package com.velnevo.video_analysis_tool.ui.home

import android.content.Context
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.ExportUtils

suspend fun shareVideos(
    videos: List<Video>,
    model: HomeViewModel,
    context: Context
) {
    val needDownload = videos.filter { !model.videoFileExists(context, it) }
    val readyToShare = videos.filter { model.videoFileExists(context, it) }.toMutableList()

    // Equals videos.size when videoFileExists gives the same answer both times it is called for a
    // video.
    val totalVideos = needDownload.size + readyToShare.size

    if (needDownload.isNotEmpty()) {
        model.downloadAndShare(context, needDownload, readyToShare, totalVideos)
    }

    // After downloadAndShare has received the ready videos, they are not passed here as well.
    if (readyToShare.isNotEmpty() && needDownload.isEmpty()) {
        ExportUtils.shareVideo(
            context,
            videoPaths = readyToShare.map { it.videoPath }
        )
    }
}
