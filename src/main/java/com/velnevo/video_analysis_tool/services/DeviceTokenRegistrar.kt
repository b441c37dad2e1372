/*
 * Registers the current push token through the repository for the signed-in user, skipping the
 * call when the same token was registered less than REFRESH_INTERVAL_MS ago. handleToken records
 * the latest token and calls registerIfNeeded. registerIfNeeded runs one attempt at a time under a
 * mutex, checks the token and user again inside the lock, and saves the token and time to the
 * store only on success. reset clears the store and bumps an epoch so that an attempt begun
 * earlier discards its result.
 */
package com.velnevo.video_analysis_tool.services

import android.util.Log
import com.velnevo.video_analysis_tool.supabase.DeviceTokenRegistration
import com.velnevo.video_analysis_tool.supabase.DeviceTokenRepository
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registers the signed-in user's FCM token with Supabase.
 * Token registration is throttled by token + daily refresh interval.
 */
class DeviceTokenRegistrar(
    private val repository: DeviceTokenRepository,
    private val store: DeviceTokenRegistrationStore,
    private val currentUserId: () -> String?,
    private val now: () -> Long = System::currentTimeMillis,
    private val appVersion: String? = "2.3.4",
    private val bundleId: String? = "com.example.video_analysis_tool"
) {
    private val inFlight = Mutex()

    // Bumped by reset() so a registration started before it doesn't write its result to the store.
    private val resetEpoch = AtomicInteger(0)
    private val throttleLock = Any()

    @Volatile
    private var latestToken: String? = null

    suspend fun handleToken(token: String) {
        if (token.isBlank()) {
            SentryLogcatAdapter.e(TAG, "FCM returned a blank token")
            return
        }

        latestToken = token
        registerIfNeeded()
    }

    suspend fun registerIfNeeded() {
        // Read before waiting on the mutex, so a reset() during the wait or during the network
        // call is caught when the epochs are compared.
        val startEpoch = resetEpoch.get()
        latestToken ?: return
        currentUserId() ?: return

        // The mutex is held across the network call, so a second caller waits, then finds the
        // fresh store entry in shouldRegister and skips.
        inFlight.withLock {
            if (resetEpoch.get() != startEpoch) return

            val latest = latestToken ?: return
            currentUserId() ?: return
            if (!shouldRegister(latest)) return

            try {
                repository.register(
                    DeviceTokenRegistration(
                        latest,
                        appVersion,
                        bundleId
                    )
                )
                // This uses the same lock as reset(), so the epoch check and the two store writes
                // cannot interleave with a clear.
                synchronized(throttleLock) {
                    if (resetEpoch.get() == startEpoch) {
                        store.lastToken = latest
                        store.lastRegisteredAtMillis = now()
                    }
                }
                Log.i(TAG, "Registered FCM device token")
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                SentryLogcatAdapter.e(TAG, "Device token registration failed", ex)
            }
        }
    }

    fun reset() {
        synchronized(throttleLock) {
            resetEpoch.incrementAndGet()
            store.clear()
        }
    }

    private fun shouldRegister(token: String): Boolean {
        val lastToken = store.lastToken ?: return true
        if (lastToken != token) return true
        val lastRegisteredAtMillis = store.lastRegisteredAtMillis ?: return true
        // For example, a token registered at t=0 is registered again once now() reaches 86,400,000
        // ms.
        return now() - lastRegisteredAtMillis >= REFRESH_INTERVAL_MS
    }

    companion object {
        private const val TAG = "DeviceTokenRegistrar"
        const val REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000L
    }
}
