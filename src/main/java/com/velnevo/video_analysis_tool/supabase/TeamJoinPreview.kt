/*
 * Decodes a team row found by join code into an immutable preview. fromMap reads each field by its
 * key, and the caller's own status is passed through TeamJoinStatus.fromWire.
 */
package com.velnevo.video_analysis_tool.supabase

/**
 * Read-only preview of a team found by join code, including the caller's
 * own join status.
 */
data class TeamJoinPreview(
    val id: String,
    val name: String,
    val organization: String? = null,
    val sport: String? = null,
    val imageUrl: String? = null,
    val memberCount: Int = 0,
    val myStatus: TeamJoinStatus = TeamJoinStatus.NONE,
) {
    companion object {
        /**
         * A missing id or name becomes an empty string; a blank name is kept as it is. Blank
         * optional text becomes null. A member_count that is not a Number, such as the string "5",
         * falls back to 0.
         */
        fun fromMap(map: Map<String, Any?>): TeamJoinPreview = TeamJoinPreview(
            id = map["id"]?.toString().orEmpty(),
            name = map["name"]?.toString().orEmpty(),
            organization = map["organization"]?.toString()?.takeIf { it.isNotBlank() },
            sport = map["sport"]?.toString()?.takeIf { it.isNotBlank() },
            imageUrl = map["image_url"]?.toString()?.takeIf { it.isNotBlank() },
            memberCount = (map["member_count"] as? Number)?.toInt() ?: 0,
            myStatus = TeamJoinStatus.fromWire(map["my_status"]?.toString()),
        )
    }
}
