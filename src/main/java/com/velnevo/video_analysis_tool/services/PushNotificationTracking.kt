/*
 * Builds the analytics properties recorded when a push notification is opened, replacing any
 * missing or blank value with a fixed placeholder.
 */
package com.velnevo.video_analysis_tool.services

import org.json.JSONObject

/**
 * Pure helpers for push-notification analytics payloads.
 */
object PushNotificationTracking {

    const val CAMPAIGN_KEY = "ve_campaign"

    const val UNKNOWN_VALUE = "unknown"

    fun openProperties(additionalData: JSONObject?, notificationId: String?): Map<String, String> {
        // A non-string campaign value, such as a number, also becomes UNKNOWN_VALUE because the
        // safe cast yields null.
        val campaign = (additionalData?.opt(CAMPAIGN_KEY) as? String)
            ?.takeIf { it.isNotBlank() }
            ?: UNKNOWN_VALUE

        val safeNotificationId = notificationId?.takeIf { it.isNotBlank() } ?: UNKNOWN_VALUE
        return mapOf(
            "campaign" to campaign,
            "notification_id" to safeNotificationId,
        )
    }
}
