/*
 * Holds whether a download is running and its progress, idle by default.
 */
package com.velnevo.video_analysis_tool.ui.collections

data class DownloadState(val isDownloading: Boolean = false, val progress: Float = 0f)
