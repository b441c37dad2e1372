/*
 * Turns an Android Path into a serializable list of move and line points by sampling each contour
 * with PathMeasure. getPath replays those points to rebuild a polyline copy. Curves become
 * straight segments, so the restored path matches the original only as closely as the sampling
 * allows.
 */
package com.velnevo.video_analysis_tool.utils

import android.graphics.Path
import android.graphics.PathMeasure
import java.io.Serializable

class SerializablePath(path: Path) : Serializable {
    private val actions = mutableListOf<Action>()

    // Each contour is flattened into a move followed by up to 100 evenly spaced line segments
    init {
        // forceClosed is false, so an open contour is measured as drawn, with no closing segment
        // added.
        val pathMeasure = PathMeasure(path, false)
        var length = pathMeasure.length

        if (length > 0) {
            val position = FloatArray(2)
            pathMeasure.getPosTan(0f, position, null)
            actions.add(Action(ActionType.MOVE_TO, position[0], position[1]))

            // For a 50-unit contour, step is 0.5, so samples fall at 0.5, 1.0 and onward until t
            // reaches the length.
            val step = length / 100
            var i = 1

            while (i <= 100) {
                val t = i * step
                // The loop stops before the end point itself, which is added once below.
                if (t >= length) break
                pathMeasure.getPosTan(t, position, null)
                actions.add(Action(ActionType.LINE_TO, position[0], position[1]))
                i++
            }
            // The exact end point finishes this contour's samples.
            pathMeasure.getPosTan(length, position, null)
            actions.add(Action(ActionType.LINE_TO, position[0], position[1]))
        }

        // PathMeasure starts on the first contour, and nextContour moves to each later one, which
        // is sampled the same way. Contours of zero length add no actions.
        while (pathMeasure.nextContour()) {
            length = pathMeasure.length
            if (length > 0) {
                val position = FloatArray(2)
                pathMeasure.getPosTan(0f, position, null)
                actions.add(Action(ActionType.MOVE_TO, position[0], position[1]))

                val step = length / 100
                var i = 1
                while (i <= 100) {
                    val t = i * step
                    if (t >= length) break
                    pathMeasure.getPosTan(t, position, null)
                    actions.add(Action(ActionType.LINE_TO, position[0], position[1]))
                    i++
                }
                pathMeasure.getPosTan(length, position, null)
                actions.add(Action(ActionType.LINE_TO, position[0], position[1]))
            }
        }
    }

    /**
     * Replays the stored actions in order. If the source path had no measurable length, the result
     * is an empty Path.
     */
    fun getPath(): Path {
        val path = Path()
        actions.forEach {
            when(it.type) {
                ActionType.MOVE_TO -> path.moveTo(it.x, it.y)
                ActionType.LINE_TO -> path.lineTo(it.x, it.y)
            }
        }
        return path
    }

    private data class Action(val type: ActionType, val x: Float, val y: Float) : Serializable

    private enum class ActionType {
        MOVE_TO,
        LINE_TO
    }
}
