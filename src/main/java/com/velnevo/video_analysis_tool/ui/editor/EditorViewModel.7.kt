package com.velnevo.video_analysis_tool.ui.editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.MyApplication.Companion.sharedPrefs
import com.velnevo.video_analysis_tool.MyApplication.Companion.sharedPrefsEditor
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.shared.drawing.RecentDrawingTools
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.VoiceOverManager
import com.velnevo.video_analysis_tool.utils.voiceover.LiveVoiceoverRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditorViewModel : ViewModel() {

    // --- Listeners and Handlers ---
    private val handler = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = null
    private val finishFinalSeek: Runnable
    private val scrubSeekState = ScrubSeekState()

    private var exoPlayer: ExoPlayer? = null
    private var drawingView: DrawingView? = null

    private var videoId: Int = 0
    private var voiceOverManager: VoiceOverManager? = null
    private var liveVoiceoverRecorder: LiveVoiceoverRecorder? = null
    private var mediaProjectionPermissionCallback: ((Intent) -> Unit)? = null
    private var voiceOverTimerJob: Job? = null

    // region Video Download

    /**
     * Starts downloading the current video.
     */
    fun startVideoDownload(context: Context) {
        val currentVideo = _uiState.value.video ?: return
        Log.d(TAG, "Starting video download for: ${currentVideo.title}")
        // Progress is reset to 0 before the download task starts.
        _uiState.value = _uiState.value.copy(downloadProgress = 0, isDownloading = true)

        viewModelScope.launch {
            startVideoDownloadTask(currentVideo, context, this@EditorViewModel)
        }
    }

    fun onScreenResumed() {
        val freshTools = RecentDrawingTools.load(sharedPrefs)
        // Leaves the state untouched when the stored recent list equals the current one.
        if (freshTools == _uiState.value.recentDrawingTools) return
        _uiState.value = _uiState.value.copy(recentDrawingTools = freshTools)
    }

    private fun loadDrawingSettings() {
        val savedToolName = sharedPrefs.getString("default_tool", "STRAIGHT_LINE")
        // An unknown stored name falls back to STRAIGHT_LINE.
        val initialTool = DrawingTool.fromString(savedToolName!!) ?: DrawingTool.STRAIGHT_LINE

        val toolColors = listOf(
            DrawingTool.STRAIGHT_LINE, DrawingTool.FREE_LINE,
            DrawingTool.SQUARE, DrawingTool.CIRCLE,
            DrawingTool.ANGLE, DrawingTool.TIMER,
            DrawingTool.STRAIGHT_ARROW, DrawingTool.FREE_DRAW_ARROW
        ).associateWith { tool ->
            sharedPrefs.getInt(tool.name + "_color", getDefaultColorForTool(tool))
        }

        // -1 is the ARGB int for opaque white.
        val currentColor = toolColors[initialTool] ?: -1

        _uiState.value = _uiState.value.copy(
            selectedDrawingTool = initialTool,
            currentDrawingColor = currentColor,
            toolColors = toolColors,
            recentDrawingTools = RecentDrawingTools.load(sharedPrefs)
        )
    }

    /**
     * This when has no else branch, so adding a DrawingTool forces a case here and in the
     * analytics name mapping.
     */
    private fun getDefaultColorForTool(tool: DrawingTool): Int {
        return when (tool) {
            DrawingTool.STRAIGHT_LINE -> Color.parseColor("#2196F3")
            DrawingTool.FREE_LINE -> Color.parseColor("#FEEA3A")
            DrawingTool.SQUARE -> Color.parseColor("#2196F3")
            DrawingTool.CIRCLE -> Color.parseColor("#4CAF50")
            DrawingTool.ANGLE -> Color.parseColor("#F44336")
            DrawingTool.TIMER -> Color.WHITE
            DrawingTool.STRAIGHT_ARROW -> Color.parseColor("#2196F3")
            DrawingTool.FREE_DRAW_ARROW -> Color.parseColor("#FEEA3A")
        }
    }
    // endregion

    // region Video navigation
    /**
     * Pass the list of video IDs for previous/next navigation.
     */
    fun setVideoIds(videoIds: List<Int>) {
        // indexOf gives -1 when the current videoId is not in the list, which turns both
        // navigation flags off. For example, with ids [4, 7, 9] and videoId 9, the index is 2, so
        // previous is allowed and next is not.
        val currentIndex = videoIds.indexOf(videoId)
        _uiState.value = _uiState.value.copy(
            videoIds = videoIds,
            currentVideoIndex = currentIndex,
            canNavigatePrevious = currentIndex > 0,
            canNavigateNext = currentIndex >= 0 && currentIndex < videoIds.size - 1
        )
    }

    // region Playback Controls

    fun onPlayPauseClick() {
        exoPlayer?.let { player ->
            if (!player.isPlaying && player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0)
            }
            // Toggles against the live playing flag, not the UI state, so a tap always flips what
            // the player is actually doing.
            player.playWhenReady = !player.isPlaying
        }
    }

    fun onSpeedChange(speed: Float) {
        exoPlayer?.setPlaybackParameters(PlaybackParameters(speed))
        _uiState.value = _uiState.value.copy(currentSpeed = speed)
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoPlaybackSpeedChanged)
    }

    fun pauseVideo() {
        exoPlayer?.playWhenReady = false
        cancelScrub()
        _uiState.value = _uiState.value.copy(showSpeedSelector = false)
    }

    /**
     * Pending final-seek callbacks are dropped first, so none fires after scrubbing is torn down.
     */
    private fun cancelScrub() {
        handler.removeCallbacks(finishFinalSeek)
        exoPlayer?.let {
            // Skips players that are already released and avoids re-setting a mode that is already
            // off.
            if (!it.isReleased && it.isScrubbingModeEnabled) {
                it.isScrubbingModeEnabled = false
            }
        }
        scrubSeekState.reset()
        _uiState.value = _uiState.value.copy(isScrubbing = false, isSeeking = false)
    }

    /**
     * The order is pause (which also cancels any scrub), then stop the posted runnable, then tear
     * down the live recorder, the voice-over recording and the timer job.
     */
    fun cleanup() {
        pauseVideo()
        runnable?.let { handler.removeCallbacks(it) }
        liveVoiceoverRecorder?.cancel()
        liveVoiceoverRecorder = null
        // The stop result is ignored here.
        voiceOverManager?.stopRecording { _ -> }
        voiceOverTimerJob?.cancel(); voiceOverTimerJob = null

    }

    fun onMuteClick() {
        val isMuted = !_uiState.value.isMuted
        exoPlayer?.volume = if (isMuted) 0f else 1f
        _uiState.value = _uiState.value.copy(isMuted = isMuted)
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoAudioToggled)
    }
    // endregion

    // region Button clicks
    fun onPreviousClick() {
        val state = _uiState.value
        // Checks both the flag and the index, so a stale flag can never index before the start of
        // the list.
        if (!state.canNavigatePrevious || state.currentVideoIndex <= 0) return
        val prevVideoId = state.videoIds[state.currentVideoIndex - 1]
        _uiState.value = _uiState.value.copy(isLoading = true)
        // The current player is paused and cleared before the new video starts loading in the
        // coroutine.
        exoPlayer?.let { player -> player.pause(); clearExoPlayer(player) }
        viewModelScope.launch {
            initializeVideo(videoId = prevVideoId, videoPath = null, context = MyApplication.instance)
            // Runs after initializeVideo, using the id list captured before the launch, so the
            // index and flags are recomputed for the newly loaded video.
            setVideoIds(state.videoIds)
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.PreviousVideoButtonPressed)
    }

    fun onNextClick() {
        val state = _uiState.value
        // Mirrors the previous-button guard, so the index never runs past the last id.
        if (!state.canNavigateNext || state.currentVideoIndex >= state.videoIds.size - 1) return
        val nextVideoId = state.videoIds[state.currentVideoIndex + 1]
        _uiState.value = _uiState.value.copy(isLoading = true)
        exoPlayer?.let { player -> player.pause(); clearExoPlayer(player) }
        viewModelScope.launch {
            initializeVideo(videoId = nextVideoId, videoPath = null, context = MyApplication.instance)
            setVideoIds(state.videoIds)
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.NextVideoButtonPressed)
    }

    fun onToggleEditingMode() {
        val state = _uiState.value
        val entering = !state.isEditingMode
        // Leaving editing mode also hides the color palette.
        if (!entering) {
            _uiState.value = state.copy(
                isEditingMode = false,
                showColorPalette = false,
            )
        } else {
            _uiState.value = state.copy(isEditingMode = true)
        }
    }

    fun onDrawingToolSelected(tool: DrawingTool) {
        val currentState = _uiState.value
        val updatedRecents = RecentDrawingTools.promoteAndSave(sharedPrefs, tool)
        // Tapping the selected tool while its palette is open only closes the palette. The tool is
        // still promoted in the recent list.
        val isDismissing = currentState.selectedDrawingTool == tool && currentState.showColorPalette
        _uiState.value = if (isDismissing) {
            currentState.copy(showColorPalette = false, recentDrawingTools = updatedRecents)
        } else {
            // Falls back to the built-in default when no color is stored for this tool.
            val colorForTool = currentState.toolColors[tool] ?: getDefaultColorForTool(tool)
            currentState.copy(
                selectedDrawingTool = tool,
                currentDrawingColor = colorForTool,
                showColorPalette = true,
                recentDrawingTools = updatedRecents
            )
        }

        // The chosen tool becomes the next session's default only while "remember_drawing_tools"
        // is on, which it is by default.
        if (sharedPrefs.getBoolean("remember_drawing_tools", true)) {
            sharedPrefsEditor.putString("default_tool", tool.name).apply()
        }

        val toolName = when (tool) {
            DrawingTool.STRAIGHT_LINE -> "line"
            DrawingTool.FREE_LINE -> "free"
            DrawingTool.SQUARE -> "rect"
            DrawingTool.CIRCLE -> "circle"
            DrawingTool.ANGLE -> "angle"
            DrawingTool.TIMER -> "timer"
            DrawingTool.STRAIGHT_ARROW -> "line-arrow"
            DrawingTool.FREE_DRAW_ARROW -> "free-arrow"
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisToolUsed, Bundle().apply { putString("tool", toolName) })
    }

    fun onDrawingStarted() {
        if (_uiState.value.showColorPalette) {
            _uiState.value = _uiState.value.copy(showColorPalette = false)
        }
    }

    fun onUndoDrawing() {
        drawingView?.undo()
    }

    fun onClearDrawing() {
        drawingView?.undoAll()
    }

    fun onVoiceOverClick() {
        val isRecording = _uiState.value.voiceOverState.isRecording
        if (!isRecording) {
            startVoiceOverRecording()
        } else {
            stopVoiceOverRecording()
        }
    }

    fun setMediaProjectionPermissionCallback(callback: (Intent) -> Unit) {
        mediaProjectionPermissionCallback = callback
    }

    fun startVoiceOverRecordingWithActivity(activity: Activity) {
        startVoiceOverRecording()
    }

    private companion object {
        const val TAG = "EditorViewModel"
    }
    // endregion
}
