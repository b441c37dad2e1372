/*
 * Parses the response to accepting a team invite.
 */
package com.velnevo.video_analysis_tool.supabase

data class TeamInviteAcceptResult(
    val team: Team? = null,
    val teamId: String,
    val teamName: String,
    val alreadyMember: Boolean = false,
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): TeamInviteAcceptResult {
            // A team value that is not a map gives a null team rather than an error.
            val team = (map["team"] as? Map<String, Any?>)?.let { Team.fromMap(it) }
            // Id and name come from the nested team when present, otherwise from team_id and
            // team_name, or are empty strings.
            return TeamInviteAcceptResult(
                team = team,
                teamId = team?.id ?: map["team_id"]?.toString().orEmpty(),
                teamName = team?.name ?: map["team_name"]?.toString().orEmpty(),
                alreadyMember = map["already_member"] as? Boolean ?: false,
            )
        }
    }
}
