/*
 * Models a team join record decoded from a string-keyed row map, where fromMap substitutes
 * fallbacks for missing fields instead of failing.
 */
package com.velnevo.video_analysis_tool.supabase

import java.util.Date

data class TeamJoinReceipt(
    val id: String,
    val teamId: String,
    val teamName: String,
    val status: String,
    val createdAt: Date,
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): TeamJoinReceipt =
            TeamJoinReceipt(
                id = map["id"]?.toString().orEmpty(),
                teamId = map["team_id"]?.toString().orEmpty(),
                teamName = map["team_name"]?.toString().orEmpty(),
                status = map["status"]?.toString() ?: "PENDING",
                createdAt = MessagingDates.parse(map["created_at"]) ?: Date(),
            )
    }
}
