/*
 * Runs a WorkManager job that refreshes the push device token once a day while a network
 * connection is available. schedule registers the job under one unique name, and doWork runs each
 * time WorkManager fires it.
 */
package com.velnevo.video_analysis_tool.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class DeviceTokenRefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        // Unique work name used by WorkManager to prevent duplicates
        private const val UNIQUE_NAME = "device-token-refresh"

        fun schedule(context: Context) {
            // Run once per day while network is available
            val work = PeriodicWorkRequestBuilder<DeviceTokenRefreshWorker>(1, TimeUnit.DAYS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // KEEP leaves an already scheduled job and its timing in place, so calling schedule
            // repeatedly does not reset or duplicate it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                work
            )
        }
    }

    override suspend fun doWork(): Result {
        PushIdentityService.refreshDeviceToken()
        // Success is reported whenever refreshDeviceToken returns, so WorkManager does not retry
        // before the next daily run.
        return Result.success()
    }
}
