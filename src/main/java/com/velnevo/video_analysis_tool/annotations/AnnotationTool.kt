/*
 * String names for the eight annotation tools, as produced by toAnnotationTool and accepted by
 * annotationToolToDrawingTool.
 */
package com.velnevo.video_analysis_tool.annotations

object AnnotationTool {
    const val LINE = "line"
    const val RECT = "rect"
    const val ELLIPSE = "ellipse"
    const val ARROW = "arrow"
    const val ANGLE = "angle"
    const val FREEHAND = "freehand"
    const val FREEHAND_ARROW = "freehandArrow"
    const val STOPWATCH = "stopwatch"
}
