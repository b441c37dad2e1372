package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.Athlete

/** State of the share sheet: the athletes by share status, the selection (user ids) and progress (0-100). */
data class ShareSheetUiState(
    val alreadyShared: List<Athlete> = emptyList(),
    val linkedAthletes: List<Athlete> = emptyList(),
    val notLinkedAthletes: List<Athlete> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedAthleteIds: Set<String> = emptySet(),
    val isSharing: Boolean = false,
    val progress: Float = 0f,
    val searchQuery: String = ""
)
