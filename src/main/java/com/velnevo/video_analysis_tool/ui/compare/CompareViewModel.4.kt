package com.velnevo.video_analysis_tool.ui.compare

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.ui.editor.ScrubSeekState
import com.velnevo.video_analysis_tool.ui.shared.drawing.RecentDrawingTools
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.DrawingView

class CompareViewModel : ViewModel() {

    private var primaryPlayer: ExoPlayer? = null
    private var secondaryPlayer: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val primaryScrubSeekState = ScrubSeekState()
    private val secondaryScrubSeekState = ScrubSeekState()
    private var lastPrimaryProgress = 0L
    private var lastSecondaryProgress = 0L
    private var finalSeekIncludesPrimary = false
    private var finalSeekIncludesSecondary = false
    private var drawingView: DrawingView? = null

    /**
     * Runs 750 ms after a stop; it turns scrubbing mode off once more and ends the final seek.
     */
    private val finishPrimaryFinalSeek = Runnable {
        primaryPlayer?.setScrubbingModeEnabled(false)
        primaryScrubSeekState.finishFinalSeek()
    }

    private val finishSecondaryFinalSeek = Runnable {
        secondaryPlayer?.setScrubbingModeEnabled(false)
        secondaryScrubSeekState.finishFinalSeek()
    }

    fun updatePrimaryDuration(duration: Long) {
        _uiState.value = _uiState.value.copy(primaryDuration = duration)
    }

    fun updateSecondaryDuration(duration: Long) {
        _uiState.value = _uiState.value.copy(secondaryDuration = duration)
    }

    fun onScrubStart(isPrimary: Boolean) {
        val state = _uiState.value
        // Only one scrub at a time, so a second touch on the other pane is ignored.
        if (state.isScrubbing) return

        // Refuse a scrub when the pane it drives has no picture; when attached,
        // the other pane must have one too.
        if (paneIsDead(isPrimary) || (state.isAttached && paneIsDead(!isPrimary))) {
            Log.w("CompareViewModel", "Scrub refused — that pane has no picture to give")
            return
        }

        // Attached panes always scrub together, whichever pane the gesture came from.
        val scrubsPrimary = isPrimary || state.isAttached
        val scrubsSecondary = !isPrimary || state.isAttached
        val activePrimaryPlayer = if (scrubsPrimary) primaryPlayer else null
        val activeSecondaryPlayer = if (scrubsSecondary) secondaryPlayer else null

        // Bail out before any state changes if a pane that must move has no player.
        if ((scrubsPrimary && activePrimaryPlayer == null) ||
            (scrubsSecondary && activeSecondaryPlayer == null)) return

        // When attached, one playing pane is enough to resume both after the scrub, so the two
        // stay in step.
        val shouldResume = state.isAttached &&
            ((activePrimaryPlayer?.isPlaying == true) || (activeSecondaryPlayer?.isPlaying == true))

        val primaryStart = if (scrubsPrimary) {
            activePrimaryPlayer ?: return
        } else {
            null
        }?.let {
            primaryScrubSeekState.start(
                shouldResume || it.isPlaying,
                it.currentPosition,
            )
        }

        if (primaryStart == null && scrubsPrimary) return

        val secondaryStart = if (scrubsSecondary) {
            activeSecondaryPlayer ?: return
        } else {
            null
        }?.let {
            secondaryScrubSeekState.start(
                shouldResume || it.isPlaying,
                it.currentPosition,
            )
        }

        // The primary state was already started above, so roll it back rather than leave it
        // half-started when the secondary cannot start.
        if (secondaryStart == null && scrubsSecondary) {
            primaryScrubSeekState.reset()
            return
        }

        // Drop any finish still pending from an earlier stop, so it cannot switch scrubbing mode
        // off in the middle of this new scrub.
        handler.removeCallbacks(finishPrimaryFinalSeek)
        handler.removeCallbacks(finishSecondaryFinalSeek)
        // A pane left out of this scrub must not carry an old start into the next stop.
        if (!scrubsPrimary) primaryScrubSeekState.reset()
        if (!scrubsSecondary) secondaryScrubSeekState.reset()
        // Seeded with the start position, so a stop with no progress in between seeks back to
        // where the scrub began.
        lastPrimaryProgress = primaryStart?.positionMs ?: state.primaryPosition
        lastSecondaryProgress = secondaryStart?.positionMs ?: state.secondaryPosition
        // Remembered here so that a stop from either pane finishes every pane this scrub started.
        finalSeekIncludesPrimary = scrubsPrimary
        finalSeekIncludesSecondary = scrubsSecondary
        if (scrubsPrimary) {
            primaryPlayer?.pause()
            primaryPlayer?.setScrubbingModeEnabled(true)
        }
        if (scrubsSecondary) {
            secondaryPlayer?.pause()
            secondaryPlayer?.setScrubbingModeEnabled(true)
        }
        _uiState.value = state.copy(
            isPrimaryFinalSeeking = false,
            isSecondaryFinalSeeking = false,
            isScrubbing = true,
            isPrimaryScrubbing = scrubsPrimary,
            isSecondaryScrubbing = scrubsSecondary,
            resumePlayback = (primaryStart?.resumePlayback ?: false) || (secondaryStart?.resumePlayback ?: false),
        )
    }

    fun onScrubStop(isPrimary: Boolean) {
        val state = _uiState.value
        // Only a pane taking part in the current scrub may end it.
        if ((isPrimary && !state.isPrimaryScrubbing) || (!isPrimary && !state.isSecondaryScrubbing)) return

        val primaryFinalSeek = if (finalSeekIncludesPrimary) {
            primaryScrubSeekState.stop(lastPrimaryProgress)
        } else {
            null
        }
        val secondaryFinalSeek = if (finalSeekIncludesSecondary) {
            secondaryScrubSeekState.stop(lastSecondaryProgress)
        } else {
            null
        }

        // Nothing was started, so there is no final seek to run.
        if (primaryFinalSeek == null && secondaryFinalSeek == null) return

        handler.removeCallbacks(finishPrimaryFinalSeek)
        handler.removeCallbacks(finishSecondaryFinalSeek)

        if (primaryFinalSeek != null) primaryPlayer?.pause()
        if (secondaryFinalSeek != null) secondaryPlayer?.pause()

        // The UI takes the target position before the seek is issued, and the final-seeking flags
        // stay set until the delayed finish runs.
        _uiState.value = _uiState.value.copy(
            primaryPosition = primaryFinalSeek?.positionMs ?: _uiState.value.primaryPosition,
            secondaryPosition = secondaryFinalSeek?.positionMs ?: _uiState.value.secondaryPosition,
            isPrimaryFinalSeeking = primaryFinalSeek != null,
            isSecondaryFinalSeeking = secondaryFinalSeek != null,
            isScrubbing = false,
            isPrimaryScrubbing = false,
            isSecondaryScrubbing = false,
        )

        if (primaryFinalSeek != null) {
            primaryPlayer?.seekTo(primaryFinalSeek.positionMs)
            primaryPlayer?.setScrubbingModeEnabled(false)
            // The final-seeking state is kept for 750 ms after the seek before it is cleared.
            handler.postDelayed(finishPrimaryFinalSeek, 750)
        }
        if (secondaryFinalSeek != null) {
            secondaryPlayer?.seekTo(secondaryFinalSeek.positionMs)
            secondaryPlayer?.setScrubbingModeEnabled(false)
            handler.postDelayed(finishSecondaryFinalSeek, 750)
        }
    }

    // Orientation
    fun setOrientation(isPortrait: Boolean) {
        _uiState.value = _uiState.value.copy(isPortrait = isPortrait)
    }

    fun setPrimaryVideoAspectRatio(aspectRatio: Float) {
        _uiState.value = _uiState.value.copy(primaryVideoAspectRatio = aspectRatio)
    }

    fun setSecondaryVideoAspectRatio(aspectRatio: Float) {
        _uiState.value = _uiState.value.copy(secondaryVideoAspectRatio = aspectRatio)
    }

    fun setVideoLayoutMode(mode: VideoLayoutMode) {
        _uiState.value = _uiState.value.copy(
            layoutMode = mode,
            isOverlay = mode == VideoLayoutMode.OVERLAY,
        )
    }

    // Zoom
    fun setDrawingViewScale(scaleX: Float, scaleY: Float) {
        _uiState.value = _uiState.value.copy(
            drawingScaleX = scaleX,
            drawingScaleY = scaleY
        )
        // Immediately update the DrawingView's zoom scale
        val avgScale = (scaleX + scaleY) / 2f
        drawingView?.setZoomScale(avgScale)
    }

    fun setZoomEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(zoomEnabled = enabled)
    }

    fun onZoomScaleChanged(scale: Float) {
        setDrawingViewScale(scale, scale)
    }

    fun resetZoom() {
        setDrawingViewScale(1f, 1f)
    }

    // Drawing
    fun undoDrawing() {
        drawingView?.undo()
    }

    fun clearDrawing() {
        drawingView?.undoAll()
    }

    fun toggleEditingMode() {
        val newEditingMode = !_uiState.value.isEditingMode
        // The tools panel opens and closes with editing mode.
        _uiState.value = _uiState.value.copy(
            isEditingMode = newEditingMode,
            showDrawingToolsPanel = newEditingMode
        )
    }

    fun toggleDrawingToolsPanel() {
        val current = _uiState.value
        val newState = !current.showDrawingToolsPanel
        Log.d("CompareViewModel", "toggleDrawingToolsPanel: ${current.showDrawingToolsPanel} -> $newState")
        // Closing the panel also hides the color palette
        _uiState.value = if (!current.showDrawingToolsPanel) {
            current.copy(showDrawingToolsPanel = newState)
        } else {
            current.copy(showDrawingToolsPanel = newState, showColorPalette = false)
        }
        
        // IMMEDIATELY update DrawingView's isEditing state
        drawingView?.let { view ->
            Log.d("CompareViewModel", "Immediately updating DrawingView.isEditing to: $newState")
            // Pushed to the view directly, so drawing input matches the panel without waiting for
            // the state to be observed.
            view.setEditing(newState)
        }
    }

    fun onScreenResumed() {
        // Recents live in shared prefs and are read again on resume; the state is only replaced
        // when they differ.
        val recentTools = RecentDrawingTools.load(MyApplication.sharedPrefs)
        if (recentTools != _uiState.value.recentDrawingTools) {
            _uiState.value = _uiState.value.copy(recentDrawingTools = recentTools)
        }
    }

    fun selectDrawingTool(tool: DrawingTool) {
        val current = _uiState.value
        Log.d("CompareViewModel", "selectDrawingTool: $tool, current showDrawingToolsPanel: ${current.showDrawingToolsPanel}")

        // Saved as most recent even when the branch below only hides the palette.
        val updatedRecents = RecentDrawingTools.promoteAndSave(MyApplication.sharedPrefs, tool)

        // If same tool selected, hide the color palette only
        if (current.selectedDrawingTool == tool && current.showColorPalette) {
            Log.d("CompareViewModel", "Same tool selected, hiding color palette")
            _uiState.value = current.copy(
                showColorPalette = false,
                recentDrawingTools = updatedRecents
            )
            return
        }
        
        // Get the color for this tool (use saved color or default)
        val colorForTool = current.toolColors[tool] ?: getDefaultColorForTool(tool)

        // Selecting a tool turns editing on and opens the tools panel
        Log.d("CompareViewModel", "Selecting new tool, ensuring drawing is enabled")

        _uiState.value = current.copy(
            selectedDrawingTool = tool,
            selectedColor = colorForTool,
            showColorPalette = true,
            recentDrawingTools = updatedRecents,
            isEditingMode = true,
            showDrawingToolsPanel = true
        )

        // IMMEDIATELY update the DrawingView
        drawingView?.let { view ->
            Log.d("CompareViewModel", "Immediately updating DrawingView: tool=$tool, color=$colorForTool, isEditing=true")
            view.setTool(tool)
            view.setColor(colorForTool)
            view.setEditing(true)
        }
    }

}
