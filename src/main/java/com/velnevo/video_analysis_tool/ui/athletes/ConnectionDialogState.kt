package com.velnevo.video_analysis_tool.ui.athletes

/** State of the connect-by-code dialog: a request in flight, its outcome message, and whether it was sent. */
data class ConnectionDialogState(
    val isLoading: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
    val requestSent: Boolean = false,
)
