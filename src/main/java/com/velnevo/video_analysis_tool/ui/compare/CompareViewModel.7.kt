package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.editor.ScrubSeekState
import com.velnevo.video_analysis_tool.utils.DrawingView
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CompareViewModel : ViewModel() {

    private var primaryPlayer: ExoPlayer? = null
    private var secondaryPlayer: ExoPlayer? = null

    private var audioFocusManager: CompareAudioFocusManager? = null
    private var audioFocusVolumeMultiplier = 1f
    private var resumePrimaryAfterAudioFocusGain = false
    private var resumeSecondaryAfterAudioFocusGain = false

    // Drawing
    private var drawingView: DrawingView? = null
    private var stageShapes: List<AnnotationShapeV2>? = null

    private val handler = Handler(Looper.getMainLooper())
    private var lastPrimaryProgress = 0L
    private var lastSecondaryProgress = 0L
    private var primaryPlaybackErrorRetried = false
    private var secondaryPlaybackErrorRetried = false
    private var voiceOverTimerJob: Job? = null
    private var finalSeekIncludesPrimary = false
    private var finalSeekIncludesSecondary = false
    private val primaryScrubSeekState = ScrubSeekState()
    private val secondaryScrubSeekState = ScrubSeekState()

    private var isPrimarySeeking = false
    private var isSecondarySeeking = false

    /**
     * Runs after a delay to finalize the primary scrub seek. If seekComparePlayer returns null,
     * the flag stays set and scrubbing mode is left untouched.
     */
    private val finishPrimaryFinalSeek = Runnable {
        seekComparePlayer(
            player = primaryPlayer,
            targetPositionMs = null,
            finalize = true,
            setSeeking = { isPrimarySeeking = it },
            scrubState = primaryScrubSeekState
        ) ?: return@Runnable
        finalSeekIncludesPrimary = false
        maybeClearScrubbingMode()
    }

    private val finishSecondaryFinalSeek = Runnable {
        seekComparePlayer(
            player = secondaryPlayer,
            targetPositionMs = null,
            finalize = true,
            setSeeking = { isSecondarySeeking = it },
            scrubState = secondaryScrubSeekState
        ) ?: return@Runnable
        finalSeekIncludesSecondary = false
        maybeClearScrubbingMode()
    }

    /**
     * On failure, isRecording is cleared and an error is shown, while hasRecordedVoiceOver keeps
     * its previous value.
     */
    private suspend fun processVideoSuccess(savedVideo: Video) {

        try {
            val updatedVoiceOverState = _uiState.value.voiceOverState.copy(
                isRecording = false,
                hasRecordedVoiceOver = true,
                tempVideoPath = savedVideo.videoPath,
                savedVideo = savedVideo
            )
            _uiState.value = _uiState.value.copy(
                voiceOverState = updatedVoiceOverState
            )
            // Log analytics for successful voice over completion
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VoiceOverRecordingCompletedCompare)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("CompareViewModel", "Error in processVideoSuccess", e)
            _uiState.value = _uiState.value.copy(
                voiceOverState = _uiState.value.voiceOverState.copy(
                    isRecording = false,
                    errorMessage = "Error finalizing recording: ${e.message}"
                )
            )
        }
    }

    /**
     * This clears the saved voice-over result so the success toast is not shown again.
     */
    fun onVoiceOverSuccessToastDismiss() {
        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(
                tempVideoPath = null,
                savedVideo = null,
                hasRecordedVoiceOver = false,
                audioFilePath = null
            )
        )
    }

    private fun startVoiceOverTimer() {
        // Only one timer loop may write recordingDuration at a time.
        voiceOverTimerJob?.cancel()
        voiceOverTimerJob = viewModelScope.launch {
            // The start time is read once, so a new recording needs a new timer.
            val startTime = _uiState.value.voiceOverState.recordingStartTime
            // Refresh the displayed duration while recording is active
            while (_uiState.value.isVoiceOverRecording) {
                val elapsedTimeMs = System.currentTimeMillis() - startTime
                val formattedDuration = formatRecordingDuration(elapsedTimeMs)
                _uiState.value = _uiState.value.copy(
                    voiceOverState = _uiState.value.voiceOverState.copy(
                        recordingDuration = formattedDuration
                    )
                )
                // The display refreshes every 100 ms. The loop exits on the first tick after
                // recording stops, which leaves the last value shown.
                delay(100L)
            }
        }
    }

    /**
     * For example, 125_000 ms gives 125 s, which formats as "02:05". Minutes are not capped, so
     * 6_000_000 ms gives "100:00".
     */
    private fun formatRecordingDuration(elapsedTimeMs: Long): String {
        val totalSeconds = elapsedTimeMs / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    fun setDrawingView(drawingView: DrawingView) {
        Log.d(
            "CompareViewModel",
            "setDrawingView called, current showDrawingToolsPanel: ${_uiState.value.showDrawingToolsPanel}"
        )

        this.drawingView = drawingView
        val state = _uiState.value

        // Configure the DrawingView
        drawingView.setEditing(state.showDrawingToolsPanel)
        drawingView.setTool(state.selectedDrawingTool)
        drawingView.setColor(state.selectedDrawingColor)
        // Shapes live in the ViewModel, so a recreated DrawingView gets back what was drawn.
        drawingView.setShapes(stageShapes)

        // Set up callbacks
        drawingView.setOnShapesChanged { updatedShapes ->
            stageShapes = updatedShapes
        }

        drawingView.setOnDrawingStarted {
            onDrawingStarted()
        }

        drawingView.setVideoOwnershipDetector { x, y ->
            detectVideoOwnership(x, y)
        }

        Log.d(
            "CompareViewModel",
            "DrawingView initialized - isEditing: ${drawingView.isEditing}, tool: ${state.selectedDrawingTool}"
        )
    }

    /**
     * This returns true for the primary video. A touch exactly on the midline counts as secondary.
     * With no view set, it defaults to primary.
     */
    private fun detectVideoOwnership(touchX: Float, touchY: Float): Boolean {
        val state = _uiState.value

        // In overlay mode, all touches belong to the single video
        if (state.isOverlayMode) return true

        // In stacked/side-by-side modes, determine which half was touched
        val viewWidth = drawingView?.width?.toFloat() ?: return true
        val viewHeight = drawingView?.height?.toFloat() ?: return true

        return if (state.isPortrait) {
            // Stacked mode: top half = primary (video 1), bottom half = secondary (video 2)
            touchY < viewHeight / 2f
        } else {
            // Side-by-side mode: left half = primary (video 1), right half = secondary (video 2)
            touchX < viewWidth / 2f
        }
    }

    /**
     * This is idempotent. The application context is used so the manager does not hold an
     * Activity.
     */
    private fun ensureAudioFocusManager(context: Context) {
        if (audioFocusManager != null) return
        val appContext = context.applicationContext
        audioFocusManager = CompareAudioFocusManager(appContext) { focusChange ->
            onAudioFocusChange(focusChange)
        }
    }

    private fun playWithAudioFocus(
        playPrimary: Boolean,
        playSecondary: Boolean
    ) {
        val requestedPrimary = playPrimary && primaryPlayer != null
        val requestedSecondary = playSecondary && secondaryPlayer != null
        if (!requestedPrimary && !requestedSecondary) return

        // Nothing plays until ensureAudioFocusManager has run and focus is granted.
        val manager = audioFocusManager ?: return
        if (!manager.requestFocus()) return

        // A fresh grant discards stale resume flags and any ducking left from an earlier loss.
        resumePrimaryAfterAudioFocusGain = false
        resumeSecondaryAfterAudioFocusGain = false
        audioFocusVolumeMultiplier = 1f
        applyPlayerVolumes()

        if (requestedPrimary) {
            primaryPlayer?.play()
        }
        if (requestedSecondary) {
            secondaryPlayer?.play()
        }
    }

    private fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                audioFocusVolumeMultiplier = 1f
                applyPlayerVolumes()
                // The resume flags are read and then cleared before playing, so each one resumes
                // playback only once. A later gain will not restart a player the user has since
                // paused.
                val shouldResumePrimary = resumePrimaryAfterAudioFocusGain
                val shouldResumeSecondary = resumeSecondaryAfterAudioFocusGain
                resumePrimaryAfterAudioFocusGain = false
                resumeSecondaryAfterAudioFocusGain = false
                if (shouldResumePrimary) {
                    primaryPlayer?.play()
                }
                if (shouldResumeSecondary) {
                    secondaryPlayer?.play()
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // The flag is ORed with its old value so a second transient loss, arriving while
                // already paused, does not erase the earlier intent to resume.
                resumePrimaryAfterAudioFocusGain =
                    resumePrimaryAfterAudioFocusGain || primaryPlayer?.playWhenReady == true
                resumeSecondaryAfterAudioFocusGain =
                    resumeSecondaryAfterAudioFocusGain || secondaryPlayer?.playWhenReady == true
                primaryPlayer?.pause()
                secondaryPlayer?.pause()
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Ducking lowers both players to 20% instead of pausing them. A muted player or an
                // active recording still forces 0.
                audioFocusVolumeMultiplier = 0.2f
                applyPlayerVolumes()
            }

            // After a permanent loss, no gain callback is expected. The resume intent is dropped
            // and ducking is reset so the next play starts at full volume.
            AudioManager.AUDIOFOCUS_LOSS -> {
                resumePrimaryAfterAudioFocusGain = false
                resumeSecondaryAfterAudioFocusGain = false
                audioFocusVolumeMultiplier = 1f
                primaryPlayer?.pause()
                secondaryPlayer?.pause()
                applyPlayerVolumes()
            }
        }
    }

    /**
     * The volume is 0 while a voice over records or when that side is muted. Otherwise it is the
     * focus multiplier, which is 1 or 0.2.
     */
    private fun applyPlayerVolumes() {
        val uiState = _uiState.value
        val recordingMuteOverride = uiState.isVoiceOverRecording
        primaryPlayer?.volume =
            if (recordingMuteOverride || uiState.isPrimaryMuted) 0f else audioFocusVolumeMultiplier
        secondaryPlayer?.volume =
            if (recordingMuteOverride || uiState.isSecondaryMuted) 0f else audioFocusVolumeMultiplier
    }

    private fun maybeAbandonAudioFocus() {
        val state = _uiState.value
        // Focus is kept while anything plays, scrubs, seeks or waits to resume after a transient
        // loss. Abandoning it earlier would stop the AUDIOFOCUS_GAIN callback that resumes
        // playback.
        val transportRemainsActive = state.isPrimaryPlaying ||
            state.isSecondaryPlaying ||
            state.isScrubbing ||
            state.isPrimarySeeking ||
            state.isSecondarySeeking ||
            resumePrimaryAfterAudioFocusGain ||
            resumeSecondaryAfterAudioFocusGain
        if (!transportRemainsActive) {
            audioFocusManager?.abandonFocus()
        }
    }

    fun setComparePlayer(player: ExoPlayer, isPrimary: Boolean) {
        if (isPrimary) primaryPlaybackErrorRetried = false else secondaryPlaybackErrorRetried = false

        // Clear the per-player error flag.
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(
                showPrimaryErrorMessage = false
            )
        } else {
            _uiState.value.copy(
                showSecondaryErrorMessage = false
            )
        }
        val uiState = _uiState.value
        val resumePosition = if (isPrimary) uiState.primaryPosition else uiState.secondaryPosition

        // A final-seek runnable still pending from the previous player is removed so it cannot
        // finalize against the new one.
        if (isPrimary) {
            handler.removeCallbacks(finishPrimaryFinalSeek)
            primaryScrubSeekState.reset()
            primaryPlayer = player
            lastPrimaryProgress = resumePosition
        } else {
            handler.removeCallbacks(finishSecondaryFinalSeek)
            secondaryScrubSeekState.reset()
            secondaryPlayer = player
            lastSecondaryProgress = resumePosition
        }

        // This restores the saved position across player recreation. A position of 0 is already
        // the start, so no seek is needed.
        if (resumePosition > 0L) {
            player.seekTo(resumePosition)
        }

        // Volumes are applied before any play so the new player honors mute, recording and ducking
        // from the first frame.
        applyPlayerVolumes()

        // This reads the snapshot taken after the error flag was cleared. Playback resumes only if
        // that side was playing before.
        if (if (isPrimary) uiState.isPrimaryPlaying else uiState.isSecondaryPlaying) {
            playWithAudioFocus(playPrimary = isPrimary, playSecondary = !isPrimary)
        }

        startPositionTracking()
    }

    fun clearComparePlayer(player: ExoPlayer, isPrimary: Boolean) {
        val trackedPlayer = if (isPrimary) primaryPlayer else secondaryPlayer
        // A release call for a player that has already been replaced is ignored, so it cannot
        // clear the current one.
        if (trackedPlayer !== player) return

        if (
            _uiState.value.isScrubbing ||
            _uiState.value.isPrimarySeeking ||
            _uiState.value.isSecondarySeeking
        ) {
            cancelActiveScrub()
        }
        // Scrubbing mode is only changed on a player that has not been released.
        if (!player.isReleased && player.isScrubbingModeEnabled) {
            player.isScrubbingModeEnabled = false
        }

        if (isPrimary) {
            handler.removeCallbacks(finishPrimaryFinalSeek)
            primaryScrubSeekState.reset()
            primaryPlayer = null
            finalSeekIncludesPrimary = false
        } else {
            handler.removeCallbacks(finishSecondaryFinalSeek)
            secondaryScrubSeekState.reset()
            secondaryPlayer = null
            finalSeekIncludesSecondary = false
        }

        // With no players left, tracking stops and focus is abandoned without the activity check.
        if (primaryPlayer == null && secondaryPlayer == null) {
            stopPositionTracking()
            audioFocusManager?.abandonFocus()
        }
    }
}
