/*
 * Registers the device's push token by calling the `register_device_token` RPC through the
 * application's shared Supabase client, combining the registration's values with fixed platform,
 * token-type and environment parameters.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registers this device's token via the `register_device_token` RPC.
 */
class SupabaseDeviceTokenRepository : DeviceTokenRepository {

    private val supabase get() = MyApplication.supabase

    override suspend fun register(registration: DeviceTokenRegistration) {
        supabase.postgrest.rpc(
            function = "register_device_token",
            parameters = buildJsonObject {
                put("p_token", registration.token)
                put("p_platform", "android")
                put("p_token_type", "alert")
                put("p_environment", "production")
                // Null optional fields are left out of the payload entirely rather than sent as
                // JSON null.
                registration.appVersion?.let { put("p_app_version", it) }
                registration.bundleId?.let { put("p_bundle_id", it) }
            }
        )
    }
}
