/*
 * Reads a notifications row into a typed value. Top-level fields fall back to empty text or false,
 * and every known metadata key is read as text.
 */
package com.velnevo.video_analysis_tool.supabase

/** A row of the cloud `notifications` table. timestamp is an ISO instant. */
data class NotificationData(
    val id: String,
    val type: String,
    val timestamp: String,
    val read: Boolean,
    val metadata: Metadata,
) {
    /** The free-form metadata object; absent keys read as empty text. */
    data class Metadata(
        val senderName: String = "",
        val senderPicture: String = "",
        val message: String = "",
        val requestId: String = "",
        val conversationId: String = "",
        val preview: String = "",
        val teamName: String = "",
        val teamId: String = "",
    )

    companion object {
        fun fromMap(map: Map<String, Any>): NotificationData {
            // A metadata value that is missing or not a map gives empty metadata, so every
            // Metadata field is empty text.
            val meta = map["metadata"] as? Map<*, *> ?: emptyMap<String, Any>()
            // Any non-null value becomes its toString text, so numbers and booleans in the
            // metadata are kept as text; a missing or null key gives empty text.
            fun text(key: String) = meta[key]?.toString() ?: ""
            // id goes through toString like the metadata values, while type and timestamp must be
            // Strings.
            return NotificationData(
                id = map["id"]?.toString() ?: "",
                type = map["type"] as? String ?: "",
                timestamp = map["timestamp"] as? String ?: "",
                read = map["read"] as? Boolean ?: false,
                metadata = Metadata(
                    senderName = text("sender_name"),
                    senderPicture = text("sender_picture"),
                    message = text("message"),
                    requestId = text("request_id"),
                    conversationId = text("conversation_id"),
                    preview = text("preview"),
                    teamName = text("team_name"),
                    teamId = text("team_id"),
                ),
            )
        }
    }
}
