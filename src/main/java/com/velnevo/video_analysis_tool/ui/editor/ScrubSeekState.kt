/*
 * Tracks a scrub gesture through idle, dragging and finalizing phases without touching a player.
 * The caller first calls start, then stop, which returns the final seek to issue. The seek is then
 * closed by completeFinalSeek once the player reports a matching position, or by
 * forceCompleteFinalSeek. Calls made out of this order return null or false and change no state.
 */
package com.velnevo.video_analysis_tool.ui.editor

import kotlin.math.abs

/**
 * Pure seek-state machine for scrubbing.
 */
class ScrubSeekState {
    data class Start(val positionMs: Long, val resumePlayback: Boolean)
    data class FinalSeek(val positionMs: Long, val resumePlayback: Boolean)

    private enum class Phase {
        IDLE,
        DRAGGING,
        FINALIZING,
    }

    private var phase: Phase = Phase.IDLE
    private var awaitingFinalPositionMs: Long? = null
    private var resumePlaybackAfterFinalSeek: Boolean = false

    val isActive: Boolean get() = phase == Phase.DRAGGING

    fun start(wasPlaybackActive: Boolean, fallbackPositionMs: Long): Start? {
        if (phase == Phase.DRAGGING) return null

        val wasFinalizing = phase == Phase.FINALIZING
        // If a drag restarts while a final seek is pending, it begins from that pending position
        // and keeps the earlier drag's resume choice.
        val effectiveStartPositionMs = awaitingFinalPositionMs ?: fallbackPositionMs
        val effectiveResumePlayback = if (wasFinalizing) {
            resumePlaybackAfterFinalSeek
        } else {
            wasPlaybackActive
        }

        phase = Phase.DRAGGING
        awaitingFinalPositionMs = null
        resumePlaybackAfterFinalSeek = effectiveResumePlayback

        return Start(
            positionMs = effectiveStartPositionMs,
            resumePlayback = effectiveResumePlayback,
        )
    }

    fun stop(fallbackPositionMs: Long): FinalSeek? {
        if (phase != Phase.DRAGGING) return null

        phase = Phase.FINALIZING
        awaitingFinalPositionMs = fallbackPositionMs
        return FinalSeek(
            positionMs = fallbackPositionMs,
            resumePlayback = resumePlaybackAfterFinalSeek,
        )
    }

    fun completeFinalSeek(actualPositionMs: Long, toleranceMs: Long = 1L): Boolean {
        if (phase != Phase.FINALIZING) return false

        val pending = awaitingFinalPositionMs ?: return false
        // With pending 5000 and the default tolerance of 1, a reported 5001 completes the seek but
        // 5002 does not.
        if (abs(pending - actualPositionMs) > toleranceMs) return false

        awaitingFinalPositionMs = null
        phase = Phase.IDLE
        return true
    }

    fun forceCompleteFinalSeek(): Boolean {
        if (phase != Phase.FINALIZING || awaitingFinalPositionMs == null) return false

        awaitingFinalPositionMs = null
        phase = Phase.IDLE
        return true
    }

    fun shouldResumePlayback(): Boolean = resumePlaybackAfterFinalSeek

    fun reset() {
        phase = Phase.IDLE
        awaitingFinalPositionMs = null
        resumePlaybackAfterFinalSeek = false
    }
}
