package com.velnevo.video_analysis_tool.services

import java.util.UUID
import org.json.JSONObject

/**
 * Maps an incoming push payload to an in-app [PushRoute].
 *
 * Reads `additionalData["metadata"]["conversation_id"]` with a fallback to
 * top-level `additionalData["conversation_id"]`, normalises the value to canonical
 * UUID lowercase, and returns [PushRoute.Conversation] only when the id is a valid
 * UUID.
 */
object PushNotificationRouter {

    const val METADATA_KEY = "metadata"
    const val CONVERSATION_ID_KEY = "conversation_id"

    fun route(additionalData: JSONObject?): PushRoute {
        val raw = conversationId(additionalData)
        // A blank id trims to empty and falls through to Notifications.
        if (!raw.isNullOrEmpty()) {
            // Round-trips through UUID to reject malformed ids and lowercase valid ones, e.g.
            // "550E8400-E29B-41D4-A716-446655440000" becomes
            // "550e8400-e29b-41d4-a716-446655440000".
            val uuid = runCatching { UUID.fromString(raw).toString() }.getOrNull()
            if (uuid != null) {
                return PushRoute.Conversation(uuid)
            }
        }
        return PushRoute.Notifications
    }

    /** Returns the trimmed (possibly malformed) `conversation_id`, or null when missing. */
    private fun conversationId(additionalData: JSONObject?): String? {
        if (additionalData == null) return null

        val metadata = additionalData.optJSONObject(METADATA_KEY)
        // Non-string values count as missing; a metadata id wins over a top-level one.
        val fromMetadata = metadata?.opt(CONVERSATION_ID_KEY) as? String
        val fromTopLevel = additionalData.opt(CONVERSATION_ID_KEY) as? String
        return (fromMetadata ?: fromTopLevel)?.trim()
    }
}
