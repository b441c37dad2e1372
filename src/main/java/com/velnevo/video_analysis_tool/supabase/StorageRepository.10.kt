package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import java.io.File

class StorageRepository {

    // ------------------------------------------------------------------
    // Thumbnail management
    // ------------------------------------------------------------------

    suspend fun syncRemainingThumbnails(
        context: Context,
        alreadyProcessedIds: List<Int>
    ) {
        val all = MyApplication.db.videoDao().getAll()
        // Videos handled earlier in this sync are excluded, and the highest ids are processed
        // first.
        val toSync = all
            .filter { v -> !alreadyProcessedIds.contains(v.id) }
            .sortedByDescending { it.id }

        Log.d("SyncManager", "Syncing remaining ${toSync.size} thumbnails")

        toSync.forEach { video ->
            try {
                // Stored paths that begin with "/app_flutter" are relative to the app data
                // directory, which is the parent of filesDir. Any other path is used as stored.
                val thumbnailPathWithPrefix = if (video.thumbnailPath.startsWith("/app_flutter")) {
                    "${context.filesDir.parent}${video.thumbnailPath}"
                } else video.thumbnailPath

                // Skip if file already exists locally
                if (File(thumbnailPathWithPrefix).exists()) return@forEach

                // The thumbnail name comes from the video path, or from the thumbnail URL when
                // there is no video path.
                val fileBase = when {
                    video.videoPath.isNotEmpty() ->
                        ThumbnailUtils().getFileNameWithoutExtension(video.videoPath)
                    video.thumbnailUrl.isNotEmpty() ->
                        ThumbnailUtils().getFileNameWithoutExtension(video.thumbnailUrl)
                    else -> null
                }

                if (fileBase.isNullOrEmpty()) return@forEach

                val thumbName = "$fileBase.webp"

                var local = downloadThumbnail(thumbName, context, video.ownerUserId)

                // Only fallback if public URL exists and storage download failed
                if (local.isEmpty() && video.thumbnailUrl.isNotEmpty()) {
                    local = downloadThumbFromUrl(context, video.thumbnailUrl, thumbName)
                }

                // An empty result leaves the stored path unchanged, so the next sync retries this
                // video.
                if (local.isNotEmpty()) {
                    MyApplication.db.videoDao().updateThumbnailPath(video.id, local)
                }
            } catch (e: Exception) {
                // A failure for one video skips it and continues with the next
            }
        }
    }
}
