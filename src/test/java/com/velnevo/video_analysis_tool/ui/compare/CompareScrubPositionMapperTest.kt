/*
 * Checks the plain position arithmetic of CompareScrubPositionMapper. It covers wrapping a
 * position into a duration, taking the shortest signed step on a looping timeline, and moving an
 * attached second pane by its offset or by the first pane's motion. It also covers snapping a
 * position to a FrameTimeline frame.
 */
package com.velnevo.video_analysis_tool.ui.compare

import com.velnevo.video_analysis_tool.ui.editor.FrameTimeline
import org.junit.Assert.assertEquals
import org.junit.Test

class CompareScrubPositionMapperTest {

    @Test
    fun wrapFoldsIntoTheDurationAndClampsWhenUnknown() {
        // 10 500 wraps to 10 500 − 10 000 = 500. −1 000 wraps to 10 000 − 1 000 = 9 000, and a
        // position equal to the duration wraps to 0.
        assertEquals(500L, CompareScrubPositionMapper.wrap(10_500L, 10_000L))
        assertEquals(9_000L, CompareScrubPositionMapper.wrap(-1_000L, 10_000L))
        assertEquals(0L, CompareScrubPositionMapper.wrap(10_000L, 10_000L))
        // With a duration of 0 there is nothing to wrap into: a negative position becomes 0 and a
        // positive one is kept as it is.
        assertEquals(0L, CompareScrubPositionMapper.wrap(-5L, 0L))
        assertEquals(1_234L, CompareScrubPositionMapper.wrap(1_234L, 0L))
    }

    @Test
    fun wrappedStepTakesTheShortWayAcrossTheEnd() {
        // Within the range the step is the plain difference, 300 − 100 = 200.
        assertEquals(200L, CompareScrubPositionMapper.wrappedStep(100L, 300L, 10_000L))
        // From 9 900 to 100 is +200 across the end, not -9 800.
        assertEquals(200L, CompareScrubPositionMapper.wrappedStep(9_900L, 100L, 10_000L))
        // The reverse move, 100 to 9 900, is −200 across the start rather than +9 800.
        assertEquals(-200L, CompareScrubPositionMapper.wrappedStep(100L, 9_900L, 10_000L))
    }

    @Test
    fun attachedSecondaryKeepsTheOffsetForAbsoluteSeeksAndFollowsMotionForTheReel() {
        // Offset 2 000: primary 7 000 puts the secondary at 5 000; below zero it wraps.
        assertEquals(5_000L, CompareScrubPositionMapper.attachedSecondaryForAbsoluteSeek(7_000L, 2_000L, 8_000L))
        // 1 000 − 2 000 = −1 000, which wraps into 8 000 as 7 000.
        assertEquals(7_000L, CompareScrubPositionMapper.attachedSecondaryForAbsoluteSeek(1_000L, 2_000L, 8_000L))
        // The primary wraps 9 900 -> 100 (+200); the secondary moves +200 from 7 900 and wraps at 8 000.
        assertEquals(100L, CompareScrubPositionMapper.attachedSecondaryForReelMotion(9_900L, 100L, 10_000L, 7_900L, 8_000L))
        // The primary moves −1 000, so the secondary goes from 4 000 to 3 000 with no wrap.
        assertEquals(3_000L, CompareScrubPositionMapper.attachedSecondaryForReelMotion(5_000L, 4_000L, 10_000L, 4_000L, 8_000L))
    }

    @Test
    fun frameForSnapsToTheFrameShownOrKeepsThePositionWithoutATimeline() {
        val timeline = FrameTimeline.of(longArrayOf(0L, 33L, 67L, 100L))
        // 50 snaps to the frame at 33 rather than 67. 150, past the last frame, gives 100.
        assertEquals(33L, CompareScrubPositionMapper.frameFor(50L, timeline))
        assertEquals(100L, CompareScrubPositionMapper.frameFor(150L, timeline))
        // Without a timeline the position comes back unchanged.
        assertEquals(50L, CompareScrubPositionMapper.frameFor(50L, null))
    }
}
