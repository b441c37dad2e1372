package com.velnevo.video_analysis_tool

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.room.Room
import androidx.work.Configuration
import com.onesignal.OneSignal
import com.onesignal.notifications.INotification
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.velnevo.video_analysis_tool.database.AppDatabase
import com.velnevo.video_analysis_tool.database.DataMigrator
import com.velnevo.video_analysis_tool.objectbox.MyObjectBox
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.services.DeviceTokenRefreshWorker
import com.velnevo.video_analysis_tool.services.PendingPushRoute
import com.velnevo.video_analysis_tool.services.PushIdentityService
import com.velnevo.video_analysis_tool.services.PushNotificationRouter
import com.velnevo.video_analysis_tool.services.PushNotificationTracking
import com.velnevo.video_analysis_tool.subscription.SubscriptionStatus
import com.velnevo.video_analysis_tool.supabase.AuthRepository
import com.velnevo.video_analysis_tool.supabase.SharedPreferencesAuthStore
import com.velnevo.video_analysis_tool.supabase.StorageRepository
import com.velnevo.video_analysis_tool.supabase.UserRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.io.File

/**
 * The application: builds the app-wide services at start and holds them in its companion.
 */
class MyApplication : Application(), Configuration.Provider {

    /** WorkManager starts on demand with this, whether or not a manifest provider starts it first. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPrefsEditor = sharedPrefs.edit()

        // The backend comes from the settings in res/values/settings.xml; the pref picks staging.
        _useStagingFlow.value = sharedPrefs.getBoolean(USE_STAGING_KEY, false)
        supabase = createSupabase(this, _useStagingFlow.value)
        _themeModeFlow.value = sharedPrefs.getString(THEME_MODE_KEY, "System") ?: "System"

        db = Room.databaseBuilder(this, AppDatabase::class.java, DATABASE_NAME).build()
        userRepository = UserRepository()
        authRepository = AuthRepository()
        storageRepository = StorageRepository()
        migrateLegacyStore()

        // Analytics first: logAnalyticsEvent needs it.
        AnalyticsService.initialize(this)

        // Push: the subscription for this install, and a tapped notification's route for the nav graph.
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID)
        OneSignal.Notifications.addClickListener { event -> openPushNotification(event.notification) }

        Purchases.configure(PurchasesConfiguration.Builder(this, BILLING_API_KEY).build())

        DeviceTokenRefreshWorker.schedule(this)
        PushIdentityService.refreshDeviceTokenAsync()

        restoreSignedInUser()
    }

    /**
     * Moves the old ObjectBox store into Room and the prefs, once: the flag is set when the store is
     * moved or there is none. A failed move is tried again at the next start.
     */
    private fun migrateLegacyStore() {
        if (sharedPrefs.getBoolean(MIGRATED_TO_ROOM_KEY, false)) return
        appScope.launch {
            try {
                // ObjectBox's default store folder on Android: files/objectbox/objectbox.
                if (File(filesDir, "objectbox/objectbox").exists()) {
                    val store = MyObjectBox.builder().androidContext(this@MyApplication).build()
                    try {
                        DataMigrator(store, db).migrateAllData()
                    } finally {
                        store.close()
                    }
                }
                sharedPrefsEditor.putBoolean(MIGRATED_TO_ROOM_KEY, true).apply()
            } catch (e: Exception) {
                SentryLogcatAdapter.e("MyApplication", "Legacy data migration failed", e)
            }
        }
    }

    private fun openPushNotification(notification: INotification) {
        val data = notification.additionalData
        PendingPushRoute.set(PushNotificationRouter.route(data))
        val properties = Bundle()
        PushNotificationTracking.openProperties(data, notification.notificationId).forEach { (key, value) ->
            properties.putString(key, value)
        }
        logAnalyticsEvent(AnalyticsEvent.PushNotificationOpened, properties)
    }

    /** Once a stored session has loaded, reads its auth user and the cached profile back. */
    private fun restoreSignedInUser() {
        appScope.launch {
            val status = supabase.auth.sessionStatus.first { it !is SessionStatus.Initializing }
            if (status is SessionStatus.Authenticated) {
                authRepository.updateCurrentUser()
                val local = userRepository.getLocalUser()
                if (local.userID.isNotEmpty() && local.userID == authRepository.currentUser?.id) {
                    userRepository.currentUser = local
                }
            }
        }
    }

    companion object {
        /** The prefs file that holds the "flutter."-prefixed keys. */
        private const val PREFS_NAME = "FlutterSharedPreferences"
        private const val USE_STAGING_KEY = "use_staging_server"
        private const val AUTH_PREFS_NAME = "supabase_auth"
        private const val THEME_MODE_KEY = "theme_mode"
        private const val MIGRATED_TO_ROOM_KEY = "has_migrated_to_room"
        private const val DATABASE_NAME = "app_database"
        /** Billing runs on its stand-in here, which takes no API key. */
        private const val BILLING_API_KEY = ""
        /** Push runs on its stand-in here, which takes no app id. */
        private const val ONESIGNAL_APP_ID = ""

        lateinit var instance: MyApplication
        lateinit var sharedPrefs: SharedPreferences
        lateinit var sharedPrefsEditor: SharedPreferences.Editor
        lateinit var supabase: SupabaseClient
        lateinit var db: AppDatabase
        lateinit var userRepository: UserRepository
        lateinit var authRepository: AuthRepository
        lateinit var storageRepository: StorageRepository

        /** Lives as long as the process; one failed job does not cancel the others. */
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        private val _useStagingFlow = MutableStateFlow(false)
        val useStagingFlow: StateFlow<Boolean> = _useStagingFlow.asStateFlow()

        /** The theme chosen in Appearance: "System", "Light" or "Dark". */
        private val _themeModeFlow = MutableStateFlow("System")
        val themeModeFlow: StateFlow<String> = _themeModeFlow.asStateFlow()

        fun setThemeMode(mode: String) {
            sharedPrefsEditor.putString(THEME_MODE_KEY, mode).apply()
            _themeModeFlow.value = mode
        }

        /** Whether the user has a paid plan; set from the billing answer or the stored account level. */
        var isPremium: Boolean by SubscriptionStatus::isPremium

        val isUserPremium: Boolean get() = isPremium

        /** The plan as stored in the account level: a tier name or "productIdentifier:planIdentifier". */
        var currentPlan: String by SubscriptionStatus::currentPlan

        fun isPremiumFlow(): Flow<Boolean> = SubscriptionStatus.premiumFlow

        fun updatePremiumStatus(premium: Boolean) {
            isPremium = premium
        }

        /** Asks billing whether [userId] has an active entitlement; sets the premium state from it. */
        suspend fun checkSubscriptionStatus(userId: String): Boolean = SubscriptionStatus.check(userId)

        fun logOutRevenueCat() = SubscriptionStatus.logOut()

        /** Points the client at the staging or production backend; each keeps its own session store, so the other one's session is not loaded. */
        fun switchEnvironment(useStaging: Boolean) {
            if (useStaging == _useStagingFlow.value) return
            sharedPrefsEditor.putBoolean(USE_STAGING_KEY, useStaging).commit()
            _useStagingFlow.value = useStaging
            supabase = createSupabase(instance, useStaging)
        }

        fun logAnalyticsEvent(event: AnalyticsEvent, params: Bundle? = null) = AnalyticsService.logEvent(event, params)

        /** The directory that video, thumbnail and profile-picture paths are relative to. */
        fun getRootDir(context: Context): File = File(context.dataDir, "app_flutter").apply { mkdirs() }

        fun toast(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        private fun createSupabase(context: Context, useStaging: Boolean): SupabaseClient {
            val url = context.getString(if (useStaging) R.string.supabase_url_staging else R.string.supabase_url_production)
            return createSupabaseClient(url, context.getString(R.string.supabase_anon_key)) {
                install(Auth) {
                    scheme = "com.visualeyes.visualeyesuser"
                    host = "callback"
                    val authPrefs = if (useStaging) "${AUTH_PREFS_NAME}_staging" else AUTH_PREFS_NAME
                    SharedPreferencesAuthStore(context.getSharedPreferences(authPrefs, Context.MODE_PRIVATE)).let {
                        sessionManager = it
                        codeVerifierCache = it
                    }
                }
                install(Postgrest)
                install(Storage)
                install(Realtime)
            }
        }
    }
}
