/*
 * Holds the record screen's state in one StateFlow that the screen observes and that each public
 * method replaces with a modified copy. The starting camera, quality and frame rate are parsed
 * from shared-preference labels at construction, and the newest non-deleted video is loaded
 * afterwards. When recording stops, the file is stored through the storage repository. Its
 * callback publishes the stored Video as videoToOpen, which the screen consumes and then reports
 * through onEditorOpened.
 */
package com.velnevo.video_analysis_tool.ui.record

import android.content.Context
import androidx.camera.video.Quality
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private fun String.frameRateFromDisplayName(): Int {
    // Frame rate is drawn from the "60 fps" part of the label. Fall back to 30
    // on unknown formats rather than throwing.
    val match = Regex("""(\d+)\s*fps""").find(this)
    // For example, "HD - 30fps" gives 30 and "4K - 60 fps" gives 60; a label with no digits before
    // "fps" gives 30.
    return match?.groupValues?.get(1)?.toIntOrNull() ?: 30
}

/** Maps a display name to the matching CameraX [Quality]. */
private fun String.qualityFromDisplayName(): Quality =
    when {
        // Only the prefix counts, so the default "HD - 30fps" matches neither branch and maps to
        // FHD, while an SD label maps to HD.
        startsWith("4K") -> Quality.UHD
        startsWith("SD") -> Quality.HD
        else -> Quality.FHD
    }

/** What the record screen shows; the camera, quality and rate start from the settings. */
data class RecordUiState(
    val isFrontCamera: Boolean = false,
    val quality: Quality = Quality.FHD,
    val frameRate: Int = CameraRecordingCapabilities.FALLBACK_FRAME_RATE,
    val isHighSpeed: Boolean = false,
    val isRecording: Boolean = false,
    val zoomRatio: Float = 1f,
    val isSaving: Boolean = false,
    val lastRecording: Video? = null,
    /** A stored recording the editor should open; cleared once it has. */
    val videoToOpen: Video? = null,
    val errorMessage: String? = null,
)

class RecordViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(stateFromSettings())
    val uiState: StateFlow<RecordUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Picks the newest video by its created value; with no stored videos the result is
            // null and lastRecording stays empty.
            val last = MyApplication.db.videoDao().getAllNotDeleted().maxByOrNull { it.created }
            _uiState.value = _uiState.value.copy(lastRecording = last)
        }
    }

    fun toggleRecording() {
        // Starting or stopping clears any shown error, so a stale message does not outlive the
        // attempt.
        _uiState.value = _uiState.value.copy(isRecording = !_uiState.value.isRecording, errorMessage = null)
    }

    fun flipCamera() {
        // A new camera starts unzoomed.
        _uiState.value = _uiState.value.copy(isFrontCamera = !_uiState.value.isFrontCamera, zoomRatio = 1f)
    }

    fun onZoomRatioChange(ratio: Float) {
        _uiState.value = _uiState.value.copy(zoomRatio = ratio)
    }

    fun onError(message: String) {
        // Also ends recording and saving, so the screen does not stay in either mode after a
        // failure.
        _uiState.value = _uiState.value.copy(isRecording = false, isSaving = false, errorMessage = message)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /** A finished recording at [absolutePath] is stored with its metadata, then opened in the editor. */
    fun onRecordingStopped(absolutePath: String, context: Context) {
        // isSaving stays true until the callback below delivers the stored Video or the catch
        // block routes through onError.
        _uiState.value = _uiState.value.copy(isRecording = false, isSaving = true)
        viewModelScope.launch {
            try {
                MyApplication.storageRepository.addVideoToDatabaseWithMetadata(
                    absolutePath,
                    context.applicationContext,
                    MyApplication.appScope,
                    null,
                    emptyList()
                ) { video ->
                    AnalyticsService.markVideoCreated(video.id.toString(), "record")
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        lastRecording = video,
                        videoToOpen = video
                    )
                }
            } catch (e: Exception) {
                // onError resets both isRecording and isSaving and publishes the message with the
                // exception text appended.
                onError("Could not save the recording: ${e.message}")
            }
        }
    }

    fun onEditorOpened() {
        // Clearing this one-shot field keeps the editor from being opened again on a later
        // emission of the same state.
        _uiState.value = _uiState.value.copy(videoToOpen = null)
    }

    private fun stateFromSettings(): RecordUiState {
        // Read once, when the view model is built; settings changed later apply only to a new view
        // model.
        val camera = MyApplication.sharedPrefs.getString("default_camera", "Back") ?: "Back"
        val resolution = MyApplication.sharedPrefs.getString("default_resolution", "HD - 30fps") ?: "HD - 30fps"
        // A label such as "120fps" yields 120, which exceeds NORMAL_MAX_FRAME_RATE and marks the
        // state as high-speed.
        val frameRate = resolution.frameRateFromDisplayName()
        return RecordUiState(
            isFrontCamera = CameraRecordingCapabilities.lensFacing(camera) ==
                androidx.camera.core.CameraSelector.LENS_FACING_FRONT,
            quality = resolution.qualityFromDisplayName(),
            frameRate = frameRate,
            // The settings list rates above 60 only as high-speed entries.
            isHighSpeed = frameRate > NORMAL_MAX_FRAME_RATE
        )
    }

    private companion object {
        const val NORMAL_MAX_FRAME_RATE = 60
    }
}
