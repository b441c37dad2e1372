package com.velnevo.video_analysis_tool.supabase

/** Progress of uploading every pending video; progress runs from 0 to 1. */
data class BulkUploadState(
    val total: Int = 0,
    val completed: Int = 0,
    val progress: Float = 0f,
    val isUploading: Boolean = false,
    val failed: Int = 0,
)
