package com.velnevo.video_analysis_tool.supabase

/**
 * Push token of this device, with optional app version and bundle id.
 */
data class DeviceTokenRegistration(
    val token: String,
    val appVersion: String? = null,
    val bundleId: String? = null
)
