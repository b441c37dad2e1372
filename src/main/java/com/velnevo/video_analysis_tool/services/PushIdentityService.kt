package com.velnevo.video_analysis_tool.services

import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OneSignal
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.SupabaseDeviceTokenRepository
import io.github.jan.supabase.auth.auth
import io.sentry.android.core.SentryLogcatAdapter
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Gateway for push-identity operations: OneSignal login/logout and FCM device-token registration.
 */
object PushIdentityService {

    private const val TAG = "PushIdentityService"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later registrations and
     * refreshes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Built on first use, so the shared prefs and Supabase client are read then rather than when
     * this object loads.
     */
    val registrar: DeviceTokenRegistrar by lazy {
        DeviceTokenRegistrar(
            repository = SupabaseDeviceTokenRepository(),
            store = SharedPrefsDeviceTokenRegistrationStore(MyApplication.sharedPrefs),
            currentUserId = { MyApplication.supabase.auth.currentUserOrNull()?.id },
        )
    }

    /** Associate push with the signed-in user and register their device token. */
    fun login(userId: String) {
        OneSignal.login(userId)
        // Runs in the background; login returns before registration finishes.
        scope.launch { registrar.registerIfNeeded() }
    }

    /** Detach push from the user and reset the token registrar. */
    fun logout() {
        OneSignal.logout()
        registrar.reset()
    }

    /** Fetch the current FCM registration token and hand it to the registrar in the background. */
    fun refreshDeviceTokenAsync() {
        scope.launch { refreshDeviceToken() }
    }

    suspend fun refreshDeviceToken() {
        val token = fetchFcmToken() ?: return
        registrar.handleToken(token)
    }

    /**
     * Resumes with null instead of throwing, whether the task fails or the call throws before a
     * listener is attached.
     */
    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    cont.resume(task.result)
                } else {
                    SentryLogcatAdapter.e(TAG, "FCM token fetch failed", task.exception)
                    cont.resume(null)
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "FCM unavailable", e)
            cont.resume(null)
        }
    }
}
