/*
 * Builds a participant model from a loosely typed row map, substituting defaults for missing
 * values.
 */
package com.velnevo.video_analysis_tool.supabase

import java.util.Date

/**
 * A chat conversation participant row.
 */
data class ChatParticipantData(
    val userId: String,
    val name: String,
    val profilePicture: String? = null,
    val joinedAt: Date? = null,
    val lastReadAt: Date? = null,
    val muted: Boolean = false
) {
    companion object {
        /**
         * A missing user_id becomes an empty string and a missing name becomes "Unknown". An empty
         * picture becomes null, and muted is set only by an actual Boolean true.
         */
        fun fromMap(map: Map<String, Any?>): ChatParticipantData = ChatParticipantData(
            userId = map["user_id"]?.toString() ?: "",
            name = map["name"]?.toString() ?: "Unknown",
            profilePicture = map["profile_picture"]?.toString()?.takeIf { it.isNotEmpty() },
            joinedAt = MessagingDates.parse(map["joined_at"]),
            lastReadAt = MessagingDates.parse(map["last_read_at"]),
            muted = map["muted"] as? Boolean ?: false
        )
    }
}
