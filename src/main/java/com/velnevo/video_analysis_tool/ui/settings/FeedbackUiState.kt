/*
 * Holds the feedback form fields and an optional error shown under them.
 */
package com.velnevo.video_analysis_tool.ui.settings

data class FeedbackUiState(
    val email: String = "",
    val name: String = "",
    val feedback: String = "",
    val feedbackError: String? = null
)
