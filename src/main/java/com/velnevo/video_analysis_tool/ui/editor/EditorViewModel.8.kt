package com.velnevo.video_analysis_tool.ui.editor

import android.content.Intent
import android.util.Log
import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.pose.PoseObservation
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverProcessingState
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverState
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.VoiceOverManager
import com.velnevo.video_analysis_tool.utils.VoiceOverRecordingResult
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import com.velnevo.video_analysis_tool.utils.voiceover.LiveVoiceoverRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Excerpt: this file shows part 7 of the EditorViewModel class. It holds the
// voice-over recording controls: starting and stopping a recording, the
// permission callbacks, and handing a finished recording on for processing.
// Members used here but declared in other parts:
//   val _uiState: MutableStateFlow<EditorUiState>
//   suspend fun processVideoWithRetry(filePath: String, currentState: EditorUiState, voiceOverState: VoiceOverState): Unit
//   fun handleProcessingTimeout()
//   fun handleProcessingError(errorMessage: String, currentState: EditorUiState, voiceOverState: VoiceOverState)
class EditorViewModel : ViewModel() {
    // Dependencies
    private var voiceOverManager: VoiceOverManager? = null
    private var liveVoiceoverRecorder: LiveVoiceoverRecorder? = null
    private var exoPlayer: ExoPlayer? = null
    private var playerTextureView: TextureView? = null
    private var zoomableLayout: ZoomableLayout? = null
    private var drawingView: DrawingView? = null
    private var poseSource: (() -> PoseObservation?)? = null
    
    // Processing state tracking
    private var processingTimeoutJob: Job? = null
    private var voiceOverTimerJob: Job? = null
    /**
     * Time allowed for processing a finished recording; if the timeout job is not cancelled within
     * this many milliseconds, handleProcessingTimeout runs.
     */
    private val processingTimeoutMs: Long
    private companion object

    private fun startVoiceOverRecording() {
            val currentState = _uiState.value
            val currentVoiceOverState = currentState.voiceOverState

            // Check if we have the necessary dependencies
            val textureView = playerTextureView
            val zLayout = zoomableLayout
            val dView = drawingView

            if (textureView == null || zLayout == null || dView == null) {
                // Only errorMessage changes; recording flags and processing state stay as they
                // were.
                _uiState.value = currentState.copy(
                    voiceOverState = currentVoiceOverState.copy(
                        errorMessage = "The video is not ready to record yet"
                    )
                )
                return
            }

            // Mute the player, but remember the volume to restore it on stop.
            val originalVolume = exoPlayer?.volume ?: 1.0f
            // Muting happens only after the view check, so the early return above leaves the
            // player volume untouched.
            exoPlayer?.volume = 0f

            // Free-tier recordings carry a watermark.
            val recorder = LiveVoiceoverRecorder(
                context = MyApplication.getInstance(),
                includeWatermark = !MyApplication.isPremium()
            )
            // The recorder is kept in liveVoiceoverRecorder only on Success; a failed recorder is
            // dropped and nothing refers to it again.
            when (val start = recorder.start(
                textureView = textureView,
                drawingView = dView,
                contentView = zLayout,
                currentPose = poseSource
            )) {
                is LiveVoiceoverRecorder.Result.Failure -> {
                    // Restore volume and surface the start error.
                    exoPlayer?.volume = originalVolume
                    // The state is rebuilt from the snapshot taken before the start attempt, so
                    // only the error is added.
                    _uiState.value = currentState.copy(
                        voiceOverState = currentVoiceOverState.copy(
                            errorMessage = start.message
                        )
                    )
                }
                is LiveVoiceoverRecorder.Result.Success -> {
                    // A non-null liveVoiceoverRecorder makes stopVoiceOverRecording take the live
                    // path instead of VoiceOverManager.
                    liveVoiceoverRecorder = recorder
                    // Start the timer for UI updates
                    val startTime = System.currentTimeMillis()
                    _uiState.value = currentState.copy(
                        isVoiceOverRecording = true,
                        voiceOverState = currentVoiceOverState.copy(
                            isRecording = true,
                            processingState = VoiceOverProcessingState.RECORDING,
                            processingMessage = "Recording…",
                            originalVolume = originalVolume,
                            recordingStartTime = startTime,
                            recordingDuration = "00:00"
                        )
                    )
                    startVoiceOverTimer(startTime)
                    // The start event is logged only when the recorder actually started.
                    MyApplication.logAnalyticsEvent(com.velnevo.video_analysis_tool.services.AnalyticsEvent.VoiceOverRecordingStarted)
                }
            }
    }
    
    private fun startVoiceOverTimer(startTime: Long) {
        voiceOverTimerJob = viewModelScope.launch {
            runVoiceOverTimer(startTime)
        }
    }
    
    
    /**
     * Order matters: stop the timer, restore the volume, show STOPPING, then request the result
     * from the active recorder.
     */
    private fun stopVoiceOverRecording() {
        val currentState = _uiState.value
        val currentVoiceOverState = currentState.voiceOverState
        
        // Cancel the timer immediately
        voiceOverTimerJob?.cancel()
        voiceOverTimerJob = null
        
        // Restore the volume that was muted in startVoiceOverRecording.
        exoPlayer?.volume = currentVoiceOverState.originalVolume
        
        // Update UI state immediately to show processing indicator
        _uiState.value = currentState.copy(
            isVoiceOverRecording = false,
            voiceOverState = currentVoiceOverState.copy(
                isRecording = false,
                hasRecorded = true,
                processingState = VoiceOverProcessingState.STOPPING,
                processingMessage = "Stopping recording...",
                recordingStartTime = 0L,
                recordingDuration = "00:00"
            )
        )
        
        // Check if we're using the live recorder or the legacy path.
        val liveRecorder = liveVoiceoverRecorder
        // Clearing the field before stop() means a repeated stop goes to the legacy branch instead
        // of stopping the same recorder twice.
        if (liveRecorder != null) {
            liveVoiceoverRecorder = null
            liveRecorder.stop { result ->
                val mappedResult = when (result) {
                    is LiveVoiceoverRecorder.Result.Success ->
                        VoiceOverRecordingResult.Success(result.filePath)
                    is LiveVoiceoverRecorder.Result.Failure ->
                        VoiceOverRecordingResult.Failure(result.message)
                }
                // Hand the result on to the shared completion path.
                viewModelScope.launch {
                    onVoiceOverRecordingComplete(mappedResult)
                }
            }
        } else {
            // Legacy path - use VoiceOverManager
            voiceOverManager?.stopRecording { result ->
                onVoiceOverRecordingComplete(result)
            }
        }

        // This is logged as soon as stop is requested, on both paths, before the recording result
        // is known.
        MyApplication.logAnalyticsEvent(com.velnevo.video_analysis_tool.services.AnalyticsEvent.VoiceOverRecordingStopped)
    }
    
    // Voice Over Permission Handling
    fun onVoiceOverPermissionGranted() {
        val currentState = _uiState.value
        val currentVoiceOverState = currentState.voiceOverState
        
        _uiState.value = currentState.copy(
            voiceOverState = currentVoiceOverState.copy(
                hasPermission = true,
                errorMessage = null
            )
        )
    }
    
    fun onVoiceOverPermissionDenied() {
        val currentState = _uiState.value
        val currentVoiceOverState = currentState.voiceOverState
        
        _uiState.value = currentState.copy(
            voiceOverState = currentVoiceOverState.copy(
                hasPermission = false,
                errorMessage = "Audio recording permission is required for voice over"
            )
        )
    }
    
    fun updateVoiceOverPermissionStatus(hasPermission: Boolean) {
        val currentState = _uiState.value
        val currentVoiceOverState = currentState.voiceOverState
        
        _uiState.value = currentState.copy(
            voiceOverState = currentVoiceOverState.copy(
                hasPermission = hasPermission,
                errorMessage = if (!hasPermission) currentVoiceOverState.errorMessage else null
            )
        )
    }
    
    fun onVoiceOverActivityResult(resultCode: Int, data: Intent?) {
        voiceOverManager?.onPermissionResult(resultCode, data)
    }
    
    private fun onVoiceOverRecordingComplete(result: VoiceOverRecordingResult) {
        val currentState = _uiState.value
        val currentVoiceOverState = currentState.voiceOverState
        
        // Cancel any existing timeout job
        processingTimeoutJob?.cancel()
        processingTimeoutJob = null
        
        when (result) {
            is VoiceOverRecordingResult.Success -> {
                // Start timeout monitoring
                processingTimeoutJob = viewModelScope.launch {
                    delay(processingTimeoutMs)
                    Log.e("VoiceOverDebug", "onVoiceOverRecordingComplete: Processing timeout after ${processingTimeoutMs}ms")
                    handleProcessingTimeout()
                }
                
                viewModelScope.launch {
                    try {
                        // UI updates: Processing and Muxing
                        processVideoWithRetry(result.filePath, currentState, currentVoiceOverState)
                    } catch (e: Exception) {
                        Log.e("VoiceOverDebug", "onVoiceOverRecordingComplete: Unexpected error in processing", e)
                        handleProcessingError("Unexpected error: ${e.message}", currentState, currentVoiceOverState)
                    }
                }
            }
            is VoiceOverRecordingResult.Failure -> {
                // A recorder failure goes straight to the error handler and starts no timeout.
                Log.e("VoiceOverDebug", "onVoiceOverRecordingComplete: recorder failed — ${result.message}")
                handleProcessingError(result.message, currentState, currentVoiceOverState)
            }
        }
    }
    
}
