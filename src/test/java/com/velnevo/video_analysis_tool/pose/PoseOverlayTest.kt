/*
 * Covers the pose overlay in two parts. PoseOverlayController creates a detector from its factory
 * when toggled on, feeds it frames from the attached PoseFrameSource and publishes the result in
 * currentPose. PoseOverlayView draws an observation's joints scaled into the rectangle the video
 * fills. Robolectric's native graphics mode makes the canvas produce real pixels that the second
 * test inspects.
 */
package com.velnevo.video_analysis_tool.pose

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.utils.PoseOverlayView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PoseOverlayTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Two shoulders at confidence 0.9 and a left knee at 0.05, which the view leaves out. The
     * coordinates are fractions of the video frame.
     */
    private val observation = PoseObservation(
        joints = mapOf(
            BodyJoint.LEFT_SHOULDER to DetectedJoint(BodyJoint.LEFT_SHOULDER, 0.25f, 0.25f, 0.9f),
            BodyJoint.RIGHT_SHOULDER to DetectedJoint(BodyJoint.RIGHT_SHOULDER, 0.75f, 0.25f, 0.9f),
            BodyJoint.LEFT_KNEE to DetectedJoint(BodyJoint.LEFT_KNEE, 0.25f, 0.75f, 0.05f),
        ),
        confidence = 0.9f,
    )

    @Test
    fun toggleRunsDetectionOnTheFrameSourceAndSwitchesTheOverlayOff() {
        // Unconfined runs launched work in the calling thread until its first suspension, and
        // SupervisorJob stops a failing child from cancelling the scope. The finally block cancels
        // the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        var analytics = 0
        var closed = false
        val frames = mutableListOf<Bitmap>()
        // Records every bitmap it is given and returns the fixed observation. close sets the flag
        // that is checked after release.
        val detector = object : PoseDetector {
            override suspend fun detect(bitmap: Bitmap): PoseObservation? {
                frames += bitmap
                return observation
            }
            override fun close() { closed = true }
        }
        val frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // onEnabledAnalytics is counted to show it runs once when the overlay is switched on.
        val controller = PoseOverlayController(scope, detectorFactory = { detector }, onEnabledAnalytics = { analytics++ })
        controller.attach(object : PoseFrameSource {
            override fun currentFrame(): Bitmap = frame
            override val positionMs: Long = 1_000L
        })
        try {
            controller.toggle()
            assertTrue(controller.isEnabled.value)
            val deadline = System.currentTimeMillis() + 5_000
            // Detection may complete off the test thread, so currentPose is polled for up to five
            // seconds before it is checked.
            while (controller.currentPose.value == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertEquals(observation, controller.currentPose.value)
            // Each bitmap the detector saw must be the same object the source returned, compared
            // by identity.
            assertTrue(frames.all { it === frame })
            assertEquals(1, analytics)

            // Switching off clears currentPose back to null. release then closes the detector.
            controller.toggle()
            assertFalse(controller.isEnabled.value)
            assertNull(controller.currentPose.value)
            controller.release()
            assertTrue(closed)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun overlayDrawsTheConfidentJointsOfAnObservationOverTheVideoRect() {
        val view = PoseOverlayView(context)
        // An exact 400x200 measure and layout give the view its bounds without attaching it to a
        // window.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 200)
        // A square video fitted into 400x200 sits at x 100..300.
        view.setVideoSize(100, 100)

        // Draws the view into a new transparent bitmap, so any pixel the overlay did not paint
        // reads as TRANSPARENT.
        fun render(): Bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val jointColor = ContextCompat.getColor(context, R.color.ve_primary)

        // Before a pose is set, the overlay paints nothing.
        assertEquals(Color.TRANSPARENT, render().getPixel(150, 50))
        view.setPose(observation)
        val drawn = render()
        // The left shoulder at (0.25, 0.25) maps to x = 100 + 0.25 × 200 = 150 and y = 0.25 × 200
        // = 50. The right shoulder at 0.75 lands at x = 250.
        assertEquals(jointColor, drawn.getPixel(150, 50))
        assertEquals(jointColor, drawn.getPixel(250, 50))
        // Below the confidence threshold: no dot.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(150, 150))
        // Off the skeleton.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(200, 150))
    }
}
