package com.velnevo.video_analysis_tool.ui.compare

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.ui.editor.ScrubSeekState
import com.velnevo.video_analysis_tool.utils.DamagedRecording
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.abs

// This file is an excerpt of CompareViewModel. It holds the playback-state, seek,
// scrub and error handling for the two compare panes, plus the position tracking loop.
// Members declared in other parts that this code uses:
//   val _uiState: MutableStateFlow<CompareUiState>
//   private fun updateDrawingTimers(primaryPositionMs: Long, secondaryPositionMs: Long, updateSecondary: Boolean)
//   private fun wrapPosition(positionMs: Long, durationMs: Long): Long
//   private fun wrappedStep(fromPositionMs: Long, toPositionMs: Long, durationMs: Long): Long
//   private fun stopVoiceOverIfRecording()
//   private fun playWithAudioFocus(playPrimary: Boolean, playSecondary: Boolean)
//   private fun applyPlayerVolumes()
//   private fun maybeAbandonAudioFocus()
class CompareViewModel : ViewModel() {
    private var primaryPlayer: ExoPlayer? = null
    private var secondaryPlayer: ExoPlayer? = null

    private val handler = Handler(Looper.getMainLooper())
    private var positionUpdateRunnable: Runnable? = null
    private val primaryScrubSeekState = ScrubSeekState()
    private val secondaryScrubSeekState = ScrubSeekState()

    /**
     * These force a pane's pending final seek to finish. Each is removed from the handler when
     * that seek completes or the scrub is cancelled.
     */
    private val finishPrimaryFinalSeek = Runnable { forceCompleteScrubSeek(isPrimary = true) }
    private val finishSecondaryFinalSeek = Runnable { forceCompleteScrubSeek(isPrimary = false) }
    private var finalSeekIncludesPrimary = false
    private var finalSeekIncludesSecondary = false
    private var primaryPlaybackErrorRetried = false
    private var secondaryPlaybackErrorRetried = false
    private var audioFocusManager: CompareAudioFocusManager? = null
    private var audioFocusVolumeMultiplier = 1f
    private var resumePrimaryAfterAudioFocusGain = false
    private var resumeSecondaryAfterAudioFocusGain = false
    private var differenceBetweenVideos = 0L

    private fun cancelActiveScrub() {
        handler.removeCallbacks(finishPrimaryFinalSeek)
        handler.removeCallbacks(finishSecondaryFinalSeek)
        // Released players are skipped, and scrubbing mode is only switched off where it is on.
        primaryPlayer?.takeIf { !it.isReleased }?.takeIf { it.isScrubbingModeEnabled }
            ?.let { it.isScrubbingModeEnabled = false }
        secondaryPlayer?.takeIf { !it.isReleased }?.takeIf { it.isScrubbingModeEnabled }
            ?.let { it.isScrubbingModeEnabled = false }
        primaryScrubSeekState.reset()
        secondaryScrubSeekState.reset()
        _uiState.value = _uiState.value.copy(
            isPrimaryScrubbing = false,
            isSecondaryScrubbing = false,
            isPrimarySeeking = false,
            isSecondarySeeking = false,
            isScrubbing = false,
            isPlayheadScrubbing = false,
        )
        // Cleared so that no completion arriving after the cancel can resume playback.
        finalSeekIncludesPrimary = false
        finalSeekIncludesSecondary = false
    }

    fun onCompareScreenPaused() {
        stopVoiceOverIfRecording()
        cancelActiveScrub()
        // Cleared so that a later audio focus gain does not restart panes the user left paused.
        resumePrimaryAfterAudioFocusGain = false
        resumeSecondaryAfterAudioFocusGain = false
        primaryPlayer?.pause()
        secondaryPlayer?.pause()
        _uiState.value = _uiState.value.copy(isPrimaryPlaying = false, isSecondaryPlaying = false)
        // The focus ducking multiplier goes back to full volume before the focus is given up.
        audioFocusVolumeMultiplier = 1f
        applyPlayerVolumes()
        audioFocusManager?.abandonFocus()
    }

    fun onComparePlaybackStateChanged(isPrimary: Boolean, playbackState: Int, durationMs: Long) {
        // TIME_UNSET, zero or negative durations keep the last known duration instead of
        // overwriting it.
        val resolvedDuration = durationMs.takeIf { it != C.TIME_UNSET && it > 0 }
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(
                primaryDuration = resolvedDuration ?: _uiState.value.primaryDuration,
                isPrimaryBuffering = playbackState == Player.STATE_BUFFERING,
            )
        } else {
            _uiState.value.copy(
                secondaryDuration = resolvedDuration ?: _uiState.value.secondaryDuration,
                isSecondaryBuffering = playbackState == Player.STATE_BUFFERING,
            )
        }
    }

    fun onCompareIsPlayingChanged(isPrimary: Boolean, isPlaying: Boolean) {
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(isPrimaryPlaying = isPlaying)
        } else {
            _uiState.value.copy(isSecondaryPlaying = isPlaying)
        }
        maybeAbandonAudioFocus()
    }

    fun onCompareFrameRateChanged(isPrimary: Boolean, reportedFrameRate: Float?) {
        // Non-finite, zero or negative rates are ignored, and the previous frame rate stays.
        val playableFrameRate = reportedFrameRate?.takeIf { it.isFinite() && it > 0f } ?: return
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(primaryFrameRate = playableFrameRate)
        } else {
            _uiState.value.copy(secondaryFrameRate = playableFrameRate)
        }
    }

    fun onCompareSeekPositionDiscontinuity(isPrimary: Boolean, positionMs: Long) {
        val seekFinished = if (isPrimary) {
            primaryScrubSeekState.completeFinalSeek(positionMs)
        } else {
            secondaryScrubSeekState.completeFinalSeek(positionMs)
        }
        if (seekFinished) {
            completeScrubSeek(isPrimary)
        }
    }

    fun onCompareRecordingDamaged(isPrimary: Boolean, playableMs: Long) {
        val current = _uiState.value
        _uiState.value = if (isPrimary) {
            // minOf means a damaged recording can only shorten the duration, never extend it.
            current.copy(primaryDuration = minOf(current.primaryDuration, playableMs))
        } else {
            current.copy(secondaryDuration = minOf(current.secondaryDuration, playableMs))
        }.copy(message = DamagedRecording.message(playableMs))
    }

    fun onComparePlaybackError(
        isPrimary: Boolean,
        message: String?,
    ) {
        SentryLogcatAdapter.e(
            "CompareViewModel",
            "${if (isPrimary) "Primary" else "Secondary"} playback error: $message",
        )
        // Each pane gets one retry. The first error re-prepares that player and returns, and only
        // a later error marks the pane failed.
        val alreadyRetried = if (isPrimary) primaryPlaybackErrorRetried else secondaryPlaybackErrorRetried
        if (!alreadyRetried) {
            if (isPrimary) primaryPlaybackErrorRetried = true else secondaryPlaybackErrorRetried = true
            (if (isPrimary) primaryPlayer else secondaryPlayer)?.prepare()
            return
        }
        // If the failing pane owns the active scrub, the whole scrub is cancelled. Otherwise only
        // this pane's seek state and pending final-seek callback are cleared, so the other pane
        // keeps scrubbing.
        val cancelingOwnActiveScrub = if (isPrimary) {
            _uiState.value.isPrimaryScrubbing
        } else {
            _uiState.value.isSecondaryScrubbing
        }
        if (cancelingOwnActiveScrub) {
            cancelActiveScrub()
        } else {
            (if (isPrimary) primaryScrubSeekState else secondaryScrubSeekState).reset()
            handler.removeCallbacks(if (isPrimary) finishPrimaryFinalSeek else finishSecondaryFinalSeek)
            _uiState.value = _uiState.value.copy(
                isPrimarySeeking = if (isPrimary) false else _uiState.value.isPrimarySeeking,
                isSecondarySeeking = if (isPrimary) _uiState.value.isSecondarySeeking else false,
            )
        }
        _uiState.value = _uiState.value.copy(
            isPrimaryPlaybackFailed = if (isPrimary) true else _uiState.value.isPrimaryPlaybackFailed,
            isSecondaryPlaybackFailed = if (isPrimary) _uiState.value.isSecondaryPlaybackFailed else true,
            message = "This video is damaged and cannot be played.",
        )
    }

    private fun paneIsDead(isPrimary: Boolean): Boolean {
        val state = _uiState.value
        // A pane counts as dead when it has been marked failed or its player has fallen back to
        // STATE_IDLE.
        return (if (isPrimary) state.isPrimaryPlaybackFailed else state.isSecondaryPlaybackFailed) ||
            (if (isPrimary) primaryPlayer else secondaryPlayer)?.playbackState == Player.STATE_IDLE
    }

    fun onCompareVideoFileNotFound(isPrimary: Boolean) {
        _uiState.value = _uiState.value.copy(
            message = if (isPrimary) "Primary video file not found" else "Secondary video file not found",
        )
    }

    private fun forceCompleteScrubSeek(isPrimary: Boolean) {
        val completed = if (isPrimary) {
            primaryScrubSeekState.forceCompleteFinalSeek()
        } else {
            secondaryScrubSeekState.forceCompleteFinalSeek()
        }
        if (completed) {
            completeScrubSeek(isPrimary)
        }
    }

    private fun completeScrubSeek(isPrimary: Boolean) {
        if (isPrimary) {
            handler.removeCallbacks(finishPrimaryFinalSeek)
            _uiState.value = _uiState.value.copy(isPrimarySeeking = false)
        } else {
            handler.removeCallbacks(finishSecondaryFinalSeek)
            _uiState.value = _uiState.value.copy(isSecondarySeeking = false)
        }
        // Playback resumes only once every pane in the final seek has stopped seeking. Until then,
        // each completion just clears its own flag and waits for the other pane.
        if (!(finalSeekIncludesPrimary && _uiState.value.isPrimarySeeking) &&
            !(finalSeekIncludesSecondary && _uiState.value.isSecondarySeeking)
        ) {
            val playPrimary = finalSeekIncludesPrimary && primaryScrubSeekState.shouldResumePlayback()
            val playSecondary = finalSeekIncludesSecondary && secondaryScrubSeekState.shouldResumePlayback()
            // The flags are cleared before resuming, so a late completion from either pane cannot
            // start playback a second time.
            finalSeekIncludesPrimary = false
            finalSeekIncludesSecondary = false
            playWithAudioFocus(playPrimary = playPrimary, playSecondary = playSecondary)
        }
    }

    private fun startPositionTracking() {
        // Guards against posting a second loop that would double the update rate.
        if (positionUpdateRunnable != null) return

        positionUpdateRunnable = object : Runnable {
            override fun run() {
                val state = _uiState.value
                // A missing player keeps the last published position.
                val nextPrimaryPosition = primaryPlayer?.currentPosition ?: state.primaryPosition
                val nextSecondaryPosition = secondaryPlayer?.currentPosition ?: state.secondaryPosition
                // While a pane is scrubbing or seeking, keep its last reported position.
                val particularPrimaryPosition = if (state.isPrimaryScrubbing || state.isPrimarySeeking) {
                    state.primaryPosition
                } else {
                    nextPrimaryPosition
                }
                val particularSecondaryPosition = if (state.isSecondaryScrubbing || state.isSecondarySeeking) {
                    state.secondaryPosition
                } else {
                    nextSecondaryPosition
                }

                // State is published and timers redrawn only when a position actually changed.
                if (particularPrimaryPosition != state.primaryPosition ||
                    particularSecondaryPosition != state.secondaryPosition
                ) {
                    _uiState.value = state.copy(
                        primaryPosition = particularPrimaryPosition,
                        secondaryPosition = particularSecondaryPosition,
                    )
                    updateDrawingTimers(particularPrimaryPosition, particularSecondaryPosition, true)
                }

                // While attached and both panes play, resync the secondary when it drifts
                // more than 50 ms from its offset position.
                if (state.isAttached && state.isPrimaryPlaying && state.isSecondaryPlaying && !state.isScrubbing) {
                    // This uses the live primary position, not the held one. For example, a
                    // primary at 10000 ms with a 2000 ms difference gives 8000 ms, wrapped to the
                    // secondary duration.
                    val expectedSecondaryPosition =
                        wrapPosition(nextPrimaryPosition - differenceBetweenVideos, state.secondaryDuration)
                    val drift = wrappedStep(
                        nextSecondaryPosition,
                        expectedSecondaryPosition,
                        state.secondaryDuration,
                    )
                    // The secondary is corrected in either direction, so abs is taken of the
                    // drift.
                    if (abs(drift) > 50) {
                        secondaryPlayer?.seekTo(expectedSecondaryPosition)
                    }
                }

                // Reschedules itself every 50 ms until stopPositionTracking removes it.
                handler.postDelayed(this, 50L)
            }
        }
        handler.post(positionUpdateRunnable!!)
    }

    private fun stopPositionTracking() {
        positionUpdateRunnable?.let { handler.removeCallbacks(it) }
        // Reset to null so that startPositionTracking can post the loop again.
        positionUpdateRunnable = null
    }

}
