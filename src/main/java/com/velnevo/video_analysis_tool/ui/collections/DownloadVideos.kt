/*
 * Makes sure each video in the list has a local file, then exports them all. Videos without a file
 * are downloaded through the storage repository. When a download completes, its stored path is
 * reloaded from the database and the video joins the downloaded list. Export runs when that list
 * reaches the full count, or directly if nothing needed downloading.
 */
package com.velnevo.video_analysis_tool.ui.collections

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.VideoUtils
import kotlinx.coroutines.launch

internal suspend fun VideoListViewModel.runDownloadVideos(
    videos: List<Video>, context: Context
) {
    val videosToDownload = videos.filter { !VideoUtils.videoFileExists(context, it) }
    val downloadedVideos = videos
        .filter { VideoUtils.videoFileExists(context, it) }
        .toMutableList()

    // This is the sum of both partitions. For example, 3 missing and 2 present gives 5, so export
    // waits until five videos are collected.
    val videoCount = videosToDownload.size + downloadedVideos.size

    for (video in videosToDownload) {
        // A download counts as finished once progress reaches 100, and then its path is reloaded
        // from the database.
        MyApplication.storageRepository.downloadVideo(video, context) { progress ->
            if (progress >= 100f) {
                viewModelScope.launch {
                    val v = MyApplication.db.videoDao().findById(video.id)
                    video.videoPath = v?.videoPath ?: video.videoPath
                    downloadedVideos.add(video)

                    if (downloadedVideos.size == videoCount) {
                        exportVideos(context, downloadedVideos)
                    }
                }
            }
        }
    }

    // An empty input leaves both lists empty, so no export happens.
    if (downloadedVideos.isNotEmpty() && videosToDownload.isEmpty()) {
        exportVideos(context, downloadedVideos)
    }
}
