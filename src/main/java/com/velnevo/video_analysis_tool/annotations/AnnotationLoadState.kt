package com.velnevo.video_analysis_tool.annotations

/** Where one annotation source (local store or cloud) stands for the current session. */
enum class AnnotationLoadState {
    NOT_LOADED,
    LOADED,
    FAILED,
}
