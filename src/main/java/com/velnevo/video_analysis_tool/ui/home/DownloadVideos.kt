package com.velnevo.video_analysis_tool.ui.home

import android.content.Context
import com.velnevo.video_analysis_tool.database.Video

/**
 * Ensures the provided videos are available in local storage.
 *
 * Missing videos are downloaded first; all videos are then routed to the export flow
 * once all downloads complete.
 */
suspend fun downloadVideos(
    videos: List<Video>,
    model: HomeViewModel,
    context: Context
) {
    val videoToDownload = videos.filterNot { video ->
        model.videoFileExists(context, video)
    }
    val videosToSkipDownload = videos.filter { video ->
        model.videoFileExists(context, video)
    }.toMutableList()

    // With 2 missing and 3 local videos, the total is 5, the queue size that triggers export.
    val totalVideoSize = videoToDownload.size + videosToSkipDownload.size

    if (videoToDownload.isNotEmpty()) {
        // Local videos are already in the queue, so the downloads fill it up to the total.
        model.downloadAndExport(context, videoToDownload, videosToSkipDownload, totalVideoSize)
    }

    if (videosToSkipDownload.isNotEmpty()) {
        // With nothing to download, no download callback will export, so export runs here
        // directly.
        if (videoToDownload.isEmpty()) {
            model.exportVideos(context, videosToSkipDownload)
        }
    }
}
