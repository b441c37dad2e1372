/*
 * Draws a yellow square outline around a given point and erases it one second later. setFocusPoint
 * stores the rectangle and schedules its removal on a main-thread handler, and onDraw paints
 * whatever rectangle is currently stored.
 */
package com.velnevo.video_analysis_tool.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class FocusRectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint().apply {
        color = Color.YELLOW
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private var focusRect: Rect? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setFocusPoint(point: PointF) {
        val size = 75 // Define the size of the rectangle
        // A point at (200, 300) gives left 125, top 225, right 275, bottom 375.
        focusRect = Rect(
            (point.x - size).toInt(),
            (point.y - size).toInt(),
            (point.x + size).toInt(),
            (point.y + size).toInt()
        )
        invalidate() // Force a redraw

        // Clear the previous callbacks to prevent multiple removals
        handler.removeCallbacksAndMessages(null)

        // Clear the focus rectangle after 1 second
        handler.postDelayed({
            // Earlier pending clears were removed above, so repeated calls keep the newest
            // rectangle for a full second.
            focusRect = null
            invalidate()
        }, 1000)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws nothing before the first point or after the timeout.
        focusRect?.let {
            canvas.drawRect(it, paint)
        }
    }
}
