package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.shared.drawing.RecentDrawingTools
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.VideoUtils
import com.velnevo.video_analysis_tool.utils.voiceover.DualLiveVoiceoverRecorder
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CompareViewModel : ViewModel() {

    // Video players
    private var primaryPlayer: ExoPlayer? = null
    private var secondaryPlayer: ExoPlayer? = null
    
    // Download progress tracking - maps video ID to download state
    private val _downloadProgress = MutableStateFlow<Map<Int, CompareDownloadState>>(emptyMap())

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var finishPrimaryFinalSeek: Runnable
    private lateinit var finishSecondaryFinalSeek: Runnable

    private var audioFocusManager: CompareAudioFocusManager? = null
    private var liveVoiceoverRecorder: DualLiveVoiceoverRecorder? = null
    private var voiceOverTimerJob: Job? = null
    private var primaryPane: DualLiveVoiceoverRecorder.Pane? = null
    private var secondaryPane: DualLiveVoiceoverRecorder.Pane? = null
    private var resumePrimaryAfterAudioFocusGain = false
    private var resumeSecondaryAfterAudioFocusGain = false

    // Track last progress position manually
    private var lastPrimaryProgress = 0L
    private var lastSecondaryProgress = 0L

    /**
     * Returns the duration in milliseconds, or 0 when the file can't be read or the duration is
     * absent or not a number.
     */
    private fun getVideoDuration(context: Context, video: Video): Long {
        return try {
            val retriever = android.media.MediaMetadataRetriever()
            val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
            retriever.setDataSource(videoFile.absolutePath)
            val duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
            retriever.release()
            duration?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            SentryLogcatAdapter.e("CompareViewModel", "Failed to get video duration", e)
            0L
        }
    }

    /**
     * Clears both the screen error and the voice-over error together.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(
            error = null,
            voiceOverState = _uiState.value.voiceOverState.copy(error = null)
        )
    }
    
    /**
     * Called when configuration change starts.
     * Saves the current playback positions and playing states and pauses players.
     */
    fun onConfigurationChangeStarted() {
        // Save current playback positions
        val currentState = _uiState.value
        // The saved values come from the UI state rather than the players, and are taken before
        // the pause below, so the playing flags record the state from before the change.
        _uiState.value = currentState.copy(
            isConfigurationChanging = true,
            savedPlaybackPositions = Pair(currentState.primaryPosition, currentState.secondaryPosition),
            savedPlaybackStates = Pair(currentState.isPrimaryPlaying, currentState.isSecondaryPlaying)
        )
        // Pause both players
        primaryPlayer?.pause()
        secondaryPlayer?.pause()
    }
    
    /**
     * Called when configuration change completes.
     * Restores playback position and state.
     */
    fun onConfigurationChangeCompleted() {
        val currentState = _uiState.value
        val savedPositions = currentState.savedPlaybackPositions
        val savedStates = currentState.savedPlaybackStates
        
        // The saved pair is read before this copy sets it to null, so the restore below still sees
        // the pre-change values.
        _uiState.value = currentState.copy(
            isConfigurationChanging = false,
            savedPlaybackPositions = null,
            savedPlaybackStates = null
        )
        
        // Restore positions if saved
        savedPositions?.let { (primaryPos, secondaryPos) ->
            primaryPlayer?.seekTo(primaryPos)
            // Seek before resuming playback so both panes start from the saved frame; with no
            // saved positions, playback resumes wherever the players are.
            secondaryPlayer?.seekTo(secondaryPos)
            // Reset the manual progress markers to the restored positions so tracking resumes from
            // there rather than from the old values.
            lastPrimaryProgress = primaryPos
            lastSecondaryProgress = secondaryPos
            _uiState.value = _uiState.value.copy(
                primaryPosition = primaryPos,
                secondaryPosition = secondaryPos
            )
        }
        
        // Restore playback state
        savedStates?.let { (primaryPlaying, secondaryPlaying) ->
            playWithAudioFocus(playPrimary = primaryPlaying, playSecondary = secondaryPlaying)
        }
    }

    private fun initializeToolColors() {
        val tools = listOf(
            DrawingTool.STRAIGHT_LINE,
            DrawingTool.FREE_LINE,
            DrawingTool.SQUARE,
            DrawingTool.CIRCLE,
            DrawingTool.ANGLE,
            DrawingTool.TIMER,
            DrawingTool.STRAIGHT_ARROW,
            DrawingTool.FREE_DRAW_ARROW
        )
        val loadedColors = mutableMapOf<DrawingTool, Int>()
        tools.forEach { tool ->
            val defaultColor = getDefaultColorForTool(tool)
            // Stored under "<TOOL_NAME>_color", for example "ANGLE_color"; a saved value overrides
            // the default.
            val savedColor = MyApplication.sharedPrefs.getInt("${tool.name}_color", defaultColor)
            loadedColors[tool] = savedColor
        }
        // Falls back to white when the selected tool has no entry in the map.
        val currentColor = loadedColors[_uiState.value.selectedDrawingTool] ?: Color.WHITE
        _uiState.value = _uiState.value.copy(
            toolColors = loadedColors,
            currentColor = currentColor,
            recentDrawingTools = RecentDrawingTools.load(MyApplication.sharedPrefs)
        )
    }
    
    private fun getDefaultColorForTool(tool: DrawingTool): Int {
        // A when expression over the enum with no else must cover every entry, so a new
        // DrawingTool needs a default here before it compiles.
        return when (tool) {
            DrawingTool.STRAIGHT_LINE -> Color.parseColor("#208BE2")
            DrawingTool.FREE_LINE -> Color.parseColor("#FEEA3A")
            DrawingTool.SQUARE -> Color.parseColor("#2196F3")
            DrawingTool.CIRCLE -> Color.parseColor("#4CAF50")
            DrawingTool.ANGLE -> Color.parseColor("#F44336")
            DrawingTool.TIMER -> Color.WHITE
            DrawingTool.STRAIGHT_ARROW -> Color.parseColor("#2196F3")
            DrawingTool.FREE_DRAW_ARROW -> Color.parseColor("#FFEB3B")
        }
    }

    fun downloadSingleVideo(context: Context, video: Video) {
        viewModelScope.launch {
            // If the video isn't downloaded AND it isn't already downloading, start a download
            val isCurrentlyDownloading = _downloadProgress.value[video.id]?.isDownloading ?: false
            val isAlreadyDownloaded = VideoUtils.videoFileExists(context, video)
            if (!isAlreadyDownloaded && !isCurrentlyDownloading) {
                // Mark this video as downloading with 0% progress
                _downloadProgress.value = _downloadProgress.value + (video.id to CompareDownloadState(isDownloading = true, progress = 0f))

                val storageRepo = MyApplication.storageRepository
                storageRepo.downloadVideo(video, context) { progress ->
                    // Always update progress
                    _downloadProgress.value = _downloadProgress.value + (video.id to CompareDownloadState(isDownloading = true, progress = progress))
                    // Progress is on a 0–100 scale; completion runs in a new coroutine on
                    // viewModelScope, which will not start once the ViewModel is cleared.
                    if (progress >= 100f) {
                        viewModelScope.launch {
                            onDownloadComplete(video)
                        }
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        stopPositionTracking()
        // Both runnables must be assigned before the ViewModel is cleared, because reading an
        // unassigned lateinit property throws.
        handler.removeCallbacks(finishPrimaryFinalSeek)
        handler.removeCallbacks(finishSecondaryFinalSeek)
        voiceOverTimerJob?.cancel()
        liveVoiceoverRecorder?.cancel()
        liveVoiceoverRecorder = null
        primaryPane = null
        secondaryPane = null
        resumePrimaryAfterAudioFocusGain = false
        resumeSecondaryAfterAudioFocusGain = false
        // Timers, callbacks and recording are stopped first, so nothing touches the players after
        // their references are dropped below.
        primaryPlayer?.pause()
        secondaryPlayer?.pause()
        audioFocusManager?.abandonFocus()
        audioFocusManager = null
        primaryPlayer = null
        secondaryPlayer = null
    }

    fun redoDrawing() {}

    private companion object
}
