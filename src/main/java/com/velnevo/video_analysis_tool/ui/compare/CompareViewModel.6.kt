package com.velnevo.video_analysis_tool.ui.compare

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import com.velnevo.video_analysis_tool.utils.VideoUtils
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CompareViewModel : ViewModel() {

    private companion object {
        const val TAG = "CompareViewModel"
    }

    fun saveVoiceOverRecording() {
        // With no pending recording there is nothing to save, and the UI state is left unchanged.
        val filePath = _uiState.value.voiceOverState.pendingRecordingFilePath ?: return

        // Optimistic UI update
        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(
                hasPendingSave = false,
                isProcessingVideo = true,
                processingMessage = null
            )
        )

        viewModelScope.launch {
            try {
                saveVoiceOverVideoToDatabase(filePath)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to save voice-over recording", e)
                _uiState.value = _uiState.value.copy(
                    voiceOverState = _uiState.value.voiceOverState.copy(
                        isProcessingVideo = false,
                        backgroundUploadMessage = "Failed to save recording: ${e.message}"
                    )
                )
            }
        }
    }

    private suspend fun saveVoiceOverVideoToDatabase(filePath: String) {
        val currentState = _uiState.value

        try {
            // Try StorageRepository with timeout
            val savedVideo = withTimeoutOrNull(15_000L) {
                voiceOverVideoResult(filePath)
            }

            if (savedVideo != null) {
                processVideoSuccess(savedVideo)
            } else {
                SentryLogcatAdapter.w(TAG, "StorageRepository timeout, falling back to local processing")
                processVideoLocally(filePath)
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "StorageRepository failed: ${e.message}, falling back to local processing")
            try {
                processVideoLocally(filePath)
            } catch (fallbackError: Exception) {
                SentryLogcatAdapter.e(TAG, "Error in saveVoiceOverVideoToDatabase", fallbackError)
                // This state is built from the voiceOverState captured before the storage attempt
                // began.
                _uiState.value = _uiState.value.copy(
                    voiceOverState = currentState.voiceOverState.copy(
                        isProcessingVideo = false,
                        backgroundUploadMessage = "Error saving recording: ${fallbackError.message}"
                    )
                )
            }
        }
    }

    private suspend fun processVideoLocally(filePath: String) {
        val context = MyApplication.instance
        val tempFile = File(filePath)
        val videoDir = File(MyApplication.getRootDir(context), "video")
        if (!videoDir.exists()) {
            videoDir.mkdirs()
        }

        val finalFile = File(videoDir, tempFile.name)
        // renameTo reports failure by returning false instead of throwing, so the result has to be
        // checked before the file is used.
        val moved = tempFile.renameTo(finalFile)

        if (!moved) {
            SentryLogcatAdapter.e(TAG, "Failed to move file from ${tempFile.absolutePath} to ${finalFile.absolutePath}")
            _uiState.value = _uiState.value.copy(
                voiceOverState = _uiState.value.voiceOverState.copy(
                    isProcessingVideo = false,
                    backgroundUploadMessage = "Failed to save voice over recording - file move failed"
                )
            )
            return
        }

        val thumbnailPath = try {
            // A failed thumbnail does not stop the save. The record is stored with an empty
            // thumbnail path.
            ThumbnailUtils().generateVideoThumbnail("video/${finalFile.name}", context)
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Failed to generate thumbnail: ${e.message}")
            ""
        }

        val videoInfo = try {
            VideoUtils().getVideoFrameRateAndResolution(finalFile.absolutePath)
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Failed to get video info: ${e.message}")
            // If the metadata can't be read, the record gets 30 fps and 1920x1080 instead of
            // failing.
            Pair(30.0, "1920x1080")
        }

        val now = Date()
        val voiceOverVideo = Video(
            modifiedAt = now,
            createdAt = now,
            dateRecorded = now,
            relativePath = "video/${finalFile.name}",
            thumbnailPath = thumbnailPath ?: "",
            videoResolution = videoInfo?.second ?: "1920x1080",
            videoFrameRate = videoInfo?.first?.toInt() ?: 30,
            athleteId = _uiState.value.primaryVideo?.athleteId,
            fileSizeMB = finalFile.length(),
            cloudId = null
        )

        // The title uses the device locale at minute precision, so two recordings made in the same
        // minute get the same title.
        val titleFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        voiceOverVideo.title = "Comparison Recording ${titleFormatter.format(now)}"

        // Tags and cloud athlete ids are inherited from the primary video. They become empty lists
        // when there is no primary video.
        voiceOverVideo.tags = _uiState.value.primaryVideo?.tags ?: ArrayList()
        voiceOverVideo.cloudAthleteIds = _uiState.value.primaryVideo?.cloudAthleteIds ?: ArrayList()
        voiceOverVideo.cloudId = null
        voiceOverVideo.videoUrl = ""

        val db = MyApplication.db
        // The returned id is narrowed to Int and set on the entity, so the secondary video in the
        // UI state carries its stored id.
        val videoId = db.videoDao().insert(voiceOverVideo).toInt()
        voiceOverVideo.id = videoId

        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(
                isProcessingVideo = false,
                secondaryVideo = voiceOverVideo,
                secondaryVideoPath = voiceOverVideo.videoPath,
                voiceOverPendingSave = true
            )
        )

        // This is logged only after a successful move and insert. A failed move returns before
        // reaching it.
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VoiceOverRecordingCompletedCompare)
    }

}
