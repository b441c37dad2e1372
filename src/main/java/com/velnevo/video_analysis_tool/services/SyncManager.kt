/*
 * Runs one sync pass between the device and the cloud on the IO dispatcher. Video and thumbnail
 * sync, athlete sync and cache cleanup start together inside coroutineScope and are awaited. For
 * premium, signed-in users, an upload of all videos is launched in the same scope. A thumbnail
 * retry runs after a short delay. Because the upload and the retry are children of that scope, the
 * call returns only after both finish. The success event is logged only then, and an exception
 * from any child cancels the others and is logged as a failed sync.
 */
package com.velnevo.video_analysis_tool.services

import android.content.Context
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.AccountLinkRepository
import com.velnevo.video_analysis_tool.supabase.CloudAthleteRepository
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages data synchronization between the local device and cloud storage.
 */
class SyncManager() {
    private val TAG = "SyncManager"

    suspend fun performFullSync(
        scope: CoroutineScope,
        context: Context,
        onVideoSyncComplete: () -> Unit = {},
    ) {
        withContext(Dispatchers.IO) {
            try {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.SyncPushStarted)

                // Use coroutineScope to start jobs in parallel
                coroutineScope {
                    // onVideoSyncComplete is passed to the storage repository, so the repository
                    // decides when it is called.
                    val videoSyncJob = async {
                        MyApplication.storageRepository.syncVideosAndThumbnails(context, onVideoSyncComplete)
                    }

                    val athleteSyncJob = async { syncAthletes() }

                    val cacheCleanupJob = async { manageCacheStorage(context) }

                    if (MyApplication.isUserPremium && MyApplication.userRepository.currentUser != null) {
                        // This is a child of coroutineScope, so the block below and
                        // performFullSync both wait for this upload as well.
                        launch {
                            MyApplication.storageRepository.uploadAllVideos(scope, context)
                        }
                    }

                    // Wait for all to complete
                    videoSyncJob.await()
                    athleteSyncJob.await()
                    cacheCleanupJob.await()

                    // Run retry logic last
                    launch {
                        // This starts only after all three awaited jobs finish, so it retries
                        // whatever thumbnails that sync left missing.
                        delay(3000) // Brief wait
                        retryMissingThumbnails(context)
                    }
                }

                MyApplication.logAnalyticsEvent(AnalyticsEvent.SyncPushSucceeded)
                Log.d(TAG, "Full sync completed successfully")
            } catch (e: Exception) {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.SyncPushFailed)
                SentryLogcatAdapter.e(TAG, "Error during sync: ${e.message}", e)
            }
        }
    }

    /**
     * Scans for videos with missing local thumbnails and attempts to download them.
     */
    private suspend fun retryMissingThumbnails(context: Context) {
        // Errors are caught and logged here and never propagate, so a failed retry never marks the
        // whole sync as failed.
        try {
            val allVideos = MyApplication.db.videoDao().getAll()
            // A video is retried only if it is not deleted, has no local thumbnail path and has a
            // remote URL.
            val missingThumbnails = allVideos.filter { !it.deleted && it.thumbnailPath.isEmpty() && it.thumbnailUrl.isNotEmpty() }

            if (missingThumbnails.isEmpty()) {
                Log.d(TAG, "No missing thumbnails to retry")
                return
            }

            Log.d(TAG, "Retrying thumbnail downloads for ${missingThumbnails.size} videos")

            for (video in missingThumbnails) {
                try {
                    // The base name comes from videoPath, or from thumbnailUrl when videoPath is
                    // empty, with ".webp" appended.
                    val fileName = ThumbnailUtils().getFileNameWithoutExtension(video.videoPath.ifEmpty { video.thumbnailUrl }) + ".webp"
                    val downloadedPath = MyApplication.storageRepository.downloadThumbFromUrl(context, video.thumbnailUrl, fileName)
                    
                    // An empty path counts as a failed download. The row keeps its empty
                    // thumbnailPath and is picked up again on the next pass.
                    if (downloadedPath.isNotEmpty()) {
                        MyApplication.db.videoDao().updateThumbnailPath(video.id, downloadedPath)
                        Log.d(TAG, "Retry successful: Downloaded thumbnail for video ID: ${video.id}")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error during thumbnail retry for video ${video.id}: ${e.message}")
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error in retryMissingThumbnails: ${e.message}", e)
        }
    }

    suspend fun syncAthletes() {
        // A new service graph is built on every call, so no state is kept between syncs.
        val athleteService = AthleteService(
            cloudAthleteService = CloudAthleteService(CloudAthleteRepository()),
            accountLinkRepository = AccountLinkRepository()
        )
        athleteService.syncAthletes()
    }

    suspend fun manageCacheStorage(context: Context) {
        // For non-premium users, no cleanup happens at all.
        if (MyApplication.isUserPremium) {
            val catchDuration = MyApplication.sharedPrefs.getString(
                "catch_duration",
                "Keep files for 2 weeks"
            ) ?: "Keep files for 2 weeks"
            // For example, a stored "Keep files for 1 month" becomes 30, and cleanUpVideos
            // receives 30.
            val cacheDays = cacheDurationToDays(catchDuration)
            MyApplication.storageRepository.cleanUpVideos(context, cacheDays, false)
        }
    }

    /**
     * Labels must match exactly. Any unknown string maps to 1000, the same as "forever".
     */
    private fun cacheDurationToDays(duration: String): Int = when (duration) {
        "Keep files for 24 hours" -> 1
        "Keep files for 3 days" -> 3
        "Keep files for 7 days" -> 7
        "Keep files for 2 weeks" -> 14
        "Keep files for 1 month" -> 30
        "Keep files for 3 months" -> 90
        "Keep files forever" -> 1000
        else -> 1000
    }
}
