package com.velnevo.video_analysis_tool.supabase

/**
 * Preview of a team invite, built from the invite lookup payload. Carries the
 * team identity needed to show the preview card plus the validity status.
 *
 * Blank values in the payload are stored as null; a blank team name becomes
 * an empty string.
 */
data class TeamInvitePreview(
    val teamName: String,
    val sport: String? = null,
    val organization: String? = null,
    val imageUrl: String? = null,
    val memberCount: Int = 0,
    val inviterName: String? = null,
    val status: TeamInviteStatus = TeamInviteStatus.INVALID,
) {
    /** "12 members" / "1 member" — singular when count == 1. */
    val memberCountLabel: String
        get() = if (memberCount == 1) "1 member" else "$memberCount members"

    /**
     * Read-only subtitle joining the non-null preview fields with a
     * middle-dot. `inviterName` is **not** folded in.
     */
    val subtitle: String
        get() = listOfNotNull(sport, organization, memberCountLabel)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    companion object {
        // Every field is read with toString(), so non-string values arrive as their text form.
        // member_count must be a Number: a numeric string falls back to 0, and fractions are
        // truncated. A missing or unknown status becomes INVALID, which is not joinable.
        fun fromMap(map: Map<String, Any?>): TeamInvitePreview = TeamInvitePreview(
            teamName = map["team_name"]?.toString()?.takeIf { it.isNotBlank() }.orEmpty(),
            sport = map["sport"]?.toString()?.takeIf { it.isNotBlank() },
            organization = map["organization"]?.toString()?.takeIf { it.isNotBlank() },
            imageUrl = map["image_url"]?.toString()?.takeIf { it.isNotBlank() },
            memberCount = (map["member_count"] as? Number)?.toInt() ?: 0,
            inviterName = map["inviter_name"]?.toString()?.takeIf { it.isNotBlank() },
            status = TeamInviteStatus.fromWire(map["status"]?.toString()),
        )
    }
}
