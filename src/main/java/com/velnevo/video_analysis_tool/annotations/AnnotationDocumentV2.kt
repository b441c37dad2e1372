package com.velnevo.video_analysis_tool.annotations

import kotlinx.serialization.Serializable

/**
 * The stored annotation file of one video (`<userId>/<videoUuid>.v2.json` in the annotations bucket).
 */
@Serializable
data class AnnotationDocumentV2(
    val shapes: List<AnnotationShapeV2> = emptyList(),
)
