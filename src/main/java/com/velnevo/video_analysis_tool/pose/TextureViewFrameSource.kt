package com.velnevo.video_analysis_tool.pose

import android.graphics.Bitmap
import android.view.TextureView

/**
 * [PoseFrameSource] over a [TextureView]: grabs the current frame via
 * `TextureView.getBitmap()` into a reused bitmap and reports the player's
 * position as the dedupe clock.
 */
class TextureViewFrameSource(
    private val textureView: TextureView,
    private val positionProvider: () -> Long,
) : PoseFrameSource {

    // Reused across frames, downscaled to a ≤1080 long edge.
    private var scratch: Bitmap? = null

    override val positionMs: Long?
        get() = positionProvider()

    override fun currentFrame(): Bitmap? {
        if (!textureView.isAvailable) return null
        val width = textureView.width
        val height = textureView.height
        if (width <= 0 || height <= 0) return null

        // A 1920×1080 view gives scale 0.5625 and a 1080×607 target; a 800×600 view gives scale
        // above 1 and stays 800×600.
        val scale = MAX_EDGE_PX.toFloat() / maxOf(width, height)
        // Clamped at 1.0: frames are never upscaled.
        val targetWidth = if (scale >= 1f) width else (width * scale).toInt().coerceAtLeast(1)
        val targetHeight = if (scale >= 1f) height else (height * scale).toInt().coerceAtLeast(1)

        // The scratch bitmap is reused only if it still exists and matches the target size
        // exactly.
        val reusable = scratch?.takeUnless {
            it.isRecycled || it.width != targetWidth || it.height != targetHeight
        }
        val target = reusable ?: Bitmap.createBitmap(
            targetWidth, targetHeight, Bitmap.Config.ARGB_8888,
        ).also {
            // The old bitmap is recycled only after its replacement exists.
            scratch?.recycle()
            scratch = it
        }
        return try {
            // The returned bitmap is the shared scratch, so the next call overwrites it.
            textureView.getBitmap(target)
        } catch (e: IllegalStateException) {
            // The surface can be released between the isAvailable check and
            // this call.
            null
        }
    }

    /** Frees the scratch bitmap. */
    fun release() {
        // After release, the next frame allocates a fresh bitmap.
        scratch?.recycle()
        scratch = null
    }

    private companion object {
        const val MAX_EDGE_PX = 1080
    }
}
