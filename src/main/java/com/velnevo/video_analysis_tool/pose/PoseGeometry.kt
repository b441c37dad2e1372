package com.velnevo.video_analysis_tool.pose

import kotlin.math.roundToInt

object PoseGeometry {

    /** Pixel crop rect for a normalized (0–1, top-left origin) ROI, clamped to the frame. */
    data class Crop(val left: Int, val top: Int, val width: Int, val height: Int)

    fun cropRect(frameWidth: Int, frameHeight: Int, roiLeft: Float, roiTop: Float, roiRight: Float, roiBottom: Float): Crop? {
        if (frameWidth <= 0 || frameHeight <= 0) return null
        /**
         * Clamping left to frameWidth - 1 leaves room for at least one pixel column, so the range
         * on line 15 is never empty.
         */
        val left = (roiLeft * frameWidth).roundToInt().coerceIn(0, frameWidth - 1)
        val top = (roiTop * frameHeight).roundToInt().coerceIn(0, frameHeight - 1)
        /**
         * Width is at least 1 even when roiRight <= roiLeft: with width 100, roiLeft 0.25 and
         * roiRight 0.1, left = 25 and right becomes 26.
         */
        val right = (roiRight * frameWidth).roundToInt().coerceIn(left + 1, frameWidth)
        val bottom = (roiBottom * frameHeight).roundToInt().coerceIn(top + 1, frameHeight)
        val w = right - left
        val h = bottom - top
        // The full frame needs no crop.
        if (w == frameWidth && h == frameHeight) return null
        return Crop(left, top, w, h)
    }

    data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
    }

    /**
     * Draw rect of a video (aspect [videoWidth]/[videoHeight]) when aspect-fitted and centered
     * inside a view of [viewWidth]x[viewHeight]. Returns null if any input is non-positive.
     */
    fun aspectFit(viewWidth: Int, viewHeight: Int, videoWidth: Int, videoHeight: Int): Rect? {
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return null
        val vw = viewWidth.toFloat()
        val vh = viewHeight.toFloat()
        val videoRatio = videoWidth.toFloat() / videoHeight
        val viewRatio = vw / vh
        // For a 1920x1080 video in a 1080x1920 view, the ratio is 1.78 > 0.5625, so h ≈ 607.5 and
        // top ≈ 656.
        return if (videoRatio > viewRatio) {
            // Limited by width: full width, reduced height centered vertically.
            val h = vw / videoRatio
            val top = (vh - h) / 2f
            Rect(0f, top, vw, top + h)
        } else {
            // Limited by height (or equal): full height, reduced width centered horizontally.
            val w = vh * videoRatio
            val left = (vw - w) / 2f
            Rect(left, 0f, left + w, vh)
        }
    }
}
