package com.velnevo.video_analysis_tool.supabase

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StorageRepository private constructor() {
    companion object {

        /**
         * Removal needs both: the cloud copy must exist and be uploaded, and then clearCache or a
         * lastViewed before the cutoff decides. clearCache never overrides a missing upload.
         */
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean {
            val cloudOk = video.cloudId != null && video.videoUploaded
            val localTooOld = clearCache || video.lastViewed.before(olderThan)
            return cloudOk && localTooOld
        }
        /**
         * The Supabase Storage resumable (TUS) upload endpoint of the given client.
         */
        fun resumableEndpoint(supabase: SupabaseClient): URL =
            URL(supabase.storage.resolveUrl("upload/resumable"))

    }

        suspend fun getDeletedCloudVideos(userId: String): List<CloudVideo> {
            return SupabasePaging.fetchAll(
                lastId = { it.id!!.toLong() }
            ) { lastId, limit ->
                val result = MyApplication.supabase.from("videos").select {
                    filter {
                        eq("user_id", userId)
                        eq("deleted", true)
                        // The first page has no lower bound. Later pages start strictly after the
                        // last id seen, so no row repeats across pages.
                        if (lastId != null) gt("id", lastId)
                    }
                    // Ordered by id ascending so the next page continues after the last id
                    order("id", Order.ASCENDING)
                    limit(limit.toLong())
                }
                convertStringToCloudVideos(result.data)
            }
        }

        suspend fun recoverCloudVideo(cloudVideoId: Int): Boolean {
            try {
                // Millisecond ISO 8601 with an offset (XXX prints "Z" for UTC). Locale.US keeps
                // the digits ASCII.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                val cloudVideo = getCloudVideoById(cloudVideoId)
                var updateStatus = false
                if (cloudVideo != null) {
                    cloudVideo.deleted = false
                    cloudVideo.updatedAt = sdf.format(Date())
                    MyApplication.supabase
                        .from("videos")
                        .update(serializeVideo(cloudVideo)) {
                            filter {
                                eq("id", cloudVideoId)
                            }
                        }
                    updateStatus = true
                }
                // False when no cloud row matches the id. Any thrown exception also ends in false.
                return updateStatus
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        // convert a JSON string to a list of CloudVideo
        fun convertStringToCloudVideos(data: String): List<CloudVideo> {
            val videos : MutableList<CloudVideo> = mutableListOf()
            // We need to convert the data string to a list of CloudVideo
            val gson = Gson()
            val listType = object : TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
            // Throws on malformed JSON. Gson reads untyped numbers as Double, so fromMap gets
            // Doubles.
            val list: MutableList<MutableMap<String, Any?>> = gson.fromJson(data, listType)
            for (item in list) {
                val video = CloudVideo.fromMap(item)
                videos.add(video)
            }
            return videos
        }

        // Storage path of a video's annotation file: "<userId>/<videoUuid>.v2.json", lowercased
        internal fun annotationPath(userId: String, videoUuid: String): String {
            // Example: "ABC" and "Def" give "abc/def.v2.json".
            return "${userId.lowercase()}/${videoUuid.lowercase()}.v2.json"
        }

        /**
     * Resolve the cloud UUID for a local [video], storing it in the local database when it was
     * missing. Returns null when the video has no cloud id or no UUID could be found.
     */
    suspend fun resolveVideoUuid(video: Video): String? {
        // A blank cached UUID counts as missing and falls through to the cloud lookup.
        video.cloudUuid?.takeIf { it.isNotBlank() }?.let { return it }
        val cloudId = video.cloudId ?: return null
        return try {
            val cloudVideo = getCloudVideoById(cloudId) ?: return null
            val uuid = cloudVideo.uuid?.takeIf { it.isNotBlank() } ?: return null
            // Stored both in the database and on the object, so later calls return early without a
            // network request.
            MyApplication.db.videoDao().updateCloudUuid(video.id, uuid)
            video.cloudUuid = uuid
            uuid
        } catch (e: Exception) {
            Log.e("StorageRepository", "Could not resolve uuid for video $cloudId: ${e.message}")
            null
        }
    }
}
