package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import java.io.File

class StorageRepository {

    // -------- THUMBNAIL SYNC --------
    // Loads the given videos, skips deleted ones and downloads any thumbnail file that is missing locally.
    internal suspend fun syncThumbnailsForVideos(context: Context, videoIds: List<Int>) {
        val db = MyApplication.db
        val videoDao = db.videoDao()

        // Highest ids are processed first.
        val videos = videoDao.getByIds(videoIds)
            .filterNot { it.deleted }
            .sortedByDescending { it.id }

        Log.d("SyncManager", "Syncing thumbnails for ${videos.size} videos")

        for (video in videos) {
            // The catch is per video, so one failure does not stop the rest.
            try {
                val fullPath =
                    if (video.thumbnailPath.startsWith("/app_flutter")) {
                        context.filesDir.parent + video.thumbnailPath
                    } else {
                        video.thumbnailPath
                    }

                val thumbnailFile = File(fullPath)

                // Ya existe → skip
                if (thumbnailFile.exists()) {
                    continue
                }

                val thumbUtils = ThumbnailUtils()

                val baseName =
                    thumbUtils.getFileNameWithoutExtension(
                        if (video.videoPath.isNotEmpty()) {
                            video.videoPath
                        } else {
                            video.thumbnailUrl
                        }
                    ) ?: ""

                // A null name becomes empty and the video is skipped.
                if (baseName.isEmpty()) {
                    android.util.Log.e(
                        "SyncManager",
                        "Cannot determine thumbnail name for video ID: ${video.id}"
                    )
                    continue
                }

                val thumbName = "$baseName.webp"

                // 1) Supabase Storage
                var downloadedPath =
                    downloadThumbnail(thumbName, context, video.ownerUserId)

                // 2) Fallback a URL
                if (downloadedPath.isEmpty() && video.thumbnailUrl.isNotEmpty()) {
                    // An empty string from either download means failure, so the URL is tried only
                    // when storage returned nothing and a URL exists.
                    downloadedPath =
                        downloadThumbFromUrl(context, video.thumbnailUrl, thumbName)
                }

                if (downloadedPath.isNotEmpty()) {
                    // Storing the downloaded path means the exists() check skips this video on the
                    // next sync.
                    MyApplication.db.videoDao().updateThumbnailPath(video.id, downloadedPath)
                    Log.d("SyncManager", "Downloaded thumbnail for video ID: ${video.id}")
                } else {
                    android.util.Log.e(
                        "SyncManager",
                        "Failed to download thumbnail for video ID: ${video.id}"
                    )
                }

            } catch (e: Exception) {
                android.util.Log.e(
                    "SyncManager",
                    "Error syncing thumbnail: ${e.message}",
                    e
                )
            }
        }
    }

}
