package com.velnevo.video_analysis_tool.ui.compare

import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import com.velnevo.video_analysis_tool.utils.voiceover.DualLiveVoiceoverRecorder
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CompareViewModel : ViewModel() {

    private companion object
    private var drawingView: DrawingView? = null
    private var liveVoiceoverRecorder: DualLiveVoiceoverRecorder? = null
    private var primaryPane: DualLiveVoiceoverRecorder.Pane? = null
    private var secondaryPane: DualLiveVoiceoverRecorder.Pane? = null
    private var voiceOverTimerJob: Job? = null

    fun selectDrawingColor(color: Int) {
        val selectedTool = _uiState.value.selectedDrawingTool
        // Edits a copy so the current state's map is not mutated.
        val updatedColors = _uiState.value.toolColors.toMutableMap().also {
            it[selectedTool] = color
        }
        _uiState.value = _uiState.value.copy(
            selectedColor = color,
            showColorPalette = false,
            toolColors = updatedColors
        )
        drawingView?.setColor(color)
        // Persisted per tool under "<tool name>_color".
        MyApplication.sharedPrefsEditor
            .putInt("${selectedTool.name}_color", color)
            .apply()
    }

    fun toggleColorPalette() {
        _uiState.value = _uiState.value.copy(
            showColorPalette = !_uiState.value.showColorPalette
        )
    }

    fun onDrawingStarted() {
        if (_uiState.value.showColorPalette) {
            _uiState.value = _uiState.value.copy(showColorPalette = false)
        }
    }

    fun setRecordingSources(
        isPrimary: Boolean,
        textureView: TextureView,
        zoomLayer: ZoomableLayout
    ) {
        // The flip flag is read on every call, so the recorder follows later flips rather than the
        // value at registration.
        val pane = DualLiveVoiceoverRecorder.Pane(textureView, zoomLayer) {
            if (isPrimary) _uiState.value.isPrimaryFlipped else _uiState.value.isSecondaryFlipped
        }
        if (isPrimary) primaryPane = pane else secondaryPane = pane
    }

    fun clearRecordingSources(isPrimary: Boolean) {
        // With either pane cleared, startVoiceOverRecording reports that the videos are not ready.
        if (isPrimary) primaryPane = null else secondaryPane = null
    }

    /**
     * Resolves a screen position to the zoom layer of the pane that contains it,
     * checking the secondary pane first.
     */
    fun zoomLayerAt(screenX: Float, screenY: Float): ZoomableLayout? {
        // When the panes overlap, a point inside both resolves to the secondary pane.
        return secondaryPane?.zoomableLayout?.takeIf { it.containsOnScreen(screenX, screenY) }
            ?: primaryPane?.zoomableLayout?.takeIf { it.containsOnScreen(screenX, screenY) }
    }

    private fun ZoomableLayout.containsOnScreen(screenX: Float, screenY: Float): Boolean {
        val location = IntArray(2)
        getLocationOnScreen(location)
        // Half-open bounds, e.g. left 100 and width 200 accept x from 100 up to but not including
        // 300, so an edge pixel belongs to one pane only.
        return screenX >= location[0] && screenX < location[0] + width &&
                screenY >= location[1] && screenY < location[1] + height
    }

    fun startVoiceOverRecording() {
        val drawing = drawingView
        val primary = primaryPane
        val secondary = secondaryPane
        if (drawing == null || primary == null || secondary == null) {
            reportVoiceOverError("The videos are not ready to record yet")
            return
        }

        val recorder = DualLiveVoiceoverRecorder(MyApplication.instance, !MyApplication.isPremium)
        // The top layer's opacity is read live; outside overlay mode it is always fully opaque.
        val result = recorder.start(
            drawingView = drawing,
            primary = primary,
            secondary = secondary,
            topOpacity = {
                if (_uiState.value.isOverlayMode) _uiState.value.overlayOpacity else 1f
            },
            onFailure = { message -> onVoiceOverStartupFailed(recorder, message) }
        )
        if (result is DualLiveVoiceoverRecorder.Result.Failure) {
            reportVoiceOverError(result.message)
            return
        }
        // Stored only after start() succeeds, so a failed start leaves no recorder to stop or
        // cancel.
        liveVoiceoverRecorder = recorder
        _uiState.value = _uiState.value.copy(
            isVoiceOverRecording = true,
            voiceOverState = _uiState.value.voiceOverState.copy(
                isRecording = true,
                errorMessage = null,
                recordingStartEpochMs = System.currentTimeMillis(),
                recordingElapsedText = "00:00"
            )
        )
        applyPlayerVolumes()
        startVoiceOverTimer()
    }

    private fun onVoiceOverStartupFailed(recorder: DualLiveVoiceoverRecorder, message: String) {
        // The callback may come from the recorder's own thread, so state changes are moved onto
        // viewModelScope.
        viewModelScope.launch {
            // The failure callback can arrive after this recorder was stopped or replaced; only
            // the recorder that is still active may tear down the recording state.
            if (liveVoiceoverRecorder !== recorder) return@launch
            liveVoiceoverRecorder = null
            recorder.cancel()
            voiceOverTimerJob?.cancel()
            voiceOverTimerJob = null
            _uiState.value = _uiState.value.copy(
                isVoiceOverRecording = false,
                voiceOverState = _uiState.value.voiceOverState.copy(
                    isRecording = false,
                    isStopping = false,
                    hasPendingRecording = false,
                    pendingRecordingFilePath = null,
                    recordingStartEpochMs = 0L,
                    recordingElapsedText = "00:00"
                )
            )
            applyPlayerVolumes()
            reportVoiceOverError(message)
        }
    }

    fun reportVoiceOverError(message: String) {
        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(errorMessage = message),
            errorMessage = message
        )
    }

    private fun stopVoiceOverIfRecording() {
        // Skips the "not running" error when nothing is recording.
        if (liveVoiceoverRecorder != null && _uiState.value.isVoiceOverRecording) {
            stopVoiceOverRecording()
        }
    }

    fun stopVoiceOverRecording() {
        voiceOverTimerJob?.cancel()
        voiceOverTimerJob = null
        // isStopping is raised before the recorder check and reset below if no recorder was
        // running.
        _uiState.value = _uiState.value.copy(
            isVoiceOverRecording = false,
            voiceOverState = _uiState.value.voiceOverState.copy(
                isStopping = true
            )
        )
        applyPlayerVolumes()
        val recorder = liveVoiceoverRecorder
        if (recorder == null) {
            _uiState.value = _uiState.value.copy(
                voiceOverState = _uiState.value.voiceOverState.copy(
                    isRecording = false,
                    isStopping = false,
                    recordingElapsedText = "00:00"
                )
            )
            reportVoiceOverError("Recording was not running")
            return
        }

        // Cleared before stop() so that a late startup failure from this recorder fails the
        // identity check and is ignored, and a second stop reports that nothing is running.
        liveVoiceoverRecorder = null
        recorder.stop { stopResult ->
            viewModelScope.launch {
                handleStoppedVoiceOver(stopResult)
            }
        }
    }

    fun discardVoiceOverRecording() {
        _uiState.value.voiceOverState.pendingRecordingFilePath?.let { path ->
            runCatching { File(path).delete() }
        }
        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(
                hasPendingRecording = false,
                pendingRecordingFilePath = null
            )
        )
    }
}
