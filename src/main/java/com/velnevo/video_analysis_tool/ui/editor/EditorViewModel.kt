package com.velnevo.video_analysis_tool.ui.editor

/**
 * Debounce delay for saving annotations: 1500 ms, i.e. 1.5 seconds.
 */
private const val ANNOTATION_SAVE_DEBOUNCE_MS = 1500L
