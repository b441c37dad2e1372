/*
 * Models a user's request to join a team, decoded from a string-keyed row map by fromMap.
 */
package com.velnevo.video_analysis_tool.supabase

import java.util.Date

data class TeamJoinRequest(
    val id: String,
    val userId: String,
    val name: String,
    val profilePicture: String? = null,
    val userType: String? = null,
    val userSport: String? = null,
    val userOrganization: String? = null,
    val createdAt: Date,
) {
    /**
     * Computed getter, recomputed on each read and excluded from equals, hashCode and copy.
     */
    val profileSubtitle: String get() = profileSubtitle(userType, userSport, userOrganization)

    companion object {
        // Blank optional fields become null, so callers only test for null; a missing name becomes
        // "Unknown" and an unparseable created_at the current time.
        fun fromMap(map: Map<String, Any?>): TeamJoinRequest =
            TeamJoinRequest(
                id = map["id"]?.toString().orEmpty(),
                userId = map["user_id"]?.toString().orEmpty(),
                name = map["name"]?.toString() ?: "Unknown",
                profilePicture = map["profile_picture"]?.toString()?.takeIf { it.isNotBlank() },
                userType = map["user_type"]?.toString()?.takeIf { it.isNotBlank() },
                userSport = map["user_sport"]?.toString()?.takeIf { it.isNotBlank() },
                userOrganization = map["user_organization"]?.toString()?.takeIf { it.isNotBlank() },
                createdAt = MessagingDates.parse(map["created_at"]) ?: Date(),
            )
    }
}
