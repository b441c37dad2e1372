/*
 * Models one team member decoded from a string-keyed row map, with role parsed through
 * TeamRole.fromWire and a computed profileSubtitle.
 */
package com.velnevo.video_analysis_tool.supabase

import java.util.Date

data class TeamMember(
    val userId: String,
    val name: String,
    val profilePicture: String? = null,
    val role: TeamRole = TeamRole.MEMBER,
    val isOwner: Boolean = false,
    val joinedAt: Date? = null,
    val userType: String? = null,
    val userSport: String? = null,
    val userOrganization: String? = null,
) {
    /**
     * Recomputed on each read and not part of equals, hashCode or copy.
     */
    val profileSubtitle: String get() = profileSubtitle(userType, userSport, userOrganization)

    companion object {
        fun fromMap(map: Map<String, Any?>): TeamMember =
            TeamMember(
                userId = map["user_id"]?.toString().orEmpty(),
                name = map["name"]?.toString() ?: "Unknown",
                profilePicture = map["profile_picture"]?.toString()?.takeIf { it.isNotBlank() },
                role = TeamRole.fromWire(map["role"]?.toString()),
                isOwner = map["is_owner"] as? Boolean ?: false,
                joinedAt = MessagingDates.parse(map["joined_at"]),
                userType = map["user_type"]?.toString()?.takeIf { it.isNotBlank() },
                userSport = map["user_sport"]?.toString()?.takeIf { it.isNotBlank() },
                userOrganization = map["user_organization"]?.toString()?.takeIf { it.isNotBlank() },
            )
    }
}
