package com.velnevo.video_analysis_tool.annotations

import kotlinx.serialization.Serializable

/** The stored annotation bundle of one video: its shapes, in drawing order. */
@Serializable
data class AnnotationDocumentV2(
    val shapes: List<AnnotationShapeV2>,
)
