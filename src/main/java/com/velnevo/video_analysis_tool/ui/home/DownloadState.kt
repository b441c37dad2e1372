/*
 * Holds whether a download is running and its progress, defaulting to idle at zero.
 */
package com.velnevo.video_analysis_tool.ui.home

data class DownloadState(
    val isDownloading: Boolean = false,
    val progress: Float = 0f
)
