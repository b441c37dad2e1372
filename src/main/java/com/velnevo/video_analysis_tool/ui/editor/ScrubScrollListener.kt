/*
 * Converts horizontal scrolling of a RecyclerView into scrub positions on a seek bar. When a drag
 * begins, the scroll mapper and haptic gate are reset, the start time is recorded and onScrubStart
 * runs. Each scroll step sends dx, the elapsed time and the bar's progress and max through
 * ScrubScrollMapper. The result becomes the new progress and thumb label and is reported through
 * onSeekBarChange. The drag flag and last scroll time sit in Ref holders, so the caller shares
 * them with this listener.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.os.SystemClock
import androidx.compose.runtime.State
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.velnevo.video_analysis_tool.utils.TextThumbSeekBar
import kotlin.jvm.internal.Ref

internal class ScrubScrollListener(
    private val isUserDragging: Ref.BooleanRef,
    private val lastScrollTime: Ref.LongRef,
    private val scrollMapper: ScrubScrollMapper,
    private val hapticGate: ScrubHapticGate,
    private val onScrubStart: () -> Unit,
    private val onScrubStop: () -> Unit,
    private val seekBar: TextThumbSeekBar,
    private val pixelsPerFrame: Double,
    private val displayDensity: Float,
    private val onSeekBarChange: (Long) -> Unit,
    private val currentFrameRateDelegate: State<Float>,
    private val currentFrameTimelineDelegate: State<FrameTimeline?>,
) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(
            recyclerView: RecyclerView,
            newState: Int,
        ) {
            super.onScrollStateChanged(recyclerView, newState)
            // Resetting before the first onScrolled of a drag stops leftover mapper or gate state
            // from an earlier gesture carrying over, and the timestamp makes the first dt count
            // from the start of the drag.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isUserDragging.element = true
                lastScrollTime.element = SystemClock.uptimeMillis()
                scrollMapper.reset()
                hapticGate.reset()
                onScrubStart()
            } else {
                // SETTLING (fling) also clears the flag, so fling scrolls still move the position
                // but never trigger haptics.
                isUserDragging.element = false
            }
            // onScrubStop waits for IDLE, so a fling after a drag keeps the scrub active until the
            // list stops.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                onScrubStop()
            }
        }

        override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int,
        ) {
            super.onScrolled(recyclerView, dx, dy)
            val now = SystemClock.uptimeMillis()
            // A floor of 1 ms means two callbacks in the same millisecond give dt 1 instead of 0.
            val dt = (now - lastScrollTime.element).coerceAtLeast(1L)
            lastScrollTime.element = now
            // The bar's progress and max serve as position and duration in ms, so the seek bar
            // holds the scrub position between calls.
            val result =
                scrollMapper.map(
                    currentPositionMs = seekBar.progress.toLong(),
                    dx = dx,
                    elapsedMs = dt,
                    durationMs = seekBar.max.toLong(),
                    frameRate = currentFrameRateDelegate.value,
                    pixelsPerFrame = pixelsPerFrame,
                    displayDensity = displayDensity,
                    frameTimeline = currentFrameTimelineDelegate.value,
                )
            // The mapped position is narrowed to Int because SeekBar progress is an Int.
            val newPos = result.positionMs.toInt()
            if (
                isUserDragging.element &&
                hapticGate.shouldEmit(
                    slowFrameSteps = result.slowFrameSteps,
                    nowMs = now,
                )
            ) {
                // 26 = segment tick haptic
                ViewCompat.performHapticFeedback(
                    recyclerView,
                    26,
                )
            }
            seekBar.progress = newPos
            seekBar.setThumbText(newPos.toLong(), seekBar.max)
            onSeekBarChange(newPos.toLong())
        }
    }
