/*
 * Turns a loosely typed chat message row into an immutable model and converts it to and from the
 * local cache form. fromMap resolves metadata from either a map or a JSON string, reads video or
 * invite fields only for the matching kind, and fills in defaults for missing values. toCached and
 * fromCached copy the fields one to one, except createdAtRaw, which is not cached.
 */
package com.velnevo.video_analysis_tool.supabase

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.database.CachedChatMessage
import java.util.Date

/**
 * A chat message row. `body` is the message text for `TEXT` messages and the optional caption
 * on other kinds; the video/invite fields are populated from the row's `metadata`.
 */
data class ChatMessageData(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val kind: String,
    val body: String? = null,
    val videoUuid: String? = null,
    val videoTitle: String? = null,
    val videoThumbnailUrl: String? = null,
    val inviteToken: String? = null,
    val inviteTeamId: String? = null,
    val inviteTeamName: String? = null,
    val inviteThumbnailUrl: String? = null,
    // The server's `created_at` parsed to a Date plus the raw string it was parsed from.
    val createdAt: Date,
    val createdAtRaw: String,
    val editedAt: Date? = null,
    val deleted: Boolean = false
) {
    /**
     * These are exact, case-sensitive comparisons, so a kind such as "video" counts as neither
     * video nor invite.
     */
    val isVideo: Boolean get() = kind == "VIDEO"
    val isInvite: Boolean get() = kind == "INVITE"

    /** Plain-text summary of the message. */
    val previewText: String
        get() = when {
            // Invites win even when a caption body is present; for example, team name "Reds" gives
            // "Team invite: Reds".
            isInvite -> inviteTeamName?.let { "Team invite: $it" } ?: "Team invite"
            !body.isNullOrEmpty() -> body
            // This branch is reached only with a null or empty body: a video titled "Drill" gives
            // "Shared a video: Drill", and other kinds with no body end with an empty string.
            !videoTitle.isNullOrEmpty() -> "Shared a video: $videoTitle"
            isVideo -> "Shared a video"
            else -> body ?: ""
        }

    fun toCached(): CachedChatMessage = CachedChatMessage(
        id = id,
        conversationId = conversationId,
        senderId = senderId,
        kind = kind,
        body = body,
        videoUuid = videoUuid,
        videoTitle = videoTitle,
        videoThumbnailUrl = videoThumbnailUrl,
        inviteToken = inviteToken,
        inviteTeamId = inviteTeamId,
        inviteTeamName = inviteTeamName,
        inviteThumbnailUrl = inviteThumbnailUrl,
        createdAt = createdAt,
        editedAt = editedAt,
        deleted = deleted
    )

    companion object {
        fun fromMap(map: Map<String, Any?>): ChatMessageData {
            // A Map is cast unchecked, a String is parsed as JSON, and anything else, null
            // included, becomes an empty map, so the lookups below always have a map to read.
            val metadata = when (val m = map["metadata"]) {
                is Map<*, *> -> @Suppress("UNCHECKED_CAST") (m as Map<String, Any?>)
                // Metadata may also arrive as a JSON string.
                is String -> try {
                    val type = object : TypeToken<Map<String, Any?>>() {}.type
                    // Malformed JSON, or JSON that parses to null and trips the !!, falls into the
                    // catch and yields an empty map.
                    Gson().fromJson<Map<String, Any?>>(m, type)!!
                } catch (_: Exception) { emptyMap() }
                else -> emptyMap()
            }
            // A missing created_at leaves an empty raw string, and if parsing returns null,
            // createdAt falls back to the time of mapping.
            val createdAtRaw = map["created_at"]?.toString() ?: ""
            // Rows with no kind are treated as plain text.
            val kind = map["kind"]?.toString() ?: "TEXT"
            // These flags gate the metadata reads, so video fields stay null on invites and the
            // reverse, even though both kinds read the same thumbnail_url key. Empty strings also
            // become null.
            val isVideo = kind == "VIDEO"
            val isInvite = kind == "INVITE"
            // Missing ids become empty strings, and deleted is true only for an actual Boolean
            // true, not a string.
            return ChatMessageData(
                id = map["id"]?.toString() ?: "",
                conversationId = map["conversation_id"]?.toString() ?: "",
                senderId = map["sender_id"]?.toString() ?: "",
                kind = kind,
                body = map["body"]?.toString(),
                videoUuid = if (isVideo) metadata["video_uuid"]?.toString()?.takeIf { it.isNotEmpty() } else null,
                videoTitle = if (isVideo) metadata["video_title"]?.toString()?.takeIf { it.isNotEmpty() } else null,
                videoThumbnailUrl = if (isVideo) metadata["thumbnail_url"]?.toString()?.takeIf { it.isNotEmpty() } else null,
                inviteToken = if (isInvite) metadata["invite_token"]?.toString()?.takeIf { it.isNotEmpty() } else null,
                inviteTeamId = if (isInvite) metadata["team_id"]?.toString()?.takeIf { it.isNotEmpty() } else null,
                inviteTeamName = if (isInvite) metadata["team_name"]?.toString()?.takeIf { it.isNotEmpty() } else null,
                inviteThumbnailUrl = if (isInvite) metadata["thumbnail_url"]?.toString()?.takeIf { it.isNotEmpty() } else null,
                createdAt = MessagingDates.parse(createdAtRaw) ?: Date(),
                createdAtRaw = createdAtRaw,
                editedAt = MessagingDates.parse(map["edited_at"]),
                deleted = map["deleted"] as? Boolean ?: false
            )
        }

        // createdAtRaw is formatted from the cached Date, so it need not match the server's
        // original string.
        fun fromCached(cached: CachedChatMessage): ChatMessageData = ChatMessageData(
            id = cached.id,
            conversationId = cached.conversationId,
            senderId = cached.senderId,
            kind = cached.kind,
            body = cached.body,
            videoUuid = cached.videoUuid,
            videoTitle = cached.videoTitle,
            videoThumbnailUrl = cached.videoThumbnailUrl,
            inviteToken = cached.inviteToken,
            inviteTeamId = cached.inviteTeamId,
            inviteTeamName = cached.inviteTeamName,
            inviteThumbnailUrl = cached.inviteThumbnailUrl,
            createdAt = cached.createdAt,
            createdAtRaw = MessagingDates.format(cached.createdAt),
            editedAt = cached.editedAt,
            deleted = cached.deleted
        )
    }
}
