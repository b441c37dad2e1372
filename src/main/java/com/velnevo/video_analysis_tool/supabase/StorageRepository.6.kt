package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URL
import java.util.Date

// Members used here, declared elsewhere in the class:
//   private fun serializeNewVideo(cloudVideo: CloudVideo): JsonObject
//   fun convertStringToCloudVideos(data: String): List<CloudVideo>
class StorageRepository {

    companion object {

        /**
         * Decides whether a local copy of [video] may be removed.
         *
         * A video's local file is removable ONLY when it has a [Video.cloudId] AND the cloud copy
         * actually landed (`videoUploaded == true`). The [clearCache] branch removes any such file;
         * otherwise only cloud-uploaded videos whose last view is older than [olderThan] are removed.
         * A video with `videoUploaded == false` is never removable regardless of mode.
         */
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean =
            video.cloudId != null && video.videoUploaded &&
                    (clearCache || video.lastViewed.before(olderThan))


        /**
         * The tus (resumable) upload endpoint of the storage service.
         */
        fun resumableEndpoint(supabase: SupabaseClient): URL {
            return URL(supabase.storage.resolveUrl("upload/resumable"))
        }
    }

    /**
     * Failures here are only logged and never thrown, so the uploaded thumbnail stays in storage.
     */
    private suspend fun markThumbnailUploaded(cloudId: Int) {
        try {
            MyApplication.supabase.from("videos").update(
                buildJsonObject { put("thumbnail_uploaded", true) }
            ) {
                filter { eq("id", cloudId) }
            }
        } catch (e: Exception) {
            // The thumbnail is already in storage; only the row's flag failed.
            SentryLogcatAdapter.w(
                "StorageRepository",
                "Thumbnail uploaded but thumbnail_uploaded patch failed for cloudId=$cloudId; " +
                        "row understates storage until the backfill runs",
                e
            )
        }
    }

    /**
     * Inserts the cloud metadata row for [video] and returns its cloud id, or null on failure.
     * On a duplicate-key error the video path is moved under the current user's folder and the
     * insert is retried.
     */
    suspend fun createCloudVideo(video: Video, thumbnailUploaded: Boolean): Int? {
        try {
            // If no user is signed in, this throws, and the catch returns null.
            val currentUser = MyApplication.userRepository.currentUser!!
            val newCloudVideo = CloudVideo.fromVideo(
                video,
                userID = currentUser.userID,
                metadataUploaded = true,
                thumbnailUploaded = thumbnailUploaded
            )

            val request =
                MyApplication.supabase.from("videos").insert(listOf(
                    serializeNewVideo(newCloudVideo)
                )) {
                    // Without select() the insert returns no rows, leaving no id or uuid to read
                    // below.
                    select()
                }

            println("request " + request.data)
            val result = convertStringToCloudVideos(request.data)
            // If no row comes back, first() throws, and the catch below returns null.
            val cloudVideo = result.first()

            // A null uuid leaves the local row's cloud uuid unchanged.
            cloudVideo.uuid?.let { cloudUuid ->
                MyApplication.db.videoDao().updateCloudUuid(video.id, cloudUuid)
            }

            return cloudVideo.id
        } catch (e: Exception) {
            e.printStackTrace()
            if (e.toString().contains("duplicate key value violates unique constraint")) {
                // Duplicate video or path: move the path under the current user's folder and retry.
                val currentUser = MyApplication.userRepository.currentUser!!
                val videoPath = "videos/${currentUser.userID}/${video.videoPath.substringAfterLast("/")}"
                // The retry stops after one move: once the path already sits under the user's
                // folder, a second duplicate error returns null. Example: "videos/a.mp4" becomes
                // "videos/<userID>/a.mp4".
                if (videoPath != video.videoPath) {
                    // This changes the caller's Video object too, so the new path outlives this
                    // call.
                    video.videoPath = videoPath
                    return createCloudVideo(video, thumbnailUploaded)
                }
            }
            return null
        }
    }

}
