/*
 * Holds the home screen's flags for share sheet, toast and loading, plus an optional error
 * message.
 */
package com.velnevo.video_analysis_tool.ui.home

data class HomeUiState(
    val showShareSheet: Boolean = false,
    val showDownloadToast: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
