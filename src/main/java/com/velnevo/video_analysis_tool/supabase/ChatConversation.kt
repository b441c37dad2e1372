/*
 * Chat conversations move between a loosely typed row map, this immutable value and the
 * CachedConversation persistence form, with no shared state or required call order. Defaults are
 * applied only while reading the map; both cache conversions copy every stored field one-to-one.
 * The properties isTeam and lastActivityAt are computed on each read and never stored.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.database.CachedConversation
import java.util.Date

/**
 * Domain model for a conversation. `fromMap` parses a conversation row,
 * `toCached` converts it for persistence and `fromCached` rebuilds it from
 * the cached form.
 */
data class ChatConversation(
    val id: String,
    val type: String,            // "DIRECT" or "TEAM"
    val teamId: String? = null,
    val title: String,
    val avatarUrl: String? = null,
    val otherUserId: String? = null,
    val createdAt: Date,
    val updatedAt: Date,
    val lastMessageAt: Date? = null,
    val lastMessagePreview: String? = null,
    val lastMessageSenderId: String? = null,
    val lastReadAt: Date? = null,
    val muted: Boolean = false,
    val unreadCount: Int = 0,
    val participantCount: Int = 0
) {
    /**
     * Any type other than "TEAM" (in any case), including unknown values, counts as not a team.
     */
    val isTeam: Boolean get() = type.equals("TEAM", ignoreCase = true)

    /**
     * A conversation with no messages sorts by its creation time: lastMessageAt null and createdAt
     * at 09:00 gives 09:00.
     */
    val lastActivityAt: Date get() = lastMessageAt ?: createdAt

    /**
     * Only the constructor fields are written, so the computed properties are rebuilt from them
     * after a round trip through fromCached.
     */
    fun toCached(): CachedConversation = CachedConversation(
        id = id,
        type = type,
        teamId = teamId,
        title = title,
        avatarUrl = avatarUrl,
        otherUserId = otherUserId,
        createdAt = createdAt,
        updatedAt = updatedAt,
        lastMessageAt = lastMessageAt,
        lastMessagePreview = lastMessagePreview,
        lastMessageSenderId = lastMessageSenderId,
        lastReadAt = lastReadAt,
        muted = muted,
        unreadCount = unreadCount,
        participantCount = participantCount
    )

    companion object {
        /**
         * Parse a conversation row into a ChatConversation, falling back to
         * defaults for missing values.
         */
        fun fromMap(map: Map<String, Any?>, fallbackType: String = "DIRECT"): ChatConversation {
            // Missing id or title becomes an empty string, and an empty avatar_url becomes null.
            // The type is upper-cased with the root locale, so "team" becomes "TEAM" and a missing
            // type becomes fallbackType upper-cased. A date that MessagingDates.parse turns into
            // null becomes the current time for createdAt and updatedAt, so a row without dates
            // gets a new time on each call. muted must already be a Boolean; a string "true" gives
            // false. Counts accept any Number and truncate, so 3.7 gives 3.
            return ChatConversation(
                id = map["id"]?.toString() ?: "",
                type = (map["type"]?.toString() ?: fallbackType).uppercase(java.util.Locale.ROOT),
                teamId = map["team_id"]?.toString(),
                title = map["title"]?.toString() ?: "",
                avatarUrl = map["avatar_url"]?.toString()?.takeIf { it.isNotEmpty() },
                otherUserId = map["other_user_id"]?.toString(),
                createdAt = MessagingDates.parse(map["created_at"]) ?: Date(),
                updatedAt = MessagingDates.parse(map["updated_at"]) ?: Date(),
                lastMessageAt = MessagingDates.parse(map["last_message_at"]),
                lastMessagePreview = map["last_message_preview"]?.toString(),
                lastMessageSenderId = map["last_message_sender_id"]?.toString(),
                lastReadAt = MessagingDates.parse(map["last_read_at"]),
                muted = (map["muted"] as? Boolean) ?: false,
                unreadCount = (map["unread_count"] as? Number)?.toInt() ?: 0,
                participantCount = (map["participant_count"] as? Number)?.toInt() ?: 0
            )
        }

        // No normalisation or defaults are applied here; the cached values are taken exactly as
        // stored, including the case of type.
        fun fromCached(cached: CachedConversation): ChatConversation = ChatConversation(
            id = cached.id,
            type = cached.type,
            teamId = cached.teamId,
            title = cached.title,
            avatarUrl = cached.avatarUrl,
            otherUserId = cached.otherUserId,
            createdAt = cached.createdAt,
            updatedAt = cached.updatedAt,
            lastMessageAt = cached.lastMessageAt,
            lastMessagePreview = cached.lastMessagePreview,
            lastMessageSenderId = cached.lastMessageSenderId,
            lastReadAt = cached.lastReadAt,
            muted = cached.muted,
            unreadCount = cached.unreadCount,
            participantCount = cached.participantCount
        )
    }
}
