package com.velnevo.video_analysis_tool.supabase

import java.util.Date

/**
 * A video shared into a conversation, built from a row map.
 *
 * Empty titles and thumbnail URLs are treated as missing.
 */
data class ConversationSharedVideoData(
    val videoUuid: String,
    val videoTitle: String? = null,
    val thumbnailUrl: String? = null,
    val sharedBy: String,
    val sharedAt: Date
) {
    companion object {
        /**
         * Missing uuid or sharer become empty strings instead of failing; a missing shared_at, or
         * one MessagingDates.parse rejects, becomes the current time.
         */
        fun fromMap(map: Map<String, Any?>): ConversationSharedVideoData {
            return ConversationSharedVideoData(
                videoUuid = map["video_uuid"]?.toString().orEmpty(),
                videoTitle = map["video_title"]?.toString()?.takeIf { it.isNotEmpty() },
                thumbnailUrl = map["thumbnail_url"]?.toString()?.takeIf { it.isNotEmpty() },
                sharedBy = map["shared_by"]?.toString().orEmpty(),
                sharedAt = MessagingDates.parse(map["shared_at"]) ?: Date()
            )
        }
    }
}
