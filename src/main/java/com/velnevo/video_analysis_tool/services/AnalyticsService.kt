/*
 * Sends product analytics events to PostHog, mirrors each one as a Sentry breadcrumb, ties user
 * identity to both, and tracks a one-time activation milestone. initialize must run first, because
 * it sets the lateinit context and activation tracker that the identity calls, the activation
 * calls and event enrichment all read. Events go through capture, which lays per-event properties
 * over a common set built from session, user, plan, device and network state. The activation flow
 * records auth success and video creation in the tracker. On an analysis open it asks the tracker
 * for a candidate and claims it through a Supabase RPC before emitting ActivationAchieved.
 */
package com.velnevo.video_analysis_tool.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.posthog.PostHog
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig
import com.velnevo.video_analysis_tool.MyApplication

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User

import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import java.time.Instant
import java.util.Locale
import java.util.UUID

object AnalyticsService {
    private const val TAG = "AnalyticsService"

    private const val POSTHOG_API_KEY = "YOUR_POSTHOG_API_KEY"
    private const val POSTHOG_HOST = "https://us.i.posthog.com"
    /** No project DSN is held here; an empty DSN leaves Sentry off. */
    private const val SENTRY_DSN = ""
    private const val ACTIVATION_TYPE = "first_analysis_opened_after_first_video"
    private const val ACTIVATION_STATE_PREFS = "analytics_activation_state"

    /**
     * Both are assigned only in initialize, so calling any method that reads them before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var activationTracker: ActivationTracker

    /**
     * Volatile, so a value written by identifyUser or resetUser is seen when commonProperties runs
     * on the app coroutine scope.
     */
    @Volatile
    private var identifiedUserId: String? = null

    @Volatile
    private var identifiedIsNewUser: Boolean = false

    /**
     * This stays the same for the process until resetUser replaces it, so all events between two
     * resets share one session_id.
     */
    private var sessionId: String = newSessionId()

    fun initialize(context: Context) {
        appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(ACTIVATION_STATE_PREFS, Context.MODE_PRIVATE)
        activationTracker = ActivationTracker(
            store = SharedPreferencesActivationStateStore(prefs)
        )

        SentryAndroid.init(context) { options ->
            options.dsn = SENTRY_DSN
            // About one in five transactions is sampled for tracing.
            options.tracesSampleRate = 0.2
            options.isEnableAutoSessionTracking = true
            options.isAnrEnabled = true
        }

        val config = PostHogAndroidConfig(
            apiKey = POSTHOG_API_KEY,
            host = POSTHOG_HOST,
        ).apply {
            debug = true
            captureApplicationLifecycleEvents = true
        }
        PostHogAndroid.setup(context, config)

        Log.d(TAG, "AnalyticsService initialized")
    }

    fun logEvent(event: AnalyticsEvent, params: Bundle? = null) {
        // A null bundle becomes an empty map, and toMap drops keys whose value is null.
        capture(event, params?.toMap().orEmpty())
    }

    fun identifyUser(userId: String, email: String? = null, name: String? = null, isNewUser: Boolean = false) {
        identifiedUserId = userId
        identifiedIsNewUser = isNewUser
        // The tracker records auth success before the PostHog and Sentry identities are set.
        activationTracker.markAuthSuccess(userId)

        // Only non-null fields are sent, so a missing email or name never overwrites an existing
        // PostHog property with an empty value.
        val properties = buildMap<String, String> {
            email?.let { put("email", it) }
            name?.let { put("name", it) }
        }
        PostHog.identify(userId, userProperties = properties)

        Sentry.setUser(User().apply {
            id = userId
            this.email = email
            this.name = name
        })
    }

    fun registerSuperProperties(properties: Map<String, Any>) {
        // Each entry is registered on its own, so a key already registered takes the new value.
        properties.forEach { (key, value) -> PostHog.register(key, value) }
    }

    fun unregisterSuperProperty(key: String) {
        PostHog.unregister(key)
    }

    fun resetUser() {
        identifiedUserId = null
        identifiedIsNewUser = false
        // A fresh session id keeps events after sign-out from being grouped with the previous
        // user's session.
        sessionId = newSessionId()
        activationTracker.resetPendingState()
        PostHog.reset()
        Sentry.setUser(null)
    }

    fun markVideoCreated(videoId: String, source: String) {
        // Without an identified or signed-in user, the video creation is not recorded for
        // activation.
        val userId = currentUserId() ?: return
        activationTracker.markVideoCreated(userId, videoId, source)
    }

    fun trackAnalysisOpened(videoId: String, videoCloudUuid: String? = null) {
        val properties = mutableMapOf<String, Any>("video_id" to videoId)
        if (!videoCloudUuid.isNullOrEmpty()) {
            properties["video_cloud_uuid"] = videoCloudUuid
        }
        // AnalysisOpened is captured for every call, signed in or not, before any activation
        // check.
        capture(AnalyticsEvent.AnalysisOpened, properties)

        val userId = currentUserId() ?: return
        // A null candidate means this open does not qualify, so no claim is made.
        val candidate = activationTracker.activationCandidate(
            userId = userId,
            videoId = videoId
        ) ?: return

        val emission = candidate

        // time_to_activation_seconds uses integer division of elapsed milliseconds, so 95,500 ms
        // gives 95, and a clock that moved backwards gives 0.
        val activationProperties = mutableMapOf<String, Any>(
            "video_id" to videoId,
            "activation_type" to ACTIVATION_TYPE,
            "qualifying_event" to AnalyticsEvent.AnalysisOpened.eventName,
            "time_to_activation_seconds" to ((System.currentTimeMillis() - emission.firstAuthAtMillis) / 1000).coerceAtLeast(0),
            "activation_definition_version" to emission.definitionVersion,
            "is_authenticated" to true
        )

        emission.firstVideoSource?.let { activationProperties["video_source"] = it }
        if (!videoCloudUuid.isNullOrEmpty()) {
            activationProperties["video_cloud_uuid"] = videoCloudUuid
        }

        // Claim the activation on the server; the event is only emitted when the claim returns true.
        MyApplication.appScope.launch {
            try {
                val result = MyApplication.supabase.postgrest.rpc(
                    "claim_activation_achievement",
                    buildJsonObject {
                        put("p_definition_version", emission.definitionVersion)
                    }
                )
                // toBooleanStrict accepts only the exact text true or false. Any other body throws
                // into the catch, which leaves the tracker unresolved for a later attempt.
                val achieved = result.data.trim().toBooleanStrict()
                // The claim is marked resolved for both true and false replies, so a refused claim
                // is not retried either.
                activationTracker.markActivationResolved(userId, videoId)
                if (achieved) {
                    capture(AnalyticsEvent.ActivationAchieved, activationProperties)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to claim activation achievement", e)
            }
        }
    }

    fun captureException(throwable: Throwable) {
        Sentry.captureException(throwable)
    }

    /**
     * Null values are skipped because the result map cannot hold null.
     */
    private fun Bundle.toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        for (key in keySet()) {
            val value = get(key)
            if (value != null) map[key] = value
        }
        return map
    }

    private fun capture(event: AnalyticsEvent, extraProperties: Map<String, Any>) {
        // A disabled event produces neither a PostHog capture nor a Sentry breadcrumb.
        if (!event.enabled) return

        val properties = commonProperties()
        // Extra properties are applied after the common ones, so a key in both, such as
        // is_authenticated, takes the caller's value.
        properties.putAll(extraProperties)

        PostHog.capture(event = event.eventName, properties = properties)
        Sentry.addBreadcrumb(Breadcrumb().apply {
            category = "analytics"
            message = event.eventName
            level = SentryLevel.INFO
            properties.forEach { (key, value) -> setData(key, value) }
        })
    }

    private fun commonProperties(): MutableMap<String, Any> {
        val userId = currentUserId()
        // Each event gets its own event_id, drawn from the same UUID generator as the session id.
        val properties = mutableMapOf<String, Any>(
            "session_id" to sessionId,
            "event_id" to newSessionId(),
            "timestamp" to Instant.now().toString(),
            "platform" to "android",
            "is_authenticated" to (userId != null),
            "is_new_user" to identifiedIsNewUser,
            "plan_tier" to normalizedPlanTier(),
            "app_env" to if (MyApplication.useStagingFlow.value) "staging" else "production",
            "app_version" to "2.3.4",
            "build_number" to "504",
            "\$os" to "Android",
            "\$os_version" to (Build.VERSION.RELEASE ?: "unknown"),
            "device_model" to Build.MODEL,
            "device_type" to deviceType(),
            "network_state" to networkState()
        )

        if (userId != null) {
            properties["user_id"] = userId
        }
        return properties
    }

    private fun currentUserId(): String? {
        // The identified id takes priority. The auth repository's current user is only a fallback.
        return identifiedUserId ?: MyApplication.authRepository.currentUser?.id
    }

    private fun normalizedPlanTier(): String {
        // A blank plan becomes free, and anything after the first colon is dropped. For example,
        // pro:monthly gives pro, while :monthly has a blank prefix and gives free.
        val raw = MyApplication.currentPlan.ifBlank { "free" }
        return raw.substringBefore(":").ifBlank { "free" }
    }

    private fun deviceType(): String {
        // A smallest screen width of 600dp or more counts as a tablet.
        return if (appContext.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
    }

    private fun networkState(): String {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: Network = cm.activeNetwork ?: return "offline"
        val caps: NetworkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return "offline"
        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Both capabilities are required, so a network that offers internet but has not been
        // validated reports offline.
        return if (hasInternet && validated) "online" else "offline"
    }

    /**
     * A fixed locale keeps the lowercasing the same under any device language.
     */
    private fun newSessionId(): String = UUID.randomUUID().toString().lowercase(Locale.US)

}
