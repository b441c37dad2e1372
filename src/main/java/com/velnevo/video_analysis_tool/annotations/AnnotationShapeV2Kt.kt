/*
 * Converts between the DrawingTool enum and the AnnotationTool string names in both directions,
 * using a one-to-one mapping of eight tools.
 */
package com.velnevo.video_analysis_tool.annotations

import com.velnevo.video_analysis_tool.utils.DrawingTool

/**
 * The when has no else branch, so adding a DrawingTool entry will not compile until it is given a
 * name here.
 */
fun DrawingTool.toAnnotationTool(): String = when (this) {
    DrawingTool.STRAIGHT_LINE -> AnnotationTool.LINE
    DrawingTool.SQUARE -> AnnotationTool.RECT
    DrawingTool.CIRCLE -> AnnotationTool.ELLIPSE
    DrawingTool.STRAIGHT_ARROW -> AnnotationTool.ARROW
    DrawingTool.ANGLE -> AnnotationTool.ANGLE
    DrawingTool.FREE_LINE -> AnnotationTool.FREEHAND
    DrawingTool.FREE_DRAW_ARROW -> AnnotationTool.FREEHAND_ARROW
    DrawingTool.TIMER -> AnnotationTool.STOPWATCH
}

/**
 * Reverses toAnnotationTool; an unknown string such as "square" returns null instead of throwing,
 * so callers must handle that case.
 */
fun annotationToolToDrawingTool(tool: String): DrawingTool? = when (tool) {
    AnnotationTool.LINE -> DrawingTool.STRAIGHT_LINE
    AnnotationTool.RECT -> DrawingTool.SQUARE
    AnnotationTool.ELLIPSE -> DrawingTool.CIRCLE
    AnnotationTool.ARROW -> DrawingTool.STRAIGHT_ARROW
    AnnotationTool.ANGLE -> DrawingTool.ANGLE
    AnnotationTool.FREEHAND -> DrawingTool.FREE_LINE
    AnnotationTool.FREEHAND_ARROW -> DrawingTool.FREE_DRAW_ARROW
    AnnotationTool.STOPWATCH -> DrawingTool.TIMER
    else -> null
}
