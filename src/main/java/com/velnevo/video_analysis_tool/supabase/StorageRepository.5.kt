package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.net.URL
import java.util.Date
import kotlinx.coroutines.delay

class StorageRepository {

    private suspend fun recordThumbnailUploaded(video: Video, uploaded: Boolean) {
        // The in-memory flag is set first, so the caller sees the result even if the database
        // write below fails.
        video.thumbnailUploaded = uploaded
        // A Video with id 0 has no database row; only the in-memory flag is set.
        if (video.id == 0) return
        try {
            MyApplication.db.videoDao().updateThumbnailUploaded(video.id, uploaded)
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Could not record thumbnail state for ${video.videoPath}", e)
        }
    }

    // Re-attempts the upload of every thumbnail that never uploaded.
    private suspend fun retryMissingThumbnails() {
        val userID = MyApplication.userRepository.currentUser?.userID
        // Without a user, uploadThumbnail would throw, so nothing is retried.
        if (userID.isNullOrEmpty()) return
        val pending = try {
            MyApplication.db.videoDao().getThumbnailsNeedingUpload()
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Could not load thumbnails needing upload", e)
            return
        }
        if (pending.isEmpty()) return
        Log.i(TAG, "Retrying ${pending.size} thumbnail(s) that never uploaded")
        for (video in pending) {
            // Without a local thumbnail file there's nothing to upload.
            if (video.thumbnailPath.isEmpty() || !File(video.thumbnailPath).exists()) continue
            // Failures are caught per video, so one bad thumbnail doesn't stop the rest.
            try {
                uploadThumbnail(video)
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "Thumbnail retry failed for ${video.videoPath}", e)
            }
        }
    }

    // Uploads only the per-video thumbnail to video-thumbnails/{user}/{file}.
    // Idempotent (upsert false: a 409 is treated as success, not a failure).
    //
    // Retries the upload up to three times.
    suspend fun uploadThumbnail(video: Video): Boolean {
        val thumbnailFile = video.thumbnailPath.substringAfterLast("/")
        // Throws when no user is signed in; retryMissingThumbnails checks for a user first for
        // this reason.
        val userID = MyApplication.userRepository.currentUser!!.userID
        val fileURL = "$userID/$thumbnailFile"
        MyApplication.logAnalyticsEvent(AnalyticsEvent.ThumbnailUploadStarted)
        for (attempt in 1..3) {
            if (putThumbnail(video, fileURL)) {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.ThumbnailUploadSucceeded)
                recordThumbnailUploaded(video, true)
                video.cloudId?.let { markThumbnailUploaded(it) }
                return true
            }
            // Waits 500 ms after the first failure and 1000 ms after the second, with no wait
            // after the third.
            if (attempt < 3) delay(attempt * 500L)
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.ThumbnailUploadFailed)
        // The failure is stored too, not only kept in memory.
        recordThumbnailUploaded(video, false)
        return false
    }

    // Returns true when the upload succeeded or the object already exists.
    private suspend fun putThumbnail(video: Video, fileURL: String): Boolean {
        return try {
            MyApplication.supabase.storage.from("video-thumbnails")
                .upload(fileURL, File(video.thumbnailPath).readBytes(), false)
            true
        } catch (e: Exception) {
            // A conflict is matched by text in the exception message. With upsert false an
            // existing object is never overwritten, so a repeat upload counts as success.
            val alreadyExists = e.message?.contains("409") == true ||
                e.message?.contains("already exists") == true
            if (!alreadyExists) {
                SentryLogcatAdapter.w(TAG, "Thumbnail upload failed for ${video.videoPath}", e)
            }
            alreadyExists
        }
    }

    private fun tusUpload(context: Context, uploaderId: String): TusVideoUpload {
        val supabase = MyApplication.supabase
        return TusVideoUpload(
            resumableEndpoint(supabase),
            supabase.supabaseKey,
            { supabase.auth.currentAccessTokenOrNull() ?: error("No session") },
            SharedPreferencesTusUrlStore(
                context.applicationContext.getSharedPreferences(
                    "tus_uploads",
                    Context.MODE_PRIVATE,
                ),
            ),
        )
    }

    companion object {

        private const val TAG = "StorageRepository"

        /// Whether a local video file can be safely evicted.
        /// Requires cloud sync coverage and either cache-clear mode or age-based pruning
        /// (last viewed before cutoff).
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean {
            // Both a cloud id and a finished video upload are required; clearCache only skips the
            // age check.
            if (video.cloudId == null) return false
            if (!video.videoUploaded) return false
            return if (clearCache) {
                true
            } else {
                // Strictly before the cutoff: a video last viewed exactly at the cutoff is kept.
                video.lastViewed.before(olderThan)
            }
        }

        /** The TUS resumable-upload endpoint of the storage API. */
        fun resumableEndpoint(supabase: SupabaseClient): URL =
            URL(supabase.storage.resolveUrl("upload/resumable"))
    }
}
