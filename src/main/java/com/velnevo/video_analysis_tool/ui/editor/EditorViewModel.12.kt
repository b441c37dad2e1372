package com.velnevo.video_analysis_tool.ui.editor

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.VoiceOverManager
import com.velnevo.video_analysis_tool.utils.voiceover.LiveVoiceoverRecorder
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EditorViewModel : ViewModel() {

    private companion object {
    }

    // --- Core Properties ---
    val uiState: StateFlow<EditorUiState> = _uiState.asStateFlow()


    private val handler = Handler(Looper.getMainLooper())


    private var drawingView: DrawingView? = null



    private var exoPlayer: ExoPlayer? = null

    private lateinit var runnable: Runnable
    private var voiceOverManager: VoiceOverManager? = null
    private var liveVoiceoverRecorder: LiveVoiceoverRecorder? = null

    // Scrubbing state
    private val scrubSeekState = ScrubSeekState()
    private var lastProgress = 0L
    private val finishFinalSeek = Runnable { }

    // Coroutine jobs for timers
    private var processingTimeoutJob: Job? = null
    private var voiceOverTimerJob: Job? = null

    // --- UI Actions for Tag/Athlete Sheets ---
    fun onEditTagsClick() {
        _uiState.value = _uiState.value.copy(isEditTagsSheetVisible = true)
    }
    fun onEditTagsSheetDismiss() {
        _uiState.value = _uiState.value.copy(isEditTagsSheetVisible = false)
    }

    fun onEditAthleteClick() {
        _uiState.value = _uiState.value.copy(isEditAthleteSheetVisible = true)
    }
    fun onEditAthleteSheetDismiss() {
        _uiState.value = _uiState.value.copy(isEditAthleteSheetVisible = false)
    }
    fun onAthleteSelected(athlete: Athlete?) {
        viewModelScope.launch {
            // With no video loaded, nothing is saved and the sheet stays open.
            val currentVideo = _uiState.value.video ?: return@launch
            val updatedVideo = currentVideo.copy(
                associatedAthleteUuid = athlete?.cloudUuid?.let { mutableListOf(it) } ?: ArrayList()
            )
            MyApplication.db.videoDao().update(updatedVideo)
            // The local row is always updated first. The cloud copy is updated only for videos
            // that already have a cloudId.
            if (updatedVideo.cloudId != null) {
                MyApplication.storageRepository.updateCloudVideo(updatedVideo)
            }
            _uiState.value = _uiState.value.copy(
                video = updatedVideo,
                selectedAthlete = athlete,
                isEditAthleteSheetVisible = false
            )
        }
        // Logged as soon as the coroutine is launched, even if it returns early for lack of a
        // video.
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoAthleteEdited)
    }

    fun onTagsSelected(tags: List<Tag>) {
        viewModelScope.launch {
            val currentVideo = _uiState.value.video ?: return@launch
            val updatedVideo = currentVideo.copy(
                tags = tags.map { it.name }.toMutableList()
            )
            MyApplication.db.videoDao().update(updatedVideo)
            if (updatedVideo.cloudId != null) {
                MyApplication.storageRepository.updateCloudVideo(updatedVideo)
            }
            _uiState.value = _uiState.value.copy(video = updatedVideo, selectedTags = tags, isEditTagsSheetVisible = false)
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoTagsEdited)
    }

    fun onAddNewTagClick() {
        _uiState.value = _uiState.value.copy(isAddTagSheetVisible = true)
    }
    fun onAddTagSheetDismiss() {
        _uiState.value = _uiState.value.copy(isAddTagSheetVisible = false)
    }
    fun onTagAdded(tagName: String) {
        viewModelScope.launch {
            addTag(tagName)
        }
    }

    // --- UI Actions for Delete Dialog ---
    fun onDeleteDialogDismiss() {
        _uiState.value = _uiState.value.copy(isDeleteDialogVisible = false)
    }
    fun onDeleteConfirmed() {
        // If there is no video, the dialog stays visible and nothing is deleted.
        val video = uiState.value.video ?: return
        _uiState.value = _uiState.value.copy(isDeleteDialogVisible = false)
        // Runs on appScope rather than viewModelScope, which is cancelled when this ViewModel is
        // cleared.
        MyApplication.appScope.launch {
            deleteVideo(video)
        }
    }

    // --- Other User Action Handlers ---
    fun onSeekBarChange(position: Long) {
        if (playerIsDead()) return
        val state = _uiState.value
        // coerceIn throws when max is below min, so the duration is floored at 0 first. An unknown
        // or negative duration gives the range 0..0, and any position becomes 0.
        val clampedPosition = position.coerceIn(0, state.duration.coerceAtLeast(0))
            
        if (state.isScrubbing) {
            // Continuous scrubbing - seek the player and move the drawings along
            if (clampedPosition == lastProgress) {
                return
            }
            lastProgress = clampedPosition
            exoPlayer?.seekTo(clampedPosition)
            updateDrawingPosition(clampedPosition)
        } else {
            // One-off seek - only the state position is updated here
            lastProgress = clampedPosition
            if(state.currentPosition != clampedPosition) { // Dedupe guard for one-off seeks
                _uiState.value = state.copy(currentPosition = clampedPosition)
            }
        }
    }

    fun onColorSelected(color: Int) {
        val state = _uiState.value
        val toolToUpdate = state.selectedDrawingTool
        // Colors are kept per drawing tool. Only the currently selected tool's entry changes.
        val updatedColors = state.toolColors.toMutableMap().apply { put(toolToUpdate, color) }
        
        _uiState.value = state.copy(selectedColor = color, isColorPaletteVisible = false, toolColors = updatedColors)
        // The key is the tool's enum name plus "_color". apply() writes to disk asynchronously.
        MyApplication.sharedPrefsEditor.putInt("${toolToUpdate.name}_color", color).apply()
        drawingView?.setColor(color)
        MyApplication.logAnalyticsEvent(AnalyticsEvent.DrawingColorSelected)
    }

    fun onColorPaletteVisibilityChanged(isVisible: Boolean) {
        _uiState.value = _uiState.value.copy(isColorPaletteVisible = isVisible)
    }

    override fun onCleared() {
        super.onCleared()
        // Flush pending annotations before cleanup.
        flushAnnotations()
        try {
            // The lateinit runnable may never have been assigned. Reading it unguarded would
            // throw.
            if (::runnable.isInitialized) {
                handler.removeCallbacks(runnable)
            }
            handler.removeCallbacks(finishFinalSeek)
            scrubSeekState.reset()
            processingTimeoutJob?.cancel()
            processingTimeoutJob = null
            voiceOverTimerJob?.cancel()
            voiceOverTimerJob = null
            liveVoiceoverRecorder?.cancel()
            liveVoiceoverRecorder = null
            // A release failure is caught here, so voiceOverManager is still cleared afterwards.
            try {
                exoPlayer?.release()
            } catch (e: Exception) {
                SentryLogcatAdapter.e("EditorViewModel", "Error releasing ExoPlayer", e)
            }
            voiceOverManager = null
            Log.d("EditorViewModel", "ViewModel cleared")
        } catch (e: Exception) {
             SentryLogcatAdapter.e("EditorViewModel", "Error during cleanup", e)
        }
    }

}
