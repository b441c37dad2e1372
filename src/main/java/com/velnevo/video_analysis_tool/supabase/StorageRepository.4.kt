package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.net.URL
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class StorageRepository {

    companion object {
        // The local copy can go once the video is in the cloud, and either the whole cache
        // is being cleared or the video hasn't been viewed since olderThan.
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean =
            video.cloudId != null && video.videoUploaded &&
                (clearCache || video.lastViewed.before(olderThan))

        fun resumableEndpoint(supabase: SupabaseClient): URL =
            URL(supabase.storage.resolveUrl("upload/resumable"))
    }

    private val uploadScope: CoroutineScope

    private val inFlightUploads = InFlightUploads<String, Pair<Boolean, Exception?>>()

    private val uploadSlots: Semaphore

    suspend fun uploadVideo(
        video: Video,
        coroutineScope: CoroutineScope,
        context: Context,
        thumbnailUploaded: Boolean,
        onComplete: (Boolean, Exception?) -> Unit
    ) {
        println("Uploading video: $video")

        val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
        // The storage path is the user's ID plus the file name only: "clips/a.mp4" for user "u1"
        // gives "u1/a.mp4", so files with the same name share one path.
        val fileName = video.videoPath.substringAfterLast("/")
        // Throws if no user is signed in, before any upload is started.
        val fileURL = "${MyApplication.userRepository.getCurrentUser()!!.userID}/$fileName"

        // Kept so the finished upload can be checked against the user signed in at that point.
        val uploaderId = MyApplication.userRepository.getCurrentUser()!!.userID
        // Concurrent calls for the same fileURL share one upload and its result, and isNewUpload
        // is true only for the call that started it, so the start event is logged once per upload.
        val (result, isNewUpload) = inFlightUploads.join(fileURL) {
            runUpload(video, videoFile, fileURL, uploaderId, context, thumbnailUploaded)
        }
        if (isNewUpload){
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoUploadStarted)
        }
        // The result is awaited in uploadScope, so this function returns without waiting for the
        // upload, and onComplete runs later from that scope.
        uploadScope.launch {
            try {
                result.await().let { onComplete.invoke(it.first, it.second) }
            } catch (ex: CancellationException) {
                // On cancellation onComplete is never called and the cancellation propagates
                // instead.
                throw ex
            } catch (ex: Exception) {
                onComplete.invoke(false, ex)
            }
        }
    }

    // The actual TUS upload, run behind the shared upload slot limit.
    private suspend fun runUpload(
        video: Video,
        videoFile: File,
        fileURL: String,
        uploaderId: String,
        context: Context,
        thumbnailUploaded: Boolean
    ): Pair<Boolean, Exception?> {
        return try {
            // The slot is acquired outside the inner try, so release runs only after a successful
            // acquire.
            uploadSlots.acquire()
            val outcome = try {
                tusUpload(context, uploaderId).upload(
                    fileBytes = videoFile,
                    bucketId = "videos",
                    fileName = fileURL,
                    mimeType = "video/mp4"
                ) { bytesUploaded, totalBytes ->
                    println("Upload Progress: ${(bytesUploaded * 100f / totalBytes)}%")
                }
            } finally {
                uploadSlots.release()
            }
            // A finished upload is rejected if the user who started it is no longer signed in.
            if (outcome !is TusVideoUpload.Result.Failed &&
                MyApplication.userRepository.getCurrentUser()?.userID != uploaderId
            ) {
                return Pair(false, IllegalStateException("Signed out while $fileURL was uploading"))
            }
            when (outcome) {
                is TusVideoUpload.Result.Uploaded -> {
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoUploadSucceeded)
                    recordCloudVideo(video, thumbnailUploaded)
                    Pair(true, null)
                }
                // The server already has this file: record it, but don't count it as a new upload.
                is TusVideoUpload.Result.AlreadyExists -> {
                    recordCloudVideo(video, thumbnailUploaded)
                    Pair(true, null)
                }
                is TusVideoUpload.Result.Failed -> {
                    SentryLogcatAdapter.e("StorageRepository", "Upload of $fileURL failed", outcome.error)
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoUploadFailed)
                    Pair(false, outcome.error)
                }
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown rather than reported as an ordinary upload failure.
            throw ex
        } catch (ex: Exception) {
            SentryLogcatAdapter.e("StorageRepository", "Upload of $fileURL failed", ex)
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoUploadFailed)
            Pair(false, ex)
        }
    }

    fun cancelUploads() {
        inFlightUploads.cancelAll()
    }

    private suspend fun recordCloudVideo(video: Video, thumbnailUploaded: Boolean) {
        video.videoUploaded = true
        // An id of 0 means no database row to update, so only the in-memory flag changes.
        if (video.id != 0) {
            MyApplication.db.videoDao().updateVideoUploaded(video.id, true)
        }
        val cloudId = createCloudVideo(video, thumbnailUploaded)
        // Without a cloudId the local copy is never eligible for removal by mayRemoveLocalCopy.
        if (cloudId != null) {
            video.cloudId = cloudId
            MyApplication.db.videoDao().updateCouldId(video.id, cloudId)
        }
    }
}
