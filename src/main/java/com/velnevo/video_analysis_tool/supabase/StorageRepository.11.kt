package com.velnevo.video_analysis_tool.supabase

import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter
import java.net.URL
import java.util.Date

class StorageRepository {
    companion object {
        private const val TAG = "SyncManager"
        private const val CLOUD_VIDEO_TABLE = "videos"

        /**
         * The resumable-upload POST endpoint, resolved through the storage plugin of [supabase].
         */
        fun resumableEndpoint(supabase: SupabaseClient): URL =
            URL(supabase.storage.resolveUrl("upload/resumable"))

        /**
         * A downloaded video may only be evicted from local cache when it is safe to drop:
         * it must have a cloud copy that finished uploading (so it can be re-downloaded), and
         * either the device is in emergency [clearCache] mode or it has not been viewed recently
         * (last viewed before [olderThan]).
         */
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean {
            // With no cloud id there is nothing to re-download from, so the copy is always kept.
            val cloudId = video.cloudId ?: return false
            return video.videoUploaded && (clearCache || video.lastViewed.before(olderThan))
        }
    }

    /**
     * Re-checks against the cloud whether each shared video not yet known to be uploaded
     * has finished uploading.
     *
     * Every row confirmed as uploaded in the cloud is flagged as uploaded locally. Rows missing
     * from the cloud or not yet uploaded there are left untouched, and a failed lookup of a chunk
     * only logs a warning.
     */
    suspend fun refreshUploadedForSharedVideos() {
        val sharedVideos = try {
            MyApplication.db.videoDao().getSharedNotKnownUploaded()
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Could not load shared videos to refresh", e)
            return
        }

        // With nothing to refresh, no cloud query is made.
        if (sharedVideos.isEmpty()) return
        // Throws if any listed video has no cloud id. If two local rows share a cloud id, only the
        // last one's local id is kept and updated.
        val localIdByCloudId = sharedVideos.associate { it.cloudId!! to it.id }

        // Query the cloud rows in chunks of 200 ids.
        var confirmed = 0
        // The final chunk may be smaller: 450 ids are sent as queries of 200, 200 and 50. A failed
        // chunk skips only its own ids, and the later chunks still run.
        for (chunk in localIdByCloudId.keys.chunked(200)) {
            val cloudVideos =
                try {
                    convertStringToCloudVideos(
                        MyApplication.supabase
                            .from(CLOUD_VIDEO_TABLE)
                            .select { filter { isIn("id", chunk) } }
                            .data,
                    )
                } catch (e: Exception) {
                    SentryLogcatAdapter.w(TAG, "Could not refresh upload state of ${chunk.size} shared video(s)", e)
                    continue
                }

            for (cloudVideo in cloudVideos) {
                // Skips cloud rows with no id, and any id that is not in the map.
                val localId = localIdByCloudId[cloudVideo.id ?: continue] ?: continue
                // Only confirmed uploads are written; rows not yet uploaded keep their local flag.
                if (cloudVideo.videoUploaded) {
                    MyApplication.db.videoDao().updateVideoUploaded(localId, true)
                    confirmed++
                }
            }
        }

        Log.d(TAG, "Upload state of shared videos: $confirmed of ${sharedVideos.size} now confirmed")
    }

    /**
     * Returns the cloud video database entry with the ID [videoId].
     * If that video is not in the Supabase database, this will return null.
     */
    suspend fun getCloudVideoById(videoId: Int): CloudVideo? {
        val data =
            try {
                MyApplication.supabase
                    .from(CLOUD_VIDEO_TABLE)
                    .select {
                        filter { eq("id", videoId) }
                    }.data
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        // A failed fetch, a failed parse and a missing row all return null, so callers cannot tell
        // them apart.
        return try {
            convertStringToCloudVideos(data).firstOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Downloads every non-deleted video owned by [userId] from Supabase, page by page,
     * ordered by id.
     *
     * @param userId The id of the user whose videos are fetched.
     * @return The fully-assembled list of [CloudVideo] objects owned by [userId].
     */
    suspend fun getAllCloudVideos(userId: String): List<CloudVideo> {
        return SupabasePaging.fetchAll(
            cursorOf = { it.id!!.toLong() },
        ) { lastId, limit ->
            MyApplication.supabase
                .from(CLOUD_VIDEO_TABLE)
                .select {
                    filter {
                        eq("user_id", userId)
                        eq("deleted", false)
                        // The first page has no lower bound.
                        if (lastId != null) gt("id", lastId)
                    }
                    order("id", Order.ASCENDING)
                    limit(limit.toLong())
                }.data
                .let { convertStringToCloudVideos(it) }
        }
    }

}
