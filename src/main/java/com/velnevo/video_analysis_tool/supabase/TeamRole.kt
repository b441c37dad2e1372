package com.velnevo.video_analysis_tool.supabase

/**
 * Team roles with their wire value, display name and summary.
 */
enum class TeamRole(
    val wire: String,
    val displayName: String,
    val summary: String
) {
    ADMIN("ADMIN", "Admin", "Manage members, settings & team content."),
    MANAGER("MANAGER", "Manager", "Share videos and message the team."),
    MEMBER("MEMBER", "Member", "View shared videos and team messages.");

    /**
     * Matching trims the value and ignores case, so " admin " resolves to ADMIN.
     */
    companion object {
        // Unknown or null values fall back to MEMBER
        fun fromWire(value: String?): TeamRole =
            entries.firstOrNull { it.wire.equals(value?.trim(), ignoreCase = true) }
                ?: MEMBER
    }
}
