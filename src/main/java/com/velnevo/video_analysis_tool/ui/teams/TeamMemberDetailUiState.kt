/*
 * Holds one snapshot of a member detail screen; its derived flags allow saving only a changed role
 * on a non-owner row with no save underway.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.Team
import com.velnevo.video_analysis_tool.supabase.TeamMember
import com.velnevo.video_analysis_tool.supabase.TeamRole

data class TeamMemberDetailUiState(
    val team: Team? = null,
    val member: TeamMember? = null,
    val selectedRole: TeamRole = TeamRole.MEMBER,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isRemoving: Boolean = false,
    val isBlocked: Boolean = false,
    val isBlocking: Boolean = false,
    val errorMessage: String? = null,
) {
    val isOwnerRow: Boolean
        get() = member?.isOwner == true

    val hasRoleChange: Boolean
        get() = member != null && selectedRole != member.role

    val canSave: Boolean
        get() = hasRoleChange && !isOwnerRow && !isSaving
}
