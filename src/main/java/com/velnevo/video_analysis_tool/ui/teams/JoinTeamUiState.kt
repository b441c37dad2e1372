/*
 * Immutable join-by-code screen state, replaced through copy by the view model; the two derived
 * properties set the join button's enablement and label.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.TeamJoinPreview
import com.velnevo.video_analysis_tool.supabase.TeamJoinStatus

/**
 * State for joining a team: enter a team code, preview the team, request to join.
 */
data class JoinTeamUiState(
    val code: String = "",
    val preview: TeamJoinPreview? = null,
    val isLookingUp: Boolean = false,
    val lookupError: String? = null,
    val isRequesting: Boolean = false,
    val requestSent: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * Joining needs a loaded preview with status NONE, so a null preview or a request already
     * running disables the button.
     */
    val canRequest: Boolean get() = preview?.myStatus == TeamJoinStatus.NONE && !isRequesting

    val requestButtonTitle: String
        get() = when (preview?.myStatus) {
            TeamJoinStatus.PENDING -> "Request Pending"
            TeamJoinStatus.MEMBER, TeamJoinStatus.OWNER -> "You're already a member"
            else -> "Request to Join"
        }
}
