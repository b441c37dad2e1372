/*
 * Declares one suspending call that registers this device's DeviceTokenRegistration.
 */
package com.velnevo.video_analysis_tool.supabase

interface DeviceTokenRepository {
    suspend fun register(registration: DeviceTokenRegistration)
}
