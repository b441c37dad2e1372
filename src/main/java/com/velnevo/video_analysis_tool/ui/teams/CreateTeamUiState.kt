/*
 * Form state for creating a team; canCreate gates submission on the name and on progress.
 */
package com.velnevo.video_analysis_tool.ui.teams

data class CreateTeamUiState(
    val name: String = "",
    val sport: String = "",
    val organization: String = "",
    val imageLocalPath: String? = null,
    val notificationsEnabled: Boolean = true,
    val suggestedCode: String = "",
    val isCreating: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * A name of only spaces counts as empty, so "  " keeps canCreate false.
     */
    val canCreate: Boolean get() = name.trim().isNotEmpty() && !isCreating
}
