/*
 * Holds a text label with the x and y position where it is drawn.
 */
package com.velnevo.video_analysis_tool.utils

import java.io.Serializable

data class AngleText(
    val text: String,
    val textX: Float,
    val textY: Float
) : Serializable
