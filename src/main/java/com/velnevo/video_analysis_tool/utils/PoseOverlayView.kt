/*
 * Draws a PoseObservation with PosePainter, mapped onto the rectangle where the video picture
 * appears inside this view. Each setter stores its value and requests a redraw only when the value
 * changes. On every draw, onDraw resolves that rectangle again. It prefers the laid-out source
 * view's screen position relative to this overlay, and otherwise aspect-fits the known video size
 * into the overlay's bounds. Nothing is drawn without a pose or a usable rectangle.
 */
package com.velnevo.video_analysis_tool.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.velnevo.video_analysis_tool.pose.PoseGeometry
import com.velnevo.video_analysis_tool.pose.PoseObservation
import com.velnevo.video_analysis_tool.pose.PosePainter

class PoseOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val painter = PosePainter(context)

    private var pose: PoseObservation? = null
    private var sourceView: View? = null
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Reused on every draw so drawing does not allocate a new rect.
     */
    private val videoRect = RectF()

    // Explicit source views are resolved against absolute screen locations.
    private val locationBuffer = IntArray(2)
    /**
     * This overlay's own screen position. Subtracting it from the source's position gives the
     * source's offset inside the overlay.
     */
    private val selfLocationBuffer = IntArray(2)

    fun setPose(pose: PoseObservation?) {
        // Compares identity, so a new observation with equal contents still triggers a redraw.
        if (this.pose === pose) return
        this.pose = pose
        invalidate()
    }

    fun setSourceView(view: View?) {
        if (this.sourceView === view) return
        this.sourceView = view
        invalidate()
    }

    fun setVideoSize(width: Int, height: Int) {
        // Unchanged dimensions skip the redraw.
        if (width == videoWidth && height == videoHeight) return
        videoWidth = width
        videoHeight = height
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pose = pose ?: return
        // The view has no size before layout.
        if (width <= 0 || height <= 0) return
        if (!resolveSourceRect()) return

        painter.draw(canvas, pose, videoRect)
    }

    /**
     * Resolves where the video's picture sits, in this overlay's coordinate space.
     *
     * A laid-out [sourceView] is measured directly. Otherwise the rect is aspect-computed
     * from the overlay's own bounds and the known video size.
     *
     * Returns false when neither gives a non-empty rect.
     */
    private fun resolveSourceRect(): Boolean {
        val explicitView = sourceView
        if (explicitView != null && explicitView.width > 0 && explicitView.height > 0) {
            explicitView.getLocationOnScreen(locationBuffer)
            getLocationOnScreen(selfLocationBuffer)
            // For example, a source at screen y 200 over an overlay at y 150 gives a top of 50.
            val left = (locationBuffer[0] - selfLocationBuffer[0]).toFloat()
            val top = (locationBuffer[1] - selfLocationBuffer[1]).toFloat()
            videoRect.set(
                left,
                top,
                left + explicitView.width,
                top + explicitView.height
            )
            return true
        }

        // Zero or negative sizes mean the video size is unknown, so no fallback rect can be
        // computed.
        if (videoWidth <= 0 || videoHeight <= 0) return false
        // A null from aspectFit counts as having no rect.
        val fitted = PoseGeometry.aspectFit(width, height, videoWidth, videoHeight) ?: return false
        videoRect.set(fitted.left, fitted.top, fitted.right, fitted.bottom)
        return videoRect.width() > 0f && videoRect.height() > 0f
    }
}
