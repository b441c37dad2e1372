/*
 * Supports sending team invites: only teams the user can manage are offered, and a failed send is
 * turned into a user message and a possibly shortened team list by matching lowercase error text.
 */
package com.velnevo.video_analysis_tool.supabase

fun List<Team>.invitableTeams(): List<Team> =
    filter { it.canManage }

fun classifyInviteSendFailure(error: Throwable, teamName: String): InviteSendFailure {
    // A null message becomes empty text, which matches no pattern and gives the generic connection
    // message.
    val text = (error.message ?: "").lowercase()
    // Already-member is tested first, so text matching both patterns gives the message that drops
    // the team.
    return when {
        "already_member" in text || "already a member" in text ->
            InviteSendFailure(
                message = "This person is already a member of $teamName.",
                dropTeamFromPicker = true,
            )
        "only team admins" in text || "not_team_admin" in text ->
            InviteSendFailure(
                message = "Only team admins can send invites for $teamName.",
                dropTeamFromPicker = false,
            )
        else -> InviteSendFailure(
            message = "Invite didn't send. Check your connection.",
            dropTeamFromPicker = false,
        )
    }
}

fun resolveFailedInviteSend(
    error: Throwable,
    teamId: String,
    teamName: String,
    currentTeams: List<Team>,
): InviteSendResolution {
    val fail = classifyInviteSendFailure(error, teamName)
    // For teams A and B, an already-member error on B leaves only A; any other error keeps the
    // list unchanged.
    val remaining = if (fail.dropTeamFromPicker) {
        currentTeams.filter { it.id != teamId }
    } else {
        currentTeams
    }
    return InviteSendResolution(fail.message, remaining)
}
