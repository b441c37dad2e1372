/*
 * Serializable record of one drawn annotation: tool name, color, stroke width and start and end
 * points, plus optional extras that default to null.
 */
package com.velnevo.video_analysis_tool.annotations

import kotlinx.serialization.Serializable

@Serializable
data class AnnotationShapeV2(
    val id: String,
    val tool: String,
    val color: String,
    val strokeWidth: Double,
    val start: AnnotationPoint,
    val end: AnnotationPoint,
    val points: List<AnnotationPoint>? = null,
    val extraPoint: AnnotationPoint? = null,
    val referenceTime: Double? = null,
    val connectedToPrimary: Boolean? = null,
    val textScale: Double? = null,
)
