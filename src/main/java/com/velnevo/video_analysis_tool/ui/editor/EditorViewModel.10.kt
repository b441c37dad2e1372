package com.velnevo.video_analysis_tool.ui.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverProcessingState
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverState
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import com.velnevo.video_analysis_tool.utils.VideoUtils
import com.velnevo.video_analysis_tool.utils.VoiceOverManager
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EditorViewModel : ViewModel() {

    companion object

    // Voice-over manager
    private var voiceOverManager: VoiceOverManager? = null
    
    
    // Callback for navigating to a video comparison
    private var compareNavigationCallback: ((Int, Int) -> Unit)? = null
    
    // Navigation callback for completion
    private var navigationCallback: ((Video) -> Unit)? = null
    
    
    private suspend fun processVideoLocally(
        filePath: String,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        val app = MyApplication.instance
        val sourceFile = File(filePath)

        // Ensure video directory exists
        val videoDir = File(MyApplication.getRootDir(app), "video")
        if (!videoDir.exists()) videoDir.mkdirs()

        // Move temp file to persistent location
        val destinationFile = File(videoDir, sourceFile.name)
        // renameTo reports failure by returning false instead of throwing, so the result must be
        // checked. On success the file exists only at the destination path.
        val moveSuccess = sourceFile.renameTo(destinationFile)
        if (!moveSuccess) {
            SentryLogcatAdapter.e("VoiceOverDebug", "processVideoLocally: Failed to move file from ${sourceFile.absolutePath} to ${destinationFile.absolutePath}")
            _uiState.value = currentState.copy(
                voiceOverState = voiceOverState.copy(
                    isProcessing = false,
                    error = "Failed to save voice over recording - file move failed"
                )
            )
            // No database row is written on this path, and the recording stays at its original
            // location.
            return
        }

        // Generate thumbnail (optional - continue if it fails)
        val thumbnailPath = try {
            // The thumbnail is generated from the same app-relative "video/<name>" path stored in
            // videoPath, not the absolute path. A null result or an exception both leave
            // thumbnailPath as an empty string.
            ThumbnailUtils().generateVideoThumbnail("video/${destinationFile.name}", app) ?: ""
        } catch (e: Exception) {
            SentryLogcatAdapter.w("VoiceOverDebug", "processVideoLocally: Failed to generate thumbnail: ${e.message}")
            ""
        }

        // Get video frame rate and resolution (optional - continue if it fails)
        val videoInfo = try {
            VideoUtils().getVideoFrameRateAndResolution(destinationFile.absolutePath)
        } catch (e: Exception) {
            SentryLogcatAdapter.w("VoiceOverDebug", "processVideoLocally: Failed to get video info: ${e.message}")
            // Fallback when reading the file throws: 30 fps and 1920x1080. These are the same
            // defaults used below when the result is null.
            Pair(30.0, "1920x1080")  // Use default values
        }

        // Create Video entity
        val recordedTime = Date()
        // The athlete, tags and cloud athlete ids come from the video currently open in the
        // editor, so the new recording is filed with it. They stay null or empty when no video is
        // loaded.
        val video = Video(
            videoPath = "video/${destinationFile.name}",
            thumbnailPath = thumbnailPath,
            recordedTime = recordedTime,
            resolution = videoInfo?.second ?: "1920x1080",
            frameRate = videoInfo?.first?.toInt() ?: 30,
            athleteId = _uiState.value.video?.athleteId,
            createdAt = recordedTime,
            updatedAt = recordedTime,
            fileSize = destinationFile.length()
        ).apply {
            title = "Recording ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(recordedTime)}"
            tags = _uiState.value.video?.tags ?: mutableListOf()
            cloudAthleteIds = _uiState.value.video?.cloudAthleteIds ?: mutableListOf()
            cloudId = null
            videoUrl = ""
        }

        // Save to database
        val videoId = MyApplication.db.videoDao().insert(video)
        // insert returns the new row id as a Long. It is narrowed to Int so the entity and later
        // id comparisons match the stored row.
        video.id = videoId.toInt()

        // Update UI state to show success dialog
        _uiState.value = currentState.copy(
            voiceOverState = voiceOverState.copy(
                isProcessing = false,
                recordedVideoPath = video.videoPath,
                recordedVideo = video,
                showSuccessDialog = true
            )
        )
        
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VoiceOverRecordingCompletedLocal)
    }
    
    fun setNavigationCallback(callback: (Video) -> Unit) {
        navigationCallback = callback
    }
    
    fun setCompareNavigationCallback(callback: (Int, Int) -> Unit) {
        compareNavigationCallback = callback
    }
    
    // Auto-navigate after showing success toast
    private fun scheduleAutoNavigation(recordedVideo: Video) {
        viewModelScope.launch {
            delay(3500) // Show toast for 3.5 seconds
            // Only navigate if the toast is still up for this recording after the delay. A manual
            // dismiss clears recordedVideo, and a newer recording changes its id, so either one
            // cancels the jump.
            val currentState = _uiState.value
            
            // Only navigate if still showing the toast for the same video
            if (currentState.voiceOverState.showSuccessToast && 
                currentState.voiceOverState.recordedVideo?.id == recordedVideo.id) {
                
                // Dismiss toast and navigate
                onVoiceOverSuccessToastDismiss()
                // recordedVideo is the captured argument, so it remains available after the
                // dismiss above has cleared it from state.
                navigationCallback?.invoke(recordedVideo)
            }
        }
    }
    
    fun onVoiceOverSuccessToastDismiss() {
        val currentState = _uiState.value
        val voiceOverState = currentState.voiceOverState.copy(
            showSuccessToast = false,
            processingState = VoiceOverProcessingState.IDLE,
            processingMessage = "",
            recordedVideoPath = null,
            recordedVideo = null,
            isCountingDown = false,
            countdownValue = 0
        )
        _uiState.value = currentState.copy(voiceOverState = voiceOverState)
    }

    /**
     * Clearing recordedVideo here also stops any pending auto-navigation for this recording.
     */
    fun onVoiceOverSuccessDialogDismiss() {
        // Success dialog dismissed manually
        val currentState = _uiState.value
        val voiceOverState = currentState.voiceOverState.copy(
            showSuccessDialog = false,
            processingState = VoiceOverProcessingState.IDLE,
            processingMessage = "",
            recordedVideoPath = null,
            recordedVideo = null,
            isCountingDown = false,
            countdownValue = 0
        )
        _uiState.value = currentState.copy(voiceOverState = voiceOverState)
        
    }
    
    fun onVoiceOverSaveConfirm() {
        val currentState = _uiState.value
        val voiceOverState = currentState.voiceOverState
        val pendingPath = voiceOverState.pendingRecordingFilePath
        
        if (pendingPath != null) {
            // pendingRecordingFilePath is cleared before saving starts, so a repeated confirm
            // finds null and does nothing.
            val newState = currentState.copy(
                voiceOverState = voiceOverState.copy(
                    isProcessing = true,
                    processingState = VoiceOverProcessingState.SAVING,
                    processingMessage = "Saving recording...",
                    showSaveConfirmation = false,
                    pendingRecordingFilePath = null
                )
            )
            _uiState.value = newState
            
            // Process the video (saves locally)
            viewModelScope.launch {
                try {
                    // Later updates are built from this snapshot, so they replace the UI state as
                    // it stood at this point.
                    saveVoiceOverVideo(pendingPath, newState, newState.voiceOverState)
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("EditorViewModel", "Error saving voice-over video", e)
                    handleProcessingError("Error saving recording: ${e.message}", newState, newState.voiceOverState)
                }
            }
        }
    }
    
    fun onVoiceOverSaveDiscard() {
        val currentState = _uiState.value
        val voiceOverState = currentState.voiceOverState
        
        // Delete the temporary recording file
        val pendingPath = voiceOverState.pendingRecordingFilePath
        // A failed delete is only logged. The state below is reset either way, so the user is
        // never stuck on the dialog.
        if (pendingPath != null) {
            try {
                val tempFile = File(pendingPath)
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w("EditorViewModel", "Failed to delete temporary recording file", e)
            }
        }
        
        // Reset VoiceOverManager before updating UI state
        voiceOverManager?.reset()
        
        // Reset state
        _uiState.value = currentState.copy(
            voiceOverState = voiceOverState.copy(
                showSaveConfirmation = false,
                pendingRecordingFilePath = null,
                isProcessing = false,
                processingState = VoiceOverProcessingState.IDLE,
                processingMessage = "",
                isCountingDown = false,
                countdownValue = 0
            )
        )
        
        // Track analytics
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VoiceOverRecordingDiscarded)
    }
    
    fun onVoiceOverSaveConfirmationDismiss() {
        // User dismissed dialog without choosing - treat as discard
        onVoiceOverSaveDiscard()
    }
    
}
