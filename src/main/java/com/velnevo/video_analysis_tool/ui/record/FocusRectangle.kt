/*
 * Draws a white focus marker, a square outline with thicker L-shaped corners, centred on a tapped
 * point over a full-size canvas, and fades it out shortly after. A change of focusPoint relaunches
 * an effect that sets a shared isVisible flag true and then false 1.5 seconds later. The flag and
 * the point together drive an animated alpha, and every stroke of the marker is drawn with that
 * alpha.
 */
package com.velnevo.video_analysis_tool.ui.record

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlinx.coroutines.delay

@Composable
fun FocusRectangle(
    focusPoint: Offset?,
    rectSize: Float = 70f
) {
    // Held across recompositions and written only by the LaunchedEffect below; it starts false, so
    // nothing shows until a first point arrives.
    var isVisible by remember { mutableStateOf(false) }

    // Animate opacity to create a fade in/out effect
    val alpha by animateFloatAsState(
        targetValue = if (isVisible && focusPoint != null) 1f else 0f,
        animationSpec = tween(300),
        label = "FocusRectangleAlpha"
    )

    // When focusPoint changes, make the rectangle visible, then fade it out
    LaunchedEffect(focusPoint) {
        // The effect is keyed on focusPoint, so a new point cancels the previous point's pending
        // delay and restarts the 1500 ms window; setting an equal Offset again does not relaunch
        // it. A null point leaves isVisible as it was, but the alpha target drops to 0 anyway.
        if (focusPoint != null) {
            isVisible = true
            delay(1500)
            isVisible = false
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The point is used directly as canvas coordinates, so it must already be in this canvas's
        // pixel space; rectSize and the stroke widths are pixels, not dp.
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (focusPoint != null) {
                // For example, with rectSize 70 and a point at (100, 200), halfRectSize is 35 and
                // the square spans (65, 165) to (135, 235).
                val halfRectSize = rectSize / 2
                val x = focusPoint.x
                val y = focusPoint.y
                val color = Color.White.copy(alpha = alpha)

                // 1. Draw the full rectangle border
                drawRect(
                    color = color,
                    topLeft = Offset(x - halfRectSize, y - halfRectSize),
                    size = Size(rectSize, rectSize),
                    style = Stroke(width = 2f)
                )

                // 2. Draw the L-shaped corner pieces on top
                val cornerLen = 15f
                // This is wider than the 2 px border, so the corners stand out where they overlap
                // it; each pair of lines starts at a square corner and runs 15 px inward along
                // both edges.
                val stroke = 3f

                // Top-left corner
                drawLine(color, Offset(x - halfRectSize, y - halfRectSize), Offset(x - halfRectSize + cornerLen, y - halfRectSize), strokeWidth = stroke)
                drawLine(color, Offset(x - halfRectSize, y - halfRectSize), Offset(x - halfRectSize, y - halfRectSize + cornerLen), strokeWidth = stroke)

                // Top-right corner
                drawLine(color, Offset(x + halfRectSize, y - halfRectSize), Offset(x + halfRectSize - cornerLen, y - halfRectSize), strokeWidth = stroke)
                drawLine(color, Offset(x + halfRectSize, y - halfRectSize), Offset(x + halfRectSize, y - halfRectSize + cornerLen), strokeWidth = stroke)

                // Bottom-left corner
                drawLine(color, Offset(x - halfRectSize, y + halfRectSize), Offset(x - halfRectSize + cornerLen, y + halfRectSize), strokeWidth = stroke)
                drawLine(color, Offset(x - halfRectSize, y + halfRectSize), Offset(x - halfRectSize, y + halfRectSize - cornerLen), strokeWidth = stroke)

                // Bottom-right corner
                drawLine(color, Offset(x + halfRectSize, y + halfRectSize), Offset(x + halfRectSize - cornerLen, y + halfRectSize), strokeWidth = stroke)
                drawLine(color, Offset(x + halfRectSize, y + halfRectSize), Offset(x + halfRectSize, y + halfRectSize - cornerLen), strokeWidth = stroke)
            }
        }
    }
}
