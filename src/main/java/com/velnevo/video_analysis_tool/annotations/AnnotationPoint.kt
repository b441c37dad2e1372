/*
 * Holds one x/y pair of doubles, serializable, compared by value.
 */
package com.velnevo.video_analysis_tool.annotations

import kotlinx.serialization.Serializable

@Serializable
data class AnnotationPoint(
    val x: Double,
    val y: Double,
)
