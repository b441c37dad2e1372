package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log
import com.google.assistant.appactions.suggestions.client.ClientException
import com.google.gson.Gson
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class StorageRepository {
    companion object {
        private const val TAG = "StorageRepository"

        /**
         * A local copy may go once the video is uploaded to the cloud and either the cache is being
         * cleared or it was last viewed before [olderThan].
         */
        internal fun mayRemoveLocalCopy(
            video: Video,
            olderThan: Date,
            clearCache: Boolean,
        ): Boolean =
            video.cloudId != null && video.videoUploaded &&
                (clearCache || video.lastViewed.before(olderThan))

        /** Endpoint for resumable uploads to supabase storage. */
        fun resumableEndpoint(supabase: SupabaseClient): URL =
            URL(supabase.storage.resolveUrl("upload/resumable"))
    }

    /**
     * Mirror an edited local video's metadata onto its existing cloud row, looked up by the video's
     * `cloudId`. Returns whether the row was found and updated. A [ClientException] is logged as a
     * no-internet analytics event rather than a generic failure.
     */
    suspend fun updateCloudVideo(
      video: Video
    ): Boolean {
        return try {
            // ISO-8601 with milliseconds and an offset such as +02:00 or Z; Locale.US keeps the
            // digits ASCII whatever the device locale.
            val f =
                SimpleDateFormat(
                  "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                  Locale.US,
                )
            // A null cloudId throws here; the generic catch below turns that into false and an
            // UpdateVideoException event.
            val existing = getCloudVideoById(video.cloudId!!)
            if (existing == null) {
                Log.w(
                  TAG,
                  "No cloud row ${video.cloudId} to update for ${video.videoPath}",
                )
                return false
            }

            // Refresh the cloud row's fields from the device's current state.
            existing.tags = video.tags
            existing.athleteId = video.athleteId
            existing.title = video.title
            // Stamped with the device's current clock, not any time stored on the video.
            existing.updatedAt = f.format(Date())
            existing.cloudAthleteIds = video.cloudAthleteIds
            existing.deleted = video.deleted
            existing.videoUrl = video.videoUrl
            existing.thumbnailUrl = video.thumbnailUrl
            existing.fileSize = video.fileSize
            MyApplication.supabase
                .from("videos")
                .update(serializeVideo(existing)) {
                    // Limits the update to the row whose id equals this video's cloudId.
                    filter { eq("id", video.cloudId!!) }
                }
            println("updated cloud video")
            true
        } catch (e: ClientException) {
            MyApplication.logAnalyticsEvent(AnalyticsEvent.NoInternetConnection)
            false
        } catch (e: Exception) {
            MyApplication.logAnalyticsEvent(AnalyticsEvent.UpdateVideoException)
            Log.w(
                TAG,
                "Failed to update cloud video ${video.cloudId}",
                e,
            )
            false
        }
    }

    /**
     * Deletes a cloud video (if it has one), the local file, and the local
     * [Video] database row. Returns true if the deletion succeeded.
     */
    suspend fun deleteVideo(
        video: Video,
        context: Context,
    ): Boolean {
        // Soft-delete the cloud copy (flips `deleted` instead of removing the bytes). If that fails,
        // return false without touching the local file or db row.
        video.cloudId?.let {
            // Set before the update because updateCloudVideo copies `deleted` from this video onto
            // the cloud row.
            video.deleted = true
            val updated = updateCloudVideo(video)
            if (updated) {
              MyApplication.logAnalyticsEvent(AnalyticsEvent.CloudVideoDeleted)
            } else {
            // Undo the flag so the in-memory video doesn't claim a deletion the cloud never
            // recorded; the early return keeps the local file and row.
            video.deleted = false
            Log.w(
              TAG,
              "Keeping ${video.videoPath}: its cloud row could not be marked deleted",
            )
                return false
            }
        }

        val file = File(MyApplication.getRootDir(context), video.videoPath)
        // A missing file is not an error, and a failed delete is ignored.
        if (file.exists()) file.delete()

        // The row goes even if the file could not be removed.
        MyApplication.db.videoDao().delete(video)
        return true
    }

  /** Deletes each video and returns how many could not be deleted. */
  suspend fun deleteVideos(
    videos: List<Video>,
    context: Context,
  ): Int {
    // Every video is attempted in order, and a failure doesn't stop the rest. An empty list
    // returns 0.
    return videos.count { video -> !deleteVideo(video, context) }
  }

  /** Builds the update payload for an existing cloud video row. */
  private fun serializeVideo(cloudVideo: CloudVideo): JsonObject = toJsonObject(cloudVideo.toMap())

  /** Builds the insert payload for a new cloud video row. */
  private fun serializeNewVideo(cloudVideo: CloudVideo): JsonObject = toJsonObject(cloudVideo.toInsertMap())

    /** Converts a field map to [JsonObject] for the supabase request body. */
    private fun toJsonObject(map: Map<String, Any?>): JsonObject = kotlinx.serialization.json.Json.parseToJsonElement(Gson().toJson(map)).jsonObject

    /** Builds the request payload for a shared-video row. */
    private fun serializeSharedVideo(cloudSharedVideo: CloudSharedVideo): JsonObject = kotlinx.serialization.json.Json.parseToJsonElement(Gson().toJson(cloudSharedVideo.toMap())).jsonObject
}
