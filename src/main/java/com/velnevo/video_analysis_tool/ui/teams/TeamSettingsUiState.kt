/*
 * Holds the team settings form fields and progress flags, and derives which actions may be offered
 * from the loaded team's roles and drafts.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.Team
import com.velnevo.video_analysis_tool.supabase.TeamJoinCode

/**
 * UI state for Team Settings screen.
 */
data class TeamSettingsUiState(
    val team: Team? = null,
    val name: String = "",
    val sport: String = "",
    val organization: String = "",
    val newImageLocalPath: String? = null,
    val existingImagePath: String? = null,
    val imageCleared: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val joinCode: String = "",
    val isEditingCode: Boolean = false,
    val codeDraft: String = "",
    val isSavingCode: Boolean = false,
    val codeErrorMessage: String? = null,
    val isSaving: Boolean = false,
    val isDeleting: Boolean = false,
    val isLeaving: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * With no team loaded the safe call gives null, which is not true, so editing is off.
     */
    val canEdit: Boolean get() = team?.canManage == true
    val canDelete: Boolean get() = team?.isOwner == true
    /**
     * Owners cannot leave, and with no team loaded leaving is off too.
     */
    val canLeave: Boolean get() = team != null && !team.isOwner
    /**
     * A name such as "  " trims to empty and blocks saving, as does a save already running.
     */
    val canSave: Boolean get() = canEdit && name.trim().isNotEmpty() && !isSaving
    /**
     * The blank check trims the draft, but the format check gets the untrimmed draft.
     */
    val canSaveCode: Boolean get() = codeDraft.trim().isNotEmpty() && TeamJoinCode.isValidFormat(codeDraft) && !isSavingCode
}
