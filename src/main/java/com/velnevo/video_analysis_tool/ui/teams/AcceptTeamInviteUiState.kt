/*
 * Immutable snapshot of the invite-acceptance screen, whose derived properties read the invite
 * status, decide whether joining is allowed and pick a message for statuses that block joining.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.TeamInvitePreview
import com.velnevo.video_analysis_tool.supabase.TeamInviteStatus

data class AcceptTeamInviteUiState(
    val isLoading: Boolean = true,
    val preview: TeamInvitePreview? = null,
    val loadError: String? = null,
    val isAccepting: Boolean = false,
    val accepted: Boolean = false,
    val acceptedTeamId: String? = null,
    val alreadyMember: Boolean = false,
    val errorMessage: String? = null
) {
    val status: TeamInviteStatus? get() = preview?.status
    /**
     * Joining needs a joinable status and no request in flight or finished; while the preview is
     * null, whether still loading or failed, this is false.
     */
    val canAccept: Boolean get() = status?.isJoinable == true && !isAccepting && !accepted

    val blockedMessage: String?
        get() = when (status) {
            TeamInviteStatus.EXPIRED -> "This invitation has expired."
            TeamInviteStatus.REVOKED -> "This invitation is no longer available."
            TeamInviteStatus.ALREADY_MEMBER -> "You're already on this team."
            TeamInviteStatus.INVALID -> "This invitation is no longer valid."
            // A VALID status and a missing preview both give no blocking message.
            TeamInviteStatus.VALID, null -> null
        }
}
