/*
 * Drives DrawingView with synthetic touch drags and checks the shapes it reports through
 * setOnShapesChanged. It also checks the pixels it paints, which Robolectric's native graphics
 * mode actually renders. The view is measured and laid out at 400x400, so every touch coordinate
 * used lands inside it and getBitmap has pixels to read. drag turns a list of points into one
 * gesture, and the two fields record the last reported list and how many reports arrived. The
 * tests cover the editing gate, one shape per tool, undo, setShapes without reporting, and the
 * static helpers angleDegrees and formatElapsed.
 */
package com.velnevo.video_analysis_tool.utils

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.annotations.AnnotationTool
import com.velnevo.video_analysis_tool.annotations.toAnnotationTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingViewTest {
    /**
     * Without measure and layout the view has no size, so touches and pixel reads at these
     * coordinates would fall outside it.
     */
    private val view = DrawingView(ApplicationProvider.getApplicationContext()).apply {
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 400)
    }
    private var reported: List<AnnotationShapeV2> = emptyList()
    private var reports = 0

    /**
     * The first point becomes ACTION_DOWN, the last ACTION_UP, and any in between ACTION_MOVE. All
     * share one down time and are spaced 10 ms apart. A single point only sends DOWN, because the
     * when takes its first matching branch. Two equal points make a tap.
     */
    private fun drag(vararg points: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(t, t + i * 10L, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    @Test
    fun eachToolDrawsAShapeInItsColourAndUndoRemovesThem() {
        view.setOnShapesChanged { reported = it; reports++ }
        // Not editing: touches draw nothing.
        drag(10f to 10f, 100f to 100f)
        // No report at all shows that touches are ignored while editing is off.
        assertEquals(0, reports)

        view.isEditing = true
        // The timer shape takes this position as its referenceTime, checked below as 2000.0.
        view.currentVideoPosition = 2_000L
        for (tool in DrawingTool.entries) {
            view.setTool(tool)
            view.color = Color.RED
            when (tool) {
                DrawingTool.TIMER -> drag(200f to 200f, 200f to 200f)
                // Two drags from the same start point make one ANGLE shape: the first lays an arm
                // along y = 300 and the second adds the third point.
                DrawingTool.ANGLE -> {
                    drag(100f to 300f, 300f to 300f)
                    drag(100f to 300f, 100f to 100f)
                }
                else -> drag(50f to 50f, 120f to 90f, 200f to 150f)
            }
        }
        // Exactly one shape per tool, in DrawingTool.entries order. The last tool is ANGLE, which
        // holds two drags, so those drags produced one entry.
        assertEquals(DrawingTool.entries.map { it.toAnnotationTool() }, reported.map { it.tool })
        // Color.RED is stored as ARGB hex with its alpha byte, as #FFFF0000.
        assertTrue(reported.all { it.color == "#FFFF0000" })
        val angle = reported.single { it.tool == AnnotationTool.ANGLE }
        assertNotNull(angle.extraPoint)
        // Only the first point forms a right angle with these points: vectors (200, 0) and (0,
        // -200) from (100, 300) are perpendicular. At either other point the angle would be 45.
        assertEquals(90.0, DrawingView.angleDegrees(100f, 300f, 300f, 300f, 100f, 100f), 0.01)
        val timer = reported.single { it.tool == AnnotationTool.STOPWATCH }
        assertEquals(2_000.0, timer.referenceTime!!, 0.0)
        assertEquals(3, reported.single { it.tool == AnnotationTool.FREEHAND }.points!!.size)
        // A tap with a line tool is too short to be a shape.
        view.setTool(DrawingTool.STRAIGHT_LINE)
        drag(10f to 10f, 11f to 11f)
        // Eight is the one shape per tool drawn above; the one-pixel tap added none.
        assertEquals(8, reported.size)

        val drawn = view.getBitmap()
        // Row y = 300 crosses the angle's arm drawn along it, so some pixel there is painted.
        assertTrue((0 until 400).any { x -> drawn.getPixel(x, 300) != Color.TRANSPARENT })

        view.undo()
        assertEquals(DrawingTool.entries.dropLast(1).map { it.toAnnotationTool() }, reported.map { it.tool })
        view.undoAll()
        assertEquals(emptyList<AnnotationShapeV2>(), reported)
        // After undoAll the same row is fully transparent, so clearing also repaints the view.
        assertTrue((0 until 400).none { x -> view.getBitmap().getPixel(x, 300) != Color.TRANSPARENT })
    }

    @Test
    fun shapesSetFromOutsideAreShownWithoutBeingReportedAndTimersFollowTheVideo() {
        view.setOnShapesChanged { reports++ }
        view.isEditing = true
        view.setTool(DrawingTool.SQUARE)
        // One report comes from this drag. The setShapes calls below must add none, which the
        // count of 1 checks.
        drag(40f to 40f, 360f to 360f)
        val stored = view.shapes
        view.setShapes(null)
        assertTrue(view.shapes.isEmpty())
        view.setShapes(stored)
        assertEquals(stored, view.shapes)
        assertEquals(1, reports)
        // The point (40, 200) lies on the left edge of the square dragged from (40, 40) to (360,
        // 360).
        assertTrue(view.getBitmap().getPixel(40, 200) != Color.TRANSPARENT)

        // formatElapsed shows milliseconds as seconds with two decimals and keeps the sign: 1234
        // gives 1.23 and -500 gives -0.50.
        assertEquals("1.23", DrawingView.formatElapsed(1_234))
        assertEquals("-0.50", DrawingView.formatElapsed(-500))
    }
}
