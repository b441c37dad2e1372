/*
 * Models one team activity-feed entry parsed from a loosely typed map, and derives from its kind
 * an id, an openable video uuid and a summary sentence. Parsing fills defaults for a missing kind,
 * time or actor name, and turns blank optional strings into null so the derived values treat them
 * as absent.
 */
package com.velnevo.video_analysis_tool.supabase

import java.util.Date

/**
 * Single entry in a team's activity feed.
 */
data class TeamActivityItem(
    val occurredAt: Date,
    val kind: Kind,
    val actorId: String,
    val actorName: String,
    val actorPicture: String? = null,
    val videoUuid: String? = null,
    val videoTitle: String? = null,
    /** Message body preview. */
    val preview: String? = null,
) {
    enum class Kind(val wire: String) {
        MEMBER_JOINED("MEMBER_JOINED"),
        MESSAGE_SENT("MESSAGE_SENT"),
        VIDEO_SHARED("VIDEO_SHARED");

        companion object {
            /**
             * Trims and ignores case, so " video_shared " maps to VIDEO_SHARED, while null or any
             * unknown value falls back to MESSAGE_SENT.
             */
            fun fromWire(value: String?): Kind =
                values().firstOrNull { it.wire.equals(value?.trim(), ignoreCase = true) }
                    ?: MESSAGE_SENT
        }
    }

    /**
     * Built from kind, actor and epoch milliseconds, so two items of the same kind by one actor in
     * the same millisecond share an id.
     */
    val id: String
        get() = "${kind.wire}-$actorId-${occurredAt.time}"

    /** Video uuid to open; only set for `VIDEO_SHARED` items. */
    val openableVideoUuid: String?
        get() = if (kind == Kind.VIDEO_SHARED) videoUuid else null

    val summary: String
        get() = when (kind) {
            Kind.MEMBER_JOINED -> "has joined the team"
            Kind.VIDEO_SHARED -> {
                val title = videoTitle?.trim().orEmpty()
                if (title.isEmpty()) {
                    "has shared a new video with the team."
                } else {
                    "has shared a new video with the team: '$title'."
                }
            }
            Kind.MESSAGE_SENT -> {
                val raw = preview?.trim().orEmpty()
                if (raw.isEmpty()) {
                    "sent a team message"
                } else {
                    // A trimmed preview of 140 or more characters gets an ellipsis appended after
                    // the full text; shorter ones are quoted as they are.
                    val clipped = if (raw.length >= 140) "$raw…" else raw
                    "sent a message: “$clipped”"
                }
            }
        }

    companion object {
        /**
         * When MessagingDates.parse yields null the current time is used, a missing actor_id
         * becomes an empty string, and a missing actor_name becomes "Someone".
         */
        fun fromMap(map: Map<String, Any?>): TeamActivityItem = TeamActivityItem(
            occurredAt = MessagingDates.parse(map["occurred_at"]) ?: Date(),
            kind = Kind.fromWire(map["kind"]?.toString()),
            actorId = map["actor_id"]?.toString().orEmpty(),
            actorName = map["actor_name"]?.toString() ?: "Someone",
            actorPicture = map["actor_picture"]?.toString()?.takeIf { it.isNotBlank() },
            videoUuid = map["video_uuid"]?.toString()?.takeIf { it.isNotBlank() },
            videoTitle = map["video_title"]?.toString()?.takeIf { it.isNotBlank() },
            preview = map["preview"]?.toString()?.takeIf { it.isNotBlank() },
        )
    }
}
