/*
 * Holds an invite-send result message with the teams still remaining.
 */
package com.velnevo.video_analysis_tool.supabase

data class InviteSendResolution(
    val message: String,
    val remainingTeams: List<Team>
)
