package com.velnevo.video_analysis_tool.ui.editor

import androidx.lifecycle.ViewModel
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverState
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class EditorViewModel : ViewModel() {
    private val maxRetryAttempts = 3
    private var processingRetryCount = 0
    private var processingTimeoutJob: Job? = null

    private companion object

    private suspend fun processVideoWithRetry(
        filePath: String,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        try {
            val file = File(filePath)
            
            // Verify the file exists, retrying for file system timing issues
            if (!file.exists()) {
                SentryLogcatAdapter.e("VoiceOverDebug", "processVideoWithRetry: File not found at: $filePath")
                
                // Retry for timing issues
                if (processingRetryCount < maxRetryAttempts) {
                    // The retry budget is shared with the exception path below, so missing-file
                    // and I/O retries together make at most maxRetryAttempts extra attempts. With
                    // three missing-file retries, the error is reported after about 6 seconds.
                    processingRetryCount++
                    delay(2000) // Wait 2 seconds for file system operations
                    processVideoWithRetry(filePath, currentState, voiceOverState)
                    // Returning here stops the outer call from also reporting an error after the
                    // retry has finished.
                    return
                }
                
                // Check parent directory status
                val parentDir = file.parentFile
                if (parentDir?.exists() == true) {
                    val files = parentDir.listFiles()
                    files?.forEach { 
                    }
                } else {
                    SentryLogcatAdapter.e("VoiceOverDebug", "processVideoWithRetry: Parent directory doesn't exist or is null")
                }
                
                // Fall through to error handling with more specific message
                handleProcessingError(
                    "Failed to save voice over recording - file not found after ${maxRetryAttempts} attempts",
                    currentState,
                    voiceOverState
                )
                return
            }

            // Cancel timeout job
            processingTimeoutJob?.cancel()
            // The timeout is cancelled before publishing success so it cannot later replace this
            // state with a timeout error. The counter is reset so the next recording gets a full
            // retry budget.
            processingTimeoutJob = null
            processingRetryCount = 0

            // Update state with the recorded file
            val updatedVoiceOverState = voiceOverState.copy(
                isLoading = false,
                showSavedMessage = true,
                recordingFilePath = filePath
            )

            // This builds on the state captured when processing started, so any change made to
            // _uiState during the retry delays is overwritten.
            val updatedState = currentState.copy(
                voiceOverState = updatedVoiceOverState
            )

            _uiState.value = updatedState

            // Log analytics
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VoiceOverRecordingCompleted)

        } catch (e: Exception) {
            SentryLogcatAdapter.e("VoiceOverDebug", "processVideoWithRetry: Error in retry logic", e)
            
            // Only IOException and its subclasses are retried. Any other exception, or a spent
            // budget, reports the error at once.
            if (processingRetryCount < maxRetryAttempts && isRetryableError(e)) {
                processingRetryCount++
                delay(3000) // Wait 3 seconds before retrying
                processVideoWithRetry(filePath, currentState, voiceOverState)
            } else {
                handleProcessingError(
                    "Error processing recording: ${e.message}",
                    currentState,
                    voiceOverState
                )
            }
        }
    }

    /**
     * SocketTimeoutException and UnknownHostException are IOException subclasses, so all three
     * branches give the same result.
     */
    private fun isRetryableError(e: Exception): Boolean {
        return when (e) {
            is java.io.IOException -> true
            is java.net.SocketTimeoutException -> true
            is java.net.UnknownHostException -> true
            else -> false
        }
    }

    private fun handleProcessingTimeout() {
        SentryLogcatAdapter.e("VoiceOverDebug", "handleProcessingTimeout: Processing took too long, resetting state")
        val currentState = _uiState.value
        // This reads the latest _uiState rather than a captured copy, because the timeout fires
        // independently of any processing call.
        handleProcessingError("Processing timeout - please try again", currentState, currentState.voiceOverState)
    }

    private fun handleProcessingError(
        errorMessage: String,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        SentryLogcatAdapter.e("VoiceOverDebug", "handleProcessingError: $errorMessage")
        
        // Cancel timeout job
        processingTimeoutJob?.cancel()
        // Clearing the job and counter here leaves a failed attempt with the same starting
        // conditions as a successful one.
        processingTimeoutJob = null
        processingRetryCount = 0
        
        // Update UI state with error
        _uiState.value = currentState.copy(
            voiceOverState = voiceOverState.copy(
                isLoading = false,
                errorMessage = errorMessage
            )
        )
    }

    /**
     * Finalize a successfully saved voice over and schedule navigation
     */
    private suspend fun processVideoSuccess(
        savedVideo: Video,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        // Cancel any pending timeout
        processingTimeoutJob?.cancel()
        // The timeout is cancelled before the success state is set, so a late timeout cannot turn
        // it into an error.
        processingTimeoutJob = null
        processingRetryCount = 0
        
        try {
            // Update UI state to show success
            _uiState.value = currentState.copy(
                voiceOverState = voiceOverState.copy(
                    isLoading = false,
                    videoPath = savedVideo.videoPath,
                    savedVideo = savedVideo,
                    shouldAutoNavigate = true // Trigger navigation
                )
            )
            
            // Log analytics for successful voice over
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VoiceOverRecordingCompleted)
            
            // Schedule auto-navigation
            scheduleAutoNavigation(savedVideo)
            
        } catch (e: Exception) {
            SentryLogcatAdapter.e("EditorViewModel", "Error in success processing", e)
            handleProcessingError("Error finalizing recording: ${e.message}", currentState, voiceOverState)
        }
    }

}
