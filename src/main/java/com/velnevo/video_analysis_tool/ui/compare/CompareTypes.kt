package com.velnevo.video_analysis_tool.ui.compare

/** How the two panes are arranged. */
enum class VideoLayoutMode { SIDE_BY_SIDE, OVERLAY }

/** Download progress of one cloud-only video in the picker. */
data class CompareDownloadState(val isDownloading: Boolean, val progress: Float)
