package com.velnevo.video_analysis_tool.annotations

/**
 * One write of a video's annotation set. [videoUuid] is the cloud id, null while unknown;
 * [mergeWithExisting] merges [shapes] into the stored set instead of replacing it.
 */
data class AnnotationWrite(
    val videoId: Int,
    val videoUuid: String?,
    val shapes: List<AnnotationShapeV2>,
    val mergeWithExisting: Boolean,
)
