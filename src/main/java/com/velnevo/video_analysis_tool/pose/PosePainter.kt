/*
 * Turns a pose's normalized joint coordinates into canvas marks. Each draw call sizes the marks
 * from the video rect's shorter side, clamped to dp bounds, and writes that size into the bone
 * paint. It then draws a bone for each pair whose two joints are present and confident enough, and
 * finally puts dots on the rendered joints.
 */
package com.velnevo.video_analysis_tool.pose

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.velnevo.video_analysis_tool.R
import kotlin.math.min

/**
 * Draws a [PoseObservation] as a white skeleton with joint dots, mapping
 * normalized coordinates into [videoRect] — the video bounds, so joints land on
 * the video's pixels rather than the view's.
 *
 * Allocation-free per frame (paints are held as fields, draws are plain
 * Canvas calls).
 */
class PosePainter(context: Context) {
    private val resources = context.resources
    private val bonePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }
    private val jointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.ve_primary)
    }

    fun draw(canvas: Canvas, pose: PoseObservation?, videoRect: RectF) {
        // A null pose or an empty rect draws nothing, which also avoids zero-size marks.
        if (pose == null || videoRect.width() <= 0f || videoRect.height() <= 0f) return
        val density = resources.displayMetrics.density
        val diagonalScale = min(videoRect.width(), videoRect.height())
        // For example, a 1000x600 rect gives 600 × 0.008 = 4.8px. At density 3 the allowed range
        // is 7.5–15px, so the radius becomes 7.5px.
        val jointRadius = (diagonalScale * JOINT_RADIUS_FRACTION)
            .coerceIn(JOINT_RADIUS_MIN_DP * density, JOINT_RADIUS_MAX_DP * density)
        bonePaint.strokeWidth = (diagonalScale * BONE_WIDTH_FRACTION)
            .coerceIn(BONE_WIDTH_MIN_DP * density, BONE_WIDTH_MAX_DP * density)

        // Bones are drawn before the dots so the dots sit over the line ends.
        for ((a, b) in PoseObservation.BONES) {
            val jointA = pose.joints[a] ?: continue
            val jointB = pose.joints[b] ?: continue
            if (jointA.confidence < JOINT_CONFIDENCE_THRESHOLD ||
                jointB.confidence < JOINT_CONFIDENCE_THRESHOLD
            ) continue
            canvas.drawLine(
                mapX(videoRect, jointA.x), mapY(videoRect, jointA.y),
                mapX(videoRect, jointB.x), mapY(videoRect, jointB.y),
                bonePaint,
            )
        }

        for (joint in pose.joints.values) {
            // A joint outside RENDERED_JOINTS can still end a bone, but it gets no dot.
            if (joint.joint !in PoseObservation.RENDERED_JOINTS) continue
            if (joint.confidence < JOINT_CONFIDENCE_THRESHOLD) continue
            canvas.drawCircle(
                mapX(videoRect, joint.x), mapY(videoRect, joint.y),
                jointRadius, jointPaint,
            )
        }
    }

    /**
     * For example, a normalized x of 0.5 in a rect with left 100 and width 800 maps to 500.
     */
    private fun mapX(videoRect: RectF, normalizedX: Float) =
        videoRect.left + normalizedX * videoRect.width()

    private fun mapY(videoRect: RectF, normalizedY: Float) =
        videoRect.top + normalizedY * videoRect.height()

    companion object {
        /** Fractions of the video rect's shorter side, so marks scale with the video. */
        const val JOINT_RADIUS_FRACTION = 0.008f
        const val BONE_WIDTH_FRACTION = 0.005f
        const val JOINT_RADIUS_MIN_DP = 2.5f
        const val JOINT_RADIUS_MAX_DP = 5f
        const val BONE_WIDTH_MIN_DP = 1.5f
        const val BONE_WIDTH_MAX_DP = 3.5f
        // The check uses <, so a confidence of exactly 0.3 is drawn.
        const val JOINT_CONFIDENCE_THRESHOLD = 0.3f
    }
}
