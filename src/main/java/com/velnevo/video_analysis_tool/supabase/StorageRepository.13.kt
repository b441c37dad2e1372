package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationDocumentV2
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.NotFoundRestException
import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class StorageRepository {

    /**
     * Returns an empty list when no annotations object exists or its JSON is malformed, and null
     * for any other failure, so callers can tell "nothing saved" from "could not read".
     */
    suspend fun loadAnnotations(userId: String, videoUuid: String): List<AnnotationShapeV2>? =
        withContext(Dispatchers.IO) {
            try {
                val bytes = MyApplication.supabase.storage.from("annotations")
                    .downloadAuthenticated(annotationPath(userId, videoUuid))
                annotationJson.decodeFromString<AnnotationDocumentV2>(String(bytes, Charsets.UTF_8)).shapes
            } catch (e: NotFoundRestException) {
                Log.d("StorageRepository", "No annotations object for $videoUuid")
                emptyList()
            } catch (e: SerializationException) {
                SentryLogcatAdapter.w("StorageRepository", "Malformed annotations for $videoUuid: ${e.message}")
                emptyList()
            } catch (e: Exception) {
                SentryLogcatAdapter.e("StorageRepository", "Could not read annotations for $videoUuid: ${e.message}")
                null
            }
        }

    suspend fun saveAnnotations(
        userId: String,
        videoUuid: String,
        shapes: List<AnnotationShapeV2>,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val payload = annotationJson.encodeToString(AnnotationDocumentV2(shapes = shapes)).encodeToByteArray()
            // With upsert set, any document already stored at this path is replaced instead of the
            // upload failing.
            MyApplication.supabase.storage.from("annotations").upload(
                path = annotationPath(userId, videoUuid),
                data = payload,
            ) { upsert = true }
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e("StorageRepository", "Unable to save annotations for $videoUuid: ${e.message}")
            false
        }
    }

    suspend fun deleteAnnotations(userId: String, videoUuid: String): Boolean = withContext(Dispatchers.IO) {
        try {
            MyApplication.supabase.storage.from("annotations")
                .delete(annotationPath(userId, videoUuid))
        } catch (e: Exception) {
            Log.d("StorageRepository", "Delete annotations for $videoUuid: ${e.message}")
        }
        // Reports true even when the delete threw; the error is only logged.
        true
    }

    suspend fun syncThumbnails(context: Context) {
        val db = MyApplication.db;
        val videoDao = db.videoDao()
        // Most recently viewed videos are processed first, so their thumbnails are restored
        // earliest.
        val videos = videoDao.getAll().sortedByDescending { it.lastViewed }

        println("Syncing thumbnails")

        for (video in videos) {
            try {
                // Paths starting with "/app_flutter" are resolved against the app data directory
                val resolvedThumbPath = if (video.thumbnailPath.startsWith("/app_flutter")){
                    context.filesDir.parent
                        ?.toString()
                        .plus(video.thumbnailPath)
                } else {
                    video.thumbnailPath
                }
                val thumbnailFile = File(resolvedThumbPath)
                if (!thumbnailFile.exists()) {
                    val baseFileName =
                        if (video.videoPath.isNotEmpty())
                            ThumbnailUtils().getFileNameWithoutExtension(video.videoPath)
                        else if (video.thumbnailUrl.isNotEmpty())
                            ThumbnailUtils().getFileNameWithoutExtension(video.thumbnailUrl)
                        else // This thumbnail is useless, we don't have a path or a URL
                            null

                    if (baseFileName.isNullOrEmpty()) {
                        continue;
                    }

                    val thumbnailFileName = "$baseFileName.webp"

                    var newThumbPath = downloadThumbnail(
                        thumbnailFileName,
                        context,
                        video.ownerUserId,
                    )
                    // An empty path means the storage download produced no file; the thumbnail URL
                    // is then tried as a fallback.
                    if (newThumbPath.isEmpty()) {
                        if (video.thumbnailUrl.isNotEmpty()) {
                            newThumbPath = downloadThumbFromUrl(
                                context,
                                video.thumbnailUrl,
                                thumbnailFileName
                            )
                        }
                    }

                    // The database row keeps its old path unless a new file was obtained.
                    if (newThumbPath.isNotEmpty()) {
                        MyApplication.db.videoDao().updateThumbnailPath(video.id, newThumbPath)
                    }
                }
            } catch (e: Exception) {
                // Skip this video and continue with the next one
            }
        }
    }

    companion object {
        private val annotationJson = Json {
            // Lets documents carrying fields this model lacks still decode.
            ignoreUnknownKeys = true
            // Writes default-valued fields too, so stored documents are complete.
            encodeDefaults = true
        }

        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean {
            // The before check is strict: a video last viewed exactly at olderThan is kept unless
            // clearCache is set.
            return video.cloudId != null && video.videoUploaded &&
                (clearCache || video.lastViewed.before(olderThan))
        }

        fun resumableEndpoint(supabase: SupabaseClient): URL {
            return URL(supabase.storage.resolveUrl("upload/resumable"))
        }
    }
}
