/*
 * Holds the deleted-videos screen state: list, loading flag, recovery sheet, selected video,
 * recovery progress and snackbar text.
 */
package com.velnevo.video_analysis_tool.ui.settings

data class DeletedVideosUiState(
    val videos: List<DeletedVideoItem> = emptyList(),
    val isLoading: Boolean = false,
    val showRecoverSheet: Boolean = false,
    val selectedVideo: DeletedVideoItem? = null,
    val isRecovering: Boolean = false,
    val snackbarMessage: String? = null
)
