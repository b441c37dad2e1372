package com.velnevo.video_analysis_tool.ui.editor

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverProcessingState
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverState
import com.velnevo.video_analysis_tool.utils.ExportUtils
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class EditorViewModel : ViewModel() {

    /**
     * This is invoked with the current video's id first and the selected video's id second.
     */
    private var compareNavigationCallback: ((Int, Int) -> Unit)? = null
    private var processingRetryCount = 0

    private companion object

    private suspend fun saveVoiceOverVideo(
        filePath: String,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        // The outer catch handles errors that escape the inner handlers, such as a failure of
        // processVideoLocally in either fallback path. Those errors are reported through
        // handleProcessingError.
        try {
            // Use StorageRepository for saving
            try {
                // A null result means either the 15-second limit passed or the repository itself
                // gave back null. Both cases take the same local fallback.
                val savedVideo = withTimeoutOrNull(15_000L) {
                    MyApplication.storageRepository.saveVoiceOverVideo(filePath)
                }
                
                // This branch sits inside the inner try. An exception from processVideoSuccess is
                // caught below and also leads to local processing.
                if (savedVideo != null) {
                    processVideoSuccess(savedVideo, currentState, voiceOverState)
                } else {
                    // StorageRepository timed out - fall back to local processing
                    SentryLogcatAdapter.w("VoiceOverDebug", "saveVoiceOverVideo: StorageRepository timeout, falling back to local processing")
                    processVideoLocally(filePath, currentState, voiceOverState)
                }
            } catch (e: Exception) {
                // StorageRepository failed - fall back to local processing
                SentryLogcatAdapter.w("VoiceOverDebug", "saveVoiceOverVideo: StorageRepository failed (${e.javaClass.simpleName}: ${e.message}), falling back to local processing")
                processVideoLocally(filePath, currentState, voiceOverState)
            }
        } catch (e: Exception) {
            // Unexpected error, including a failure of the local fallback
            SentryLogcatAdapter.e("EditorViewModel", "Error in saveVoiceOverVideo", e)
            handleProcessingError("Error saving recording: ${e.message}", currentState, voiceOverState)
        }
    }

    /**
     * This clears canRetry, so onVoiceOverRetry does nothing after a dismiss until a new error
     * sets it again.
     */
    fun onVoiceOverErrorDismiss() {
        val currentState = _uiState.value
        _uiState.value = currentState.copy(
            voiceOverState = currentState.voiceOverState.copy(
                processingState = VoiceOverProcessingState.IDLE,
                errorMessage = "",
                processingDetails = null, // Clear enhanced error information
                canRetry = false,
                retryCount = 0,
            )
        )
    }

    fun onVoiceOverRetry() {
        val currentState = _uiState.value
        // When canRetry is false the call is a no-op.
        if (currentState.voiceOverState.canRetry) {
            // The state goes back to IDLE with no error before startVoiceOverRecording runs, so
            // the new attempt does not start in the error state.
            _uiState.value = currentState.copy(
                voiceOverState = currentState.voiceOverState.copy(
                    processingState = VoiceOverProcessingState.IDLE,
                    errorMessage = "",
                    processingDetails = null,
                    canRetry = false,
                )
            )
            // Reset retry count for fresh attempt
            processingRetryCount = 0
            // Restart recording
            startVoiceOverRecording()
        }
    }

    /**
     * Handles the Compare button click from the video viewer.
     * Initiates compare flow for current video.
     */
    fun onCompareClick() {
        val currentVideo = _uiState.value.video
        // With no loaded video, the sheet stays hidden and no analytics event is sent.
        if (currentVideo != null) {
            _uiState.value = _uiState.value.copy(showVideoSelectionSheet = true)
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoCompareButtonPressed)
        }
    }

    /**
     * Hides the video selection sheet for compare.
     */
    fun hideVideoSelectionSheet() {
        _uiState.value = _uiState.value.copy(showVideoSelectionSheet = false)
    }

    /**
     * Handles video selection for compare operation.
     * Triggers navigation to CompareVideoScreen.
     */
    fun onVideoSelectedForCompare(secondaryVideo: Video) {
        val currentVideo = _uiState.value.video
        // If no callback is set, the sheet still closes but no navigation happens.
        if (currentVideo != null) {
            _uiState.value = _uiState.value.copy(showVideoSelectionSheet = false)
            compareNavigationCallback?.invoke(currentVideo.id, secondaryVideo.id)
        }
    }

    /**
     * Handles the Athlete button click from the video viewer.
     */
    fun onAthleteClick() {
        _uiState.value = _uiState.value.copy(showAthleteBottomSheet = true)
    }

    /**
     * Handles the Share button click from the video viewer.
     */
    fun onShareClick(context: Context) {
        // This opens the same sheet as onShareWithOthersClick; only the analytics event differs.
        val video = _uiState.value.video
        if (video != null) {
            _uiState.value = _uiState.value.copy(showShareSheet = true)
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoSharedFromBottomBar)
        } else {
            // Handle case where no video is available to share
            _uiState.value = _uiState.value.copy(toastMessage = "No video available to share")
        }
    }

    /**
     * Handles the Delete button click from the video viewer.
     */
    fun onDeleteClick() {
        _uiState.value = _uiState.value.copy(showDeleteConfirmationDialog = true)
    }

    /**
     * Handles the Export button click from the video viewer.
     */
    fun onExportClick(context: Context) {
        val video = _uiState.value.video
        // An empty videoPath is treated the same as having no video.
        if (video != null && video.videoPath.isNotEmpty()) {
            // videoPath is resolved against the app root directory for the existence check.
            // exportVideo receives the unresolved path.
            val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
            if (videoFile.exists()) {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportStarted)
                ExportUtils.exportVideo(context, video.videoPath)
                // Success is logged once exportVideo returns; if it throws, this event is skipped.
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportSucceeded)
            } else {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportFailed)
                _uiState.value = _uiState.value.copy(toastMessage = "Video file not found")
            }
        } else {
            // Handle case where no video is available to export
            _uiState.value = _uiState.value.copy(toastMessage = "No video available to export")
        }
    }

    /**
     * Handles the Share With Others button click from the video viewer.
     */
    fun onShareWithOthersClick(context: Context) {
        val video = _uiState.value.video
        if (video != null) {
            _uiState.value = _uiState.value.copy(showShareSheet = true)
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoShared)
        } else {
            // Handle case where no video is available to share
            _uiState.value = _uiState.value.copy(toastMessage = "No video available to share")
        }
    }

    /**
     * Hides the share sheet.
     */
    fun hideShareSheet() {
        _uiState.value = _uiState.value.copy(showShareSheet = false)
    }

    /**
     * Shares videos via the system sharing dialog.
     */
    fun shareVideosViaSystem(context: Context, videos: List<Video>) {
        // These are the stored paths, passed through as they are, with no existence check.
        val videoPaths = videos.map { it.videoPath }
        ExportUtils.shareVideo(context, videoPaths)
    }

    /**
     * Downloads videos to the device's public gallery.
     */
    fun downloadVideosToGallery(context: Context, videos: List<Video>) {
        // Each video is exported independently; this does no file check and logs no analytics
        // event.
        videos.forEach { video ->
            ExportUtils.exportVideo(context, video.videoPath)
        }
    }

    /**
     * Sends videos to athletes.
     */
    fun sendVideoToAthletes(context: Context, videos: List<Video>, athletes: List<Athlete>) {
        viewModelScope.launch {
        }
    }

    /**
     * Initiates edit mode for the video title.
     */
    fun onEditTitleClick() {
        _uiState.value = _uiState.value.copy(showEditTitleSheet = true)
    }

    /**
     * Dismisses the edit title sheet.
     */
    fun onEditTitleSheetDismiss() {
        _uiState.value = _uiState.value.copy(showEditTitleSheet = false)
    }

    /**
     * Updates the video title.
     */
    fun onTitleChanged(newTitle: String) {
        // This updates only the in-memory state. Nothing is persisted until saveVideoTitle runs.
        val currentVideo = _uiState.value.video
        if (currentVideo != null) {
            _uiState.value = _uiState.value.copy(
                video = currentVideo.copy(title = newTitle)
            )
        }
    }

    /**
     * Saves the video title to the database.
     */
    fun saveVideoTitle() {
        viewModelScope.launch {
            // The video is read when the coroutine runs, so it carries the latest edited title.
            val currentVideo = _uiState.value.video ?: return@launch

            // Update the video in the database with the new title
            MyApplication.db.videoDao().update(currentVideo)

            // Also update in cloud if it's a cloud video
            if (currentVideo.cloudId != null) {
                MyApplication.storageRepository.updateCloudVideo(currentVideo)
            }

            // The sheet closes only after both updates finish. If either throws, it stays open.
            onEditTitleSheetDismiss()
        }
        // This runs as soon as the coroutine is launched, before the save finishes, and even when
        // there is no video.
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoTitleEdited)
    }

}
