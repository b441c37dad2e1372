/*
 * Turns one horizontal scroll event into a new position. It first updates an exponentially
 * smoothed drag speed, which chooses between two modes: a fine mode that counts whole frames from
 * accumulated pixels, and a fast mode that converts dp to milliseconds along a speed ramp. The
 * private fields carry remainders and the current mode from call to call, and reset() clears them.
 * With a FrameTimeline, results land on real frame times; without one, steps use the nominal frame
 * interval. Positions wrap over 0..durationMs.
 */
package com.velnevo.video_analysis_tool.ui.editor

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToLong

/**
 * Converts a horizontal scroll delta into a new playback position.
 *
 * Slow drags step whole frames; fast drags move by time. Fractional remainders carry over between
 * calls, and positions wrap around the duration rather than clamping at the final frame.
 */
class ScrubScrollMapper {
    /**
     * Sub-millisecond remainder for the next call; in timeline fast mode it also holds the gap
     * between the unsnapped position and the returned frame.
     */
    private var fractionalMillis = 0.0
    private var accumulatedSlowPixels = 0.0
    private var slowDirection = 0
    /**
     * Pixels dragged against slowDirection that have not yet passed the reversal threshold.
     */
    private var pendingReversePixels = 0.0
    private var fractionalFastFrames = 0.0
    /**
     * Exponential moving average of drag speed in dp per ms; it alone drives the mode switch.
     */
    private var smoothedVelocityDpPerMs = 0.0
    private var isFineScrub = true

    fun map(
        currentPositionMs: Long,
        dx: Int,
        elapsedMs: Long,
        durationMs: Long,
        frameRate: Float,
        pixelsPerFrame: Double,
        displayDensity: Float,
        frameTimeline: FrameTimeline? = null,
    ): Result {
        // Nothing to move: returns the current position clamped at zero and leaves all carried
        // state untouched.
        if (dx == 0 || durationMs <= 0L) {
            return Result(currentPositionMs.coerceAtLeast(0L))
        }
        val density = displayDensity.takeIf { it.isFinite() && it > 0f } ?: 1f
        val magnitude = abs(dx.toDouble())
        val density2 = density.toDouble()
        val instantVelocity = magnitude / density2 / elapsedMs.coerceAtLeast(1L)
        val elapsed = elapsedMs.coerceAtLeast(1L).toDouble()
        val previousVelocity = smoothedVelocityDpPerMs
        // The smoothing weight grows with the event interval: 16 ms gives about 0.18 and 80 ms
        // about 0.63.
        val smoothing = 1.0 - exp(-elapsed / VELOCITY_SMOOTHING_WINDOW_MS)
        smoothedVelocityDpPerMs += (instantVelocity - smoothedVelocityDpPerMs) * smoothing

        // Instant velocity blended toward the previous smoothed velocity, scaled by the event interval.
        val cadenceNormalizedVelocity =
            instantVelocity + (previousVelocity - instantVelocity) *
                (VELOCITY_SMOOTHING_WINDOW_MS / elapsed) * smoothing
        val wasFineScrub = isFineScrub
        // Two thresholds give hysteresis: fine mode ends above 0.65 dp/ms and resumes only below
        // 0.35, so speeds in between keep the current mode.
        isFineScrub = when {
            wasFineScrub && smoothedVelocityDpPerMs > EXIT_FINE_VELOCITY_DP_PER_MS -> false
            !wasFineScrub && smoothedVelocityDpPerMs < ENTER_FINE_VELOCITY_DP_PER_MS -> true
            else -> wasFineScrub
        }
        val effectiveFrameRate = frameRate.takeIf { it.isFinite() && it > 0f } ?: DEFAULT_FRAME_RATE
        val dpPerFrame = pixelsPerFrame.coerceAtLeast(1.0)
        val frameDurationMs = frameTimeline?.frameDurationAt(currentPositionMs)
            ?: (MILLIS_PER_SECOND / effectiveFrameRate)

        val signedSteps: Long
        val slowFrameSteps: Long
        // The event that leaves fine mode still steps frames; the fast branch starts with the next
        // event.
        if (isFineScrub || wasFineScrub) {
            fractionalFastFrames = 0.0
            // Positive dx, a drag to the right, steps backward.
            val direction = if (dx > 0) -1 else 1
            if (slowDirection == 0) slowDirection = direction
            if (direction != slowDirection) {
                pendingReversePixels += magnitude
                // A reversal needs a quarter frame of pixels, for example 10 px at 40 px per
                // frame, and the surplus seeds the new accumulation.
                if (pendingReversePixels < dpPerFrame * REVERSAL_HYSTERESIS_FRACTION) {
                    return Result(currentPositionMs, slowFrameSteps = 0L)
                }
                slowDirection = direction
                accumulatedSlowPixels = pendingReversePixels - dpPerFrame * REVERSAL_HYSTERESIS_FRACTION
                pendingReversePixels = 0.0
            } else {
                pendingReversePixels = 0.0
                accumulatedSlowPixels += magnitude
            }
            // For example, 25 px at 10 px per frame gives two steps and leaves 5 px for the next
            // event.
            val whole = (accumulatedSlowPixels / dpPerFrame).toLong()
            if (whole == 0L) return Result(currentPositionMs, slowFrameSteps = 0L)
            accumulatedSlowPixels -= whole * dpPerFrame
            slowFrameSteps = slowDirection * whole
            signedSteps = slowFrameSteps
        } else {
            accumulatedSlowPixels = 0.0
            slowDirection = 0
            pendingReversePixels = 0.0
            // Milliseconds per dp at the slow end and at the fast end of the ramp.
            val softDpPerFrame = frameDurationMs / (dpPerFrame / density2)
            val fastDpPerFrame = FAST_SCRUB_MILLIS_PER_DP.coerceAtLeast(softDpPerFrame)
            // The ramp runs from 0 at 0.65 dp/ms to 1 at 2.0 dp/ms.
            val rampProgress =
                ((cadenceNormalizedVelocity - EXIT_FINE_VELOCITY_DP_PER_MS) / 1.35)
                    .coerceIn(0.0, 1.0)
            val millisPerDp =
                softDpPerFrame + rampProgress * (fastDpPerFrame - softDpPerFrame)
            val deltaMs = -dx / density * millisPerDp
            if (frameTimeline != null) {
                fractionalFastFrames = 0.0
                val exact = currentPositionMs + fractionalMillis + deltaMs
                val rounded = exact.roundToLong()
                // floorMod with durationMs + 1 wraps the anchor into 0..durationMs, negatives
                // included.
                val anchor = Math.floorMod(rounded, durationMs + 1L)
                val frame = frameTimeline.frameAt(anchor)
                if (frame != null) {
                    // For example, exact 1234.6 rounds to 1235 and snaps to frame 1230, so 4.6 ms
                    // carries over and the next drag continues from the unsnapped spot.
                    fractionalMillis = exact - rounded + (anchor - frame)
                    return Result(frame)
                }
            }
            fractionalFastFrames += deltaMs / frameDurationMs
            signedSteps = fractionalFastFrames.roundToLong()
            fractionalFastFrames -= signedSteps
            slowFrameSteps = 0L
        }

        if (frameTimeline != null) {
            if (signedSteps == 0L) return Result(currentPositionMs, slowFrameSteps)
            val shifted = frameTimeline.advance(currentPositionMs, signedSteps)
            if (shifted != null) {
                // Landed on a real frame time, so no remainder carries over.
                fractionalMillis = 0.0
                return Result(shifted, slowFrameSteps = slowFrameSteps)
            }
        }
        // Reached when there is no timeline or it has no frames.
        fractionalMillis += signedSteps * frameDurationMs

        val wholeMillis = fractionalMillis.roundToLong()
        fractionalMillis -= wholeMillis
        // The double modulo keeps negative sums in range: with period 1000, current 10 and -33 ms,
        // the result is 977.
        val period = durationMs + 1L
        return Result(
            positionMs = ((currentPositionMs + wholeMillis) % period + period) % period,
            slowFrameSteps = slowFrameSteps,
        )
    }

    /**
     * Returns to fine mode with zero velocity and no carried remainders.
     */
    fun reset() {
        fractionalMillis = 0.0
        accumulatedSlowPixels = 0.0
        slowDirection = 0
        pendingReversePixels = 0.0
        fractionalFastFrames = 0.0
        smoothedVelocityDpPerMs = 0.0
        isFineScrub = true
    }

    /**
     * slowFrameSteps is nonzero only for fine-mode steps, which is the value
     * ScrubHapticGate.shouldEmit tests.
     */
    data class Result(
        val positionMs: Long,
        val slowFrameSteps: Long = 0L,
    )

    private companion object {
        const val DEFAULT_FRAME_RATE = 30f
        const val MILLIS_PER_SECOND = 1_000.0
        const val REVERSAL_HYSTERESIS_FRACTION = 0.25
        const val VELOCITY_SMOOTHING_WINDOW_MS = 80.0
        const val ENTER_FINE_VELOCITY_DP_PER_MS = 0.35
        const val EXIT_FINE_VELOCITY_DP_PER_MS = 0.65
        const val FAST_SCRUB_MILLIS_PER_DP = 10.0
        const val HIGH_VELOCITY_DP_PER_MS = 2.0
    }
}
