package com.velnevo.video_analysis_tool.ui.compare

import com.velnevo.video_analysis_tool.ui.editor.FrameTimeline

/** Where a scrub position came from: the seek bar's absolute value or the filmstrip's relative motion. */
enum class CompareScrubInput { ABSOLUTE, REEL }

/** Pure position rules for the compare scrubbers; all times in milliseconds. */
object CompareScrubPositionMapper {

    /** Start of the frame shown at [posMs], or [posMs] itself when no timeline is known. */
    fun frameFor(posMs: Long, timeline: FrameTimeline?): Long = timeline?.frameAt(posMs) ?: posMs

    /** Folds [posMs] into [0, durationMs); an unknown duration only clamps at 0. */
    fun wrap(posMs: Long, durationMs: Long): Long =
        if (durationMs <= 0L) posMs.coerceAtLeast(0L) else Math.floorMod(posMs, durationMs)

    /** Shortest signed step from [fromMs] to [toMs] on a timeline that wraps at [durationMs]. */
    fun wrappedStep(fromMs: Long, toMs: Long, durationMs: Long): Long {
        val step = toMs - fromMs
        if (durationMs <= 0L) return step
        val half = durationMs / 2
        return when {
            step > half -> step - durationMs
            step < -half -> step + durationMs
            else -> step
        }
    }

    /** The attached secondary sits [differenceBetweenVideos] behind the primary. */
    fun attachedSecondaryForAbsoluteSeek(
        primaryWrappedPositionMs: Long,
        differenceBetweenVideos: Long,
        secondaryDuration: Long,
    ): Long = wrap(primaryWrappedPositionMs - differenceBetweenVideos, secondaryDuration)

    /** The attached secondary moves by the primary's own (wrapped) motion. */
    fun attachedSecondaryForReelMotion(
        previousPrimaryWrappedMs: Long,
        newPrimaryWrappedMs: Long,
        primaryDuration: Long,
        previousSecondaryWrappedMs: Long,
        secondaryDuration: Long,
    ): Long = wrap(
        previousSecondaryWrappedMs + wrappedStep(previousPrimaryWrappedMs, newPrimaryWrappedMs, primaryDuration),
        secondaryDuration
    )
}
