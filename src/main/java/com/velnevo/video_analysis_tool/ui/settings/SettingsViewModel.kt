/*
 * Backs the settings screen by exposing each preference, account detail and dialog state as a
 * read-only StateFlow over a private MutableStateFlow. Preferences are seeded from
 * MyApplication.sharedPrefs when the view model is built, and each update method writes the new
 * value back through sharedPrefsEditor and usually logs an analytics event. Construction starts
 * three loads: the local user (initials, picture, connection code, storage, tier), the
 * notification permission state, and a scan of the selected camera's recording modes. Camera and
 * resolution are coupled, because changing the camera restarts the scan, and the scan limits which
 * resolutions updateResolution accepts and may replace the stored one. One-shot flags such as
 * cacheClearCompleted and navigateToLogin stay true until the screen calls the matching reset
 * method.
 */
package com.velnevo.video_analysis_tool.ui.settings

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.onesignal.OneSignal
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.PushIdentityService
import com.velnevo.video_analysis_tool.subscription.SubscriptionTier
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import com.velnevo.video_analysis_tool.ui.record.CameraRecordingCapabilities
import com.velnevo.video_analysis_tool.utils.DrawingTool
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * AndroidViewModel supplies the Application that getApplication() returns, which is used for the
 * root directory, the notification manager and the camera scan.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    // Coroutine job for scanning device camera capabilities; cancelled and
    // restarted whenever the selected camera changes.
    private var capabilityScanJob: Job? = null

    // User data
    private val _userData = MutableStateFlow<VisualEyesUser?>(null)
    val userData: StateFlow<VisualEyesUser?> = _userData.asStateFlow()

    /**
     * Set only when the user has a picture name and that file exists under the root directory, so
     * it stays null otherwise.
     */
    private val _profilePicturePath = MutableStateFlow<String?>(null)
    val profilePicturePath: StateFlow<String?> = _profilePicturePath.asStateFlow()

    // Storage usage
    private val _storageUsage = MutableStateFlow("0 MB")
    /**
     * Shows "0 MB" until loadStorageUsage runs. Premium users then get a "%.2f GB" string, and
     * other users get the repository's readable size.
     */
    val storageUsage: StateFlow<String> = _storageUsage.asStateFlow()

    /**
     * Holds the repository's storage level as text. It shows "10" until the user loads.
     */
    private val _storageLimit = MutableStateFlow("10")
    val storageLimit: StateFlow<String> = _storageLimit.asStateFlow()

    /**
     * Holds a fraction from 0 to 1, not a percentage, and stays 0 for non-premium users.
     */
    private val _storageProgressPercentage = MutableStateFlow(0f)
    val storageProgressPercentage: StateFlow<Float> = _storageProgressPercentage.asStateFlow()

    // Connection code
    private val _connectionCode = MutableStateFlow<String?>("")
    val connectionCode: StateFlow<String?> = _connectionCode.asStateFlow()

    // User initials
    private val _userInitials = MutableStateFlow("")
    val userInitials: StateFlow<String> = _userInitials.asStateFlow()

    /**
     * Follows _tier: loadUserData sets both from the same SubscriptionTier value.
     */
    private val _accountPlanName = MutableStateFlow("Free")
    val accountPlanName: StateFlow<String> = _accountPlanName.asStateFlow()

    // Subscription tier
    private val _tier = MutableStateFlow(SubscriptionTier.FREE)
    val tier: StateFlow<SubscriptionTier> = _tier.asStateFlow()

    // Settings persisted in SharedPreferences
    private val _cameraOption = MutableStateFlow(
        MyApplication.sharedPrefs.getString("default_camera", "Back") ?: "Back"
    )
    val cameraOption: StateFlow<String> = _cameraOption.asStateFlow()

    private val _resolution = MutableStateFlow(
        MyApplication.sharedPrefs.getString("default_resolution", "HD - 30fps") ?: "HD - 30fps"
    )
    val resolution: StateFlow<String> = _resolution.asStateFlow()

    // Resolutions the currently selected camera reports support for, from the
    // capability scan. Empty while the scan is in flight or after it failed.
    private val _resolutionOptions = MutableStateFlow<List<String>>(emptyList())
    val resolutionOptions: StateFlow<List<String>> = _resolutionOptions.asStateFlow()

    private val _videoSpeed = MutableStateFlow(
        MyApplication.sharedPrefs.getString("default_speed", "1x") ?: "1x"
    )
    val videoSpeed: StateFlow<String> = _videoSpeed.asStateFlow()

    private val _rememberDrawingTools = MutableStateFlow(
        MyApplication.sharedPrefs.getBoolean("remember_drawing_tools", true)
    )
    val rememberDrawingTools: StateFlow<Boolean> = _rememberDrawingTools.asStateFlow()

    private val _defaultTool = MutableStateFlow(
        MyApplication.sharedPrefs.getString("default_tool", "STRAIGHT_LINE") ?: "STRAIGHT_LINE"
    )
    val defaultTool: StateFlow<String> = _defaultTool.asStateFlow()

    // Cache duration strings in the format stored in SharedPreferences
    private val cacheDurationsOldFormat = arrayOf(
        "Keep files for 24 hours", "Keep files for 3 days", "Keep files for 7 days",
        "Keep files for 2 weeks", "Keep files for 1 month", "Keep files for 3 months", "Keep files forever"
    )
    /**
     * The stored value is the long phrase from cacheDurationsOldFormat, under the key
     * "catch_duration". A missing key falls back to index 3 ("Keep files for 2 weeks"), and any
     * unrecognised value also shows as "2 weeks".
     */
    private val _videoCacheDuration = MutableStateFlow(
        convertToDisplayFormat(
            MyApplication.sharedPrefs.getString("catch_duration", cacheDurationsOldFormat[3])
        )
    )
    val videoCacheDuration: StateFlow<String> = _videoCacheDuration.asStateFlow()

    /**
     * Stays false until checkNotificationPermission's coroutine reads the OneSignal state.
     */
    private val _notificationsEnabled = MutableStateFlow(false)
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    // Tracks whether notifications are denied at system level
    private val _isNotificationDeniedInSettings = MutableStateFlow(false)
    val isNotificationDeniedInSettings: StateFlow<Boolean> = _isNotificationDeniedInSettings.asStateFlow()

    // Dialog states
    private val _isClearingCache = MutableStateFlow(false)
    val isClearingCache: StateFlow<Boolean> = _isClearingCache.asStateFlow()

    private val _cacheClearCompleted = MutableStateFlow(false)
    val cacheClearCompleted: StateFlow<Boolean> = _cacheClearCompleted.asStateFlow()

    private val _connectionCodeError = MutableStateFlow<String?>(null)
    val connectionCodeError: StateFlow<String?> = _connectionCodeError.asStateFlow()

    private val _isLoggingOut = MutableStateFlow(false)
    val isLoggingOut: StateFlow<Boolean> = _isLoggingOut.asStateFlow()

    private val _navigateToLogin = MutableStateFlow(false)
    val navigateToLogin: StateFlow<Boolean> = _navigateToLogin.asStateFlow()

    /**
     * Exposes MyApplication's flow directly, so this view model only reads the flag;
     * toggleStagingServer changes it through switchEnvironment.
     */
    val useStagingServer: StateFlow<Boolean> = MyApplication.useStagingFlow

    // Constants
    companion object {
        /**
         * Stored as-is under "default_camera" and passed to CameraRecordingCapabilities.lensFacing
         * during a scan.
         */
        val CAMERA_OPTIONS = listOf("Back", "Front")
        val VIDEO_SPEED_OPTIONS = listOf("1/8x", "1/4x", "1/2x", "3/4x", "1x", "1.5x", "2x")
        /**
         * Same order as cacheDurationsOldFormat, so a label's position here matches both the
         * conversion helpers and cacheDurationsToDays.
         */
        val CACHE_DURATION_OPTIONS = listOf(
            "24 hours", "3 days", "7 days", "2 weeks", "1 month", "3 months", "Forever"
        )

        // Drawing tools
        val DRAWING_TOOLS = DrawingTool.entries.toList()
        /**
         * getToolColor's `when` over DrawingTool has no else branch, so it names every constant,
         * and this map lists those same eight constants.
         */
        val TOOL_DISPLAY_NAMES = mapOf(
            DrawingTool.STRAIGHT_LINE to "Straight Line",
            DrawingTool.FREE_LINE to "Free Line",
            DrawingTool.SQUARE to "Square",
            DrawingTool.CIRCLE to "Circle",
            DrawingTool.ANGLE to "Angle",
            DrawingTool.TIMER to "Timer",
            DrawingTool.STRAIGHT_ARROW to "Straight Arrow",
            DrawingTool.FREE_DRAW_ARROW to "Free Draw Arrow"
        )
        val TOOL_ICONS = mapOf(
            DrawingTool.STRAIGHT_LINE to com.velnevo.video_analysis_tool.R.drawable.straight_line,
            DrawingTool.FREE_LINE to com.velnevo.video_analysis_tool.R.drawable.squiggly_line,
            DrawingTool.SQUARE to com.velnevo.video_analysis_tool.R.drawable.outline_square_24,
            DrawingTool.CIRCLE to com.velnevo.video_analysis_tool.R.drawable.outline_circle_24,
            DrawingTool.ANGLE to com.velnevo.video_analysis_tool.R.drawable.angle,
            DrawingTool.TIMER to com.velnevo.video_analysis_tool.R.drawable.outline_timer_24,
            DrawingTool.STRAIGHT_ARROW to com.velnevo.video_analysis_tool.R.drawable.line_arrow,
            DrawingTool.FREE_DRAW_ARROW to com.velnevo.video_analysis_tool.R.drawable.free_arrow
        )
    }

    /**
     * Each call starts its own coroutine, so the three loads finish in no fixed order. The
     * resolution scan runs on the IO dispatcher, while the other two run on viewModelScope.
     */
    init {
        loadUserData()
        checkNotificationPermission()
        updateSupportedResolutionOptions()
    }

    /**
     * If the local user has an empty userID, only _userData is set and the other flows keep their
     * defaults. Any exception, including one from loadStorageUsage's caller path, is printed, and
     * the flows keep their earlier values.
     */
    private fun loadUserData() {
        viewModelScope.launch {
            try {
                val user = MyApplication.userRepository.getLocalUser()
                _userData.value = user

                // Initialize user initials safely
                if (user.userID.length > 0) {
                    val displayName = user.displayName

                    //Generate Initials
                    val nameParts = displayName.split(" ")

                    // Takes the first letter of each space-separated word and keeps two, so "ana
                    // maria lopez" gives "AM". A double space yields an empty part, whose
                    // firstOrNull is null, so mapNotNull drops it.
                    val initials = nameParts.mapNotNull { part ->
                        part.firstOrNull()?.uppercaseChar()
                    }.take(2).joinToString("")

                    _userInitials.value = initials

                    // Check if profile picture exists
                    if (user.profilePicture.length > 0) {
                        // profilePicture holds a path relative to the app root directory, and the
                        // absolute path is built here by joining the two with "/".
                        val picturePath = MyApplication.getRootDir(getApplication()).absolutePath + "/" + user.profilePicture
                        if (File(picturePath).exists()) {
                            _profilePicturePath.value = picturePath
                        }
                    }

                    // Set connection code
                    _connectionCode.value = user.connectionCode

                    // Load storage info
                    loadStorageUsage(user)

                    // Set subscription tier
                    val tier = SubscriptionTier.of(user.accountLevel)
                    _tier.value = tier
                    _accountPlanName.value = tier.displayName
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs inside loadUserData's coroutine. Failures are caught and printed here, so the user
     * fields set before this call stay in place.
     */
    private suspend fun loadStorageUsage(user: VisualEyesUser) {
        try {
            val maxStorage = MyApplication.userRepository.getStorageLevel()
            _storageLimit.value = maxStorage.toString()

            // Only premium tiers get a numeric size and a progress fraction. Other tiers get a
            // readable size string and an empty bar.
            if (SubscriptionTier.of(user.accountLevel).isPremium) {
                val currentStorageSize = MyApplication.storageRepository.getTotalVideoSizeInGB()
                val maxStorageAsFloat = maxStorage.toFloat()

                val formattedStorageSize = String.format(Locale.US, "%.2f GB", currentStorageSize)
                _storageUsage.value = formattedStorageSize

                // The used size and the limit are divided as if both are in GB. For example, 2.5
                // used of 10 gives 0.25, and 12 of 10 is clamped to 1. A limit of 0 or less gives
                // 0 instead of dividing.
                val percentage = if (maxStorageAsFloat > 0) {
                    (currentStorageSize.toDouble() / maxStorageAsFloat).toFloat().coerceIn(0f, 1f)
                } else {
                    0f
                }
                // Catches NaN or infinite results, for example from a NaN size, which coerceIn
                // would not turn into a usable fraction.
                _storageProgressPercentage.value = if (percentage.isFinite()) percentage else 0f
            } else {
                // Non-premium users see the repository's own formatted size, and the bar is forced
                // to 0.
                val freeStorageSize = MyApplication.storageRepository.getTotalVideoSizeInReadableFormat()
                _storageUsage.value = freeStorageSize
                _storageProgressPercentage.value = 0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Does nothing when no user has loaded yet. Otherwise it uploads the file, stores the returned
     * relative path on the user and persists the user, then publishes the absolute path for
     * display.
     */
    fun uploadProfilePicture(imagePath: String) {
        viewModelScope.launch {
            try {
                val user = _userData.value ?: return@launch
                val picturePath = MyApplication.userRepository.uploadProfilePicture(imagePath, user.userID)

                // Update user data
                user.profilePicture = picturePath
                MyApplication.userRepository.updateUser(user)

                _userData.value = user
                _profilePicturePath.value = MyApplication.getRootDir(getApplication()).absolutePath + "/" + picturePath
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Re-reads the locally stored user and the storage figures.
     */
    fun refreshUserData() {
        // Runs the whole load again, so the initials, picture, connection code, storage figures
        // and tier are all recomputed.
        loadUserData()
    }

    /**
     * Notifications count as enabled only when OneSignal reports both the OS permission and a push
     * subscription opt-in. The system-level denial flag is then refreshed separately.
     */
    private fun checkNotificationPermission() {
        viewModelScope.launch {
            val permission  = OneSignal.Notifications.permission
            val optedIn  = OneSignal.User.pushSubscription.optedIn
            _notificationsEnabled.value = permission && optedIn
            // Check system notification settings
            checkSystemNotificationSettings()
        }
    }

    // Function to check system notification settings
    internal fun checkSystemNotificationSettings() {
        // Reads the OS app-level switch through NotificationManager, which is separate from
        // OneSignal's opt-in, and stores its inverse as the denied flag.
        val context = getApplication<Application>()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val systemNotificationsEnabled = notificationManager.areNotificationsEnabled()
        _isNotificationDeniedInSettings.value = !systemNotificationsEnabled
    }

    /**
     * Turning the setting off only opts out of the push subscription. Turning it on opts in first
     * and then resolves the OS permission: already granted means enabled; if OneSignal can no
     * longer ask, the settings callback runs; if the system switch is off, the callback also runs;
     * otherwise a permission prompt is shown.
     */
    fun toggleNotificationPermission(enabled: Boolean, showSettingsMessage: () -> Unit) {
        viewModelScope.launch {
            if (!enabled) {

                OneSignal.User.pushSubscription.optOut()
                _notificationsEnabled.value = false

            } else {
                OneSignal.User.pushSubscription.optIn()

                if(OneSignal.Notifications.permission){
                    _notificationsEnabled.value = true
                }else if(!OneSignal.Notifications.canRequestPermission){
                    showSettingsMessage.invoke()
                    _notificationsEnabled.value = false
                }else{
                    checkSystemNotificationSettings()
                    if(_isNotificationDeniedInSettings.value){
                        showSettingsMessage()
                        _notificationsEnabled.value = false
                    }else{
                        // requestPermission suspends until the user answers. Passing true lets
                        // OneSignal fall back to the system settings when it cannot prompt, and
                        // the result becomes the enabled flag.
                        _notificationsEnabled.value= OneSignal.Notifications.requestPermission(true)
                        if(!_notificationsEnabled.value){
                            // After a refusal, the denied flag is re-read so the screen can
                            // reflect a system-level block.
                            checkSystemNotificationSettings()
                        }
                    }
                }
            }
        }
    }

    // Helper functions to convert between formats
    private fun convertToDisplayFormat(oldFormat: String?): String {
        return when (oldFormat) {
            "Keep files for 24 hours" -> "24 hours"
            "Keep files for 3 days" -> "3 days"
            "Keep files for 7 days" -> "7 days"
            "Keep files for 2 weeks" -> "2 weeks"
            "Keep files for 1 month" -> "1 month"
            "Keep files for 3 months" -> "3 months"
            "Keep files forever" -> "Forever"
            else -> "2 weeks" // Default value
        }
    }

    /**
     * Inverse of convertToDisplayFormat. An unknown label is stored as the two-week phrase.
     */
    private fun convertToOldFormat(displayFormat: String): String {
        return when (displayFormat) {
            "24 hours" -> "Keep files for 24 hours"
            "3 days" -> "Keep files for 3 days"
            "7 days" -> "Keep files for 7 days"
            "2 weeks" -> "Keep files for 2 weeks"
            "1 month" -> "Keep files for 1 month"
            "3 months" -> "Keep files for 3 months"
            "Forever" -> "Keep files forever"
            else -> "Keep files for 2 weeks" // Default
        }
    }

    // Settings update functions
    fun updateCamera(camera: String) {
        // The new camera is stored before the rescan starts, because the scan captures
        // _cameraOption as its key. The current resolution is not checked until that scan returns.
        _cameraOption.value = camera
        MyApplication.sharedPrefsEditor.putString("default_camera", camera).apply()
        // Different lenses advertise different resolutions — re-scan and swap
        // in the resolution list the new camera actually supports.
        updateSupportedResolutionOptions()
        MyApplication.logAnalyticsEvent(AnalyticsEvent.SettingsCamera)
    }

    /**
     * A rejected value returns silently, without storing, logging or reporting an error to the
     * caller.
     */
    fun updateResolution(resolution: String) {
        // Reject a resolution the current camera can't record. While the scan
        // is still in flight the list is empty, so any value is allowed.
        if (_resolutionOptions.value.isNotEmpty() && resolution !in _resolutionOptions.value) {
            return
        }
        _resolution.value = resolution
        MyApplication.sharedPrefsEditor.putString("default_resolution", resolution).apply()
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.SettingsCameraResolution,
            Bundle().apply {
                // Analytics gets the trimmed form, for example "4K - 240fps" becomes "4k - 240".
                putString("camera_resolution", analyticsResolutionName(resolution))
            }
        )
    }

    // "HD - 60fps" → "HD - 60"; "4K - 240fps" → "4k - 240"
    private fun analyticsResolutionName(displayName: String): String =
        displayName.removeSuffix("fps").replace("4K", "4k")

    // Scans the recording modes the selected lens supports off the main thread
    // and republishes the pickable resolutions. A persisted pick the camera
    // doesn't support is replaced with the best supported one and saved.
    private fun updateSupportedResolutionOptions() {
        // Capture the camera this scan is for; results are dropped if the
        // selection has changed by the time they arrive.
        val cameraOption = _cameraOption.value
        // Cancelling the previous job leaves at most one scan running, the one for the latest
        // camera.
        capabilityScanJob?.cancel()
        // The capability scan runs on the IO dispatcher, and results are published back on Main.
        capabilityScanJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val capabilities = CameraRecordingCapabilities.scan(
                    getApplication(),
                    CameraRecordingCapabilities.lensFacing(cameraOption)
                )

                // Back on the main thread: the camera may have changed while
                // scanning.
                withContext(Dispatchers.Main) {
                    // Drops the result if the user switched cameras while this scan ran, even if
                    // the job was not cancelled in time.
                    if (_cameraOption.value != cameraOption) return@withContext
                    _resolutionOptions.value = capabilities.map { it.displayName }
                    // When bestSupportedSelection returns null, the stored resolution is left
                    // alone. When it returns a different mode, that mode replaces the resolution
                    // in both the flow and the preferences.
                    CameraRecordingCapabilities.bestSupportedSelection(
                        _resolution.value, capabilities
                    )?.let { fallback ->
                        if (fallback.displayName != _resolution.value) {
                            _resolution.value = fallback.displayName
                            MyApplication.sharedPrefsEditor
                                .putString("default_resolution", fallback.displayName)
                                .apply()
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation from capabilityScanJob.cancel() is rethrown so the job really ends
                // instead of being logged as a scan failure and clearing the list.
                throw e
            } catch (e: Exception) {
                SentryLogcatAdapter.e(
                    "SettingsViewModel",
                    "Failed to scan camera recording capabilities",
                    e
                )
                // Same guard as above, so a stale scan can't overwrite the
                // list of the camera the user has since switched to.
                withContext(Dispatchers.Main) {
                    if (_cameraOption.value != cameraOption) return@withContext
                    // An empty list turns off the check in updateResolution, so any resolution is
                    // accepted after a failed scan.
                    _resolutionOptions.value = emptyList()
                }
            }
        }
    }

    /**
     * The speed string is not checked against VIDEO_SPEED_OPTIONS.
     */
    fun updateVideoSpeed(speed: String) {
        _videoSpeed.value = speed
        MyApplication.sharedPrefsEditor.putString("default_speed", speed).apply()
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.SettingsVideoPlaybackSpeed,
            Bundle().apply {
                // dropLast(1) removes the trailing "x", so "1/2x" is logged as "1/2" and "1.5x" as
                // "1.5".
                putString("video_playback_speed", speed.dropLast(1))
            }
        )
    }

    // Drawing settings
    fun toggleRememberDrawingTools(remember: Boolean) {
        _rememberDrawingTools.value = remember
        MyApplication.sharedPrefsEditor.putBoolean("remember_drawing_tools", remember).apply()
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.SettingsRememberDrawingTools,
            Bundle().apply {
                putBoolean("remember_tools", remember)
            }
        )
    }

    /**
     * Stores the raw string. The default "STRAIGHT_LINE" matches a DrawingTool constant name, but
     * the given value is not checked.
     */
    fun updateDefaultTool(tool: String) {
        _defaultTool.value = tool
        MyApplication.sharedPrefsEditor.putString("default_tool", tool).apply()
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.SettingsDefaultDrawingTool,
            Bundle().apply {
                putString("tool", tool)
            }
        )
    }

    /**
     * The colour is stored under the enum constant's name plus "_color", the key the editor and
     * compare read, so renaming a DrawingTool constant loses its saved colour.
     */
    fun getToolColor(tool: DrawingTool): Int {
        // Check SharedPreferences first
        val color = MyApplication.sharedPrefs.getInt("${tool.name}_color", when (tool) {
            // These defaults apply only while nothing has been saved under the tool's "_color"
            // key. SQUARE and STRAIGHT_ARROW share the same default.
            DrawingTool.STRAIGHT_LINE -> Color.parseColor("#208BE2")
            DrawingTool.FREE_LINE -> Color.parseColor("#FEEA3A")
            DrawingTool.SQUARE -> Color.parseColor("#2196F3")
            DrawingTool.CIRCLE -> Color.parseColor("#4CAF50")
            DrawingTool.ANGLE -> Color.parseColor("#F44336")
            DrawingTool.TIMER -> Color.WHITE
            DrawingTool.STRAIGHT_ARROW -> Color.parseColor("#2196F3")
            DrawingTool.FREE_DRAW_ARROW -> Color.parseColor("#FFEB3B")
        })
        return color
    }

    /**
     * The key matches getToolColor: the enum constant's name plus "_color".
     */
    fun updateToolColor(tool: DrawingTool, color: Int) {
        // Save to SharedPreferences
        MyApplication.sharedPrefsEditor.putInt("${tool.name}_color", color).apply()
        // Only the tool name is logged, not the chosen colour.
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.SettingsToolColorChanged,
            Bundle().apply {
                putString("tool", tool.name)
            }
        )
    }

    // Cache settings
    fun updateVideoCacheDuration(duration: String) {
        // The short label is published as given, but the long phrase is what gets stored. For "1
        // month", the stored phrase sits at index 4 of cacheDurationsOldFormat, so
        // cacheDurationsToDays gives 30 and "30" is logged.
        _videoCacheDuration.value = duration
        val oldFormat = convertToOldFormat(duration)
        MyApplication.sharedPrefsEditor.putString("catch_duration", oldFormat).apply()

        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.SettingsCacheLength,
            Bundle().apply {
                putString("cache_length", cacheDurationsToDays(cacheDurationsOldFormat.indexOf(oldFormat)).toString())
            }
        )
    }

    /**
     * Reads the stored phrase back from preferences instead of using _videoCacheDuration. A phrase
     * not found in cacheDurationsOldFormat gives index -1, which maps to 1000 days.
     */
    fun clearVideoCache(context: Context) {
        viewModelScope.launch {
            try {
                _isClearingCache.value = true

                val cacheDuration = MyApplication.sharedPrefs.getString("catch_duration", cacheDurationsOldFormat[3])
                val maxDays = cacheDurationsToDays(cacheDurationsOldFormat.indexOf(cacheDuration))

                MyApplication.storageRepository.cleanUpVideos(context, maxDays, true)


                MyApplication.logAnalyticsEvent(AnalyticsEvent.SettingsClearCache)

                // Success sets the completed flag, which stays true until resetCacheClearCompleted
                // is called, so the screen can show its confirmation once.
                _isClearingCache.value = false
                _cacheClearCompleted.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure only the progress flag is cleared, and cacheClearCompleted stays
                // false.
                _isClearingCache.value = false
            }
        }
    }

    fun resetCacheClearCompleted() {
        _cacheClearCompleted.value = false
    }

    /**
     * Only spaces are removed, so "AB 12 C" becomes "AB12C". A code that is empty afterwards sets
     * the error message and never reaches the repository.
     */
    fun updateConnectionCode(connectionCode: String) {
        // Remove spaces
        val sanitizedCode = connectionCode.replace(" ", "")

        if (sanitizedCode.isEmpty()) {
            _connectionCodeError.value = "Please enter a connection code."
            return
        }

        // Store the previous code in case we need to roll back
        val previousCode = _connectionCode.value

        viewModelScope.launch {
            try {
                // With no loaded user, nothing is sent and the error is not changed.
                val user = _userData.value ?: return@launch

                // Update the local state with the new code
                user.connectionCode = sanitizedCode

                // Update the repository
                MyApplication.userRepository.updateConnectionCode(user)
                // The flow is updated only after the repository call returns, so a failed save
                // never shows the new code.
                _connectionCode.value = sanitizedCode
                _connectionCodeError.value = null
            } catch (e: Exception) {
                e.printStackTrace()

                // Revert the code if the save fails
                _userData.value?.connectionCode = previousCode ?: ""

                // The message is picked by substring match on the exception's text. For example,
                // text containing "unique" reports the code as taken, and "timeout" reports a
                // network problem.
                val lowerError = e.toString().lowercase(Locale.ROOT)
                _connectionCodeError.value = when {
                    "duplicate" in lowerError || "unique" in lowerError ->
                        "That connection code is already taken. Try another."
                    "network" in lowerError || "timeout" in lowerError ->
                        "Network issue updating code. Check connection and try again."
                    else -> "Could not update connection code. Please try again."
                }
            }
        }
    }

    fun clearConnectionCodeError() {
        _connectionCodeError.value = null
    }

    /**
     * Switches the environment, then asks the screen to go to login.
     */
    fun toggleStagingServer(useStaging: Boolean) {
        MyApplication.switchEnvironment(useStaging)
        // Trigger navigation to login screen
        _navigateToLogin.value = true
    }

    // Auth
    fun logout() {
        // Steps run in order: detach push identity, delete the local user, sign out, log out of
        // RevenueCat, clear currentUser, then set two preference flags. If any step throws, the
        // later steps are skipped and navigation is not triggered; only the progress flag is
        // reset.
        viewModelScope.launch {
            try {
                _isLoggingOut.value = true

                // Detach the push identity
                PushIdentityService.logout()

                // Delete the local user
                MyApplication.userRepository.deleteLocalUser()
                // Sign out on Supabase.
                MyApplication.authRepository.signOut()
                // Logout RevenueCat
                MyApplication.logOutRevenueCat()
                // Clear current user reference
                MyApplication.userRepository.currentUser =null

                // Mark the Supabase session as initialized
                MyApplication.sharedPrefsEditor.putBoolean("supabase_session_initialized", true).apply()

                // Mark migration as complete
                MyApplication.sharedPrefsEditor.putBoolean("has_migrated_to_room", true).apply()

                // The progress flag is cleared before the navigation flag is set.
                _isLoggingOut.value = false

                // Trigger navigation to login screen
                _navigateToLogin.value = true

            } catch (e: Exception) {
                e.printStackTrace()
                _isLoggingOut.value = false
            }
        }
    }

    /**
     * Must be called after the screen navigates; otherwise navigateToLogin stays true.
     */
    fun resetNavigateToLogin() {
        _navigateToLogin.value = false
    }
    // Helper conversion functions
    private fun cacheDurationsToDays(position: Int): Int {
        // Takes the position in cacheDurationsOldFormat. Position 6 ("forever") and -1 (not found)
        // both fall to 1000 days.
        return when (position) {
            0 -> 1     // 24 hours
            1 -> 3     // 3 days
            2 -> 7     // 7 days
            3 -> 14    // 2 weeks
            4 -> 30    // 1 month
            5 -> 90    // 3 months
            else -> 1000  // Forever (effectively)
        }
    }
}
