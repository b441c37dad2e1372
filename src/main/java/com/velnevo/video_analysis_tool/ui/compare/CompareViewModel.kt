package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.editor.ScrubSeekState
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.voiceover.DualLiveVoiceoverRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State for playing two videos side by side: each video has its own player, position, scrub-seek
 * state and voiceover pane, under the names primary and secondary.
 */
class CompareViewModel : ViewModel() {

    private companion object {
        const val POSITION_UPDATE_INTERVAL_MS = 50L // 20fps for smooth updates
        const val SYNC_DRIFT_THRESHOLD_MS = 50L // Max allowed difference
        /**
         * When audio is ducked, volume drops to 20% of normal.
         */
        const val DUCK_VOLUME_MULTIPLIER = 0.2f
        /**
         * If a final scrub seek has not finished after 750 ms, the runnables above force it to
         * complete.
         */
        const val FINAL_SEEK_TIMEOUT_MS = 750L
    }
    
    private val _uiState = MutableStateFlow(CompareUiState())
    val uiState: StateFlow<CompareUiState> = _uiState.asStateFlow()

    /**
     * Kotlin runs initializers and init blocks in the order they are written, so properties
     * declared below this block, such as _downloadProgress and handler, are not yet assigned when
     * relabelOnDayChange runs.
     */
    init {
        relabelOnDayChange()
    }

    private val _downloadProgress = MutableStateFlow<Map<Int, CompareDownloadState>>(emptyMap())
    val downloadProgress: StateFlow<Map<Int, CompareDownloadState>> = _downloadProgress.asStateFlow()

    private var primaryPlayer: ExoPlayer? = null
    private var secondaryPlayer: ExoPlayer? = null

    private var primaryTimelineJob: Job? = null
    private var secondaryTimelineJob: Job? = null

    private val primaryScrubSeekState = ScrubSeekState()
    private val secondaryScrubSeekState = ScrubSeekState()
    /**
     * These are kept as single instances because Handler.removeCallbacks matches a Runnable by
     * reference.
     */
    private val finishPrimaryFinalSeek = Runnable { forceCompleteScrubSeek(isPrimary = true) }
    private val finishSecondaryFinalSeek = Runnable { forceCompleteScrubSeek(isPrimary = false) }


    private var differenceBetweenVideos = 0L

    private var lastPrimaryProgress: Long = 0

    private var lastSecondaryProgress: Long = 0

    // Audio focus management
    private var audioFocusManager: CompareAudioFocusManager? = null
    private var audioFocusVolumeMultiplier: Float = 1f
    private var resumePrimaryAfterAudioFocusGain = false
    private var resumeSecondaryAfterAudioFocusGain = false
    private var finalSeekIncludesPrimary = false
    private var finalSeekIncludesSecondary = false

    // Drawing overlay shapes
    private var stageShapes: List<AnnotationShapeV2> = emptyList()

    // DrawingView for the current stage
    private var drawingView: DrawingView? = null

    // Live voiceover recorder and its two panes
    private var liveVoiceoverRecorder: DualLiveVoiceoverRecorder? = null
    private var primaryPane: DualLiveVoiceoverRecorder.Pane? = null
    private var secondaryPane: DualLiveVoiceoverRecorder.Pane? = null

    private val handler = Handler(Looper.getMainLooper())

    private var positionUpdateRunnable: Runnable? = null

    private var voiceOverTimerJob: Job? = null

    // Whether a retry after a playback error was already made for each side
    private var primaryPlaybackErrorRetried = false
    private var secondaryPlaybackErrorRetried = false

    fun initializeVideos(primaryVideoId: Int, secondaryVideoId: Int, context: Context) {
        ensureAudioFocusManager(context)

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            val (primaryVideo, secondaryVideo) = withContext(Dispatchers.IO) {
                loadVideoPair(primaryVideoId, secondaryVideoId)
            }

            // This returns before durations are loaded or indexing starts. isLoading is still
            // cleared so the error can be shown.
            if (primaryVideo == null || secondaryVideo == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = when {
                        primaryVideo == null && secondaryVideo == null -> "Both videos not found in database"
                        primaryVideo == null -> "Primary video not found in database"
                        else -> "Secondary video not found in database"
                    }
                )
                return@launch
            }

            val (primaryDuration, secondaryDuration) = withContext(Dispatchers.IO) {
                loadVideoDurations(context, primaryVideo, secondaryVideo)
            }

            // A frame rate of zero or less falls back to 30, so a stored 0 becomes 30f.
            _uiState.value = _uiState.value.copy(
                primaryVideo = primaryVideo,
                secondaryVideo = secondaryVideo,
                primaryVideoPath = primaryVideo.videoPath,
                secondaryVideoPath = secondaryVideo.videoPath,
                primaryDuration = primaryDuration,
                secondaryDuration = secondaryDuration,
                primaryFrameRate = primaryVideo.frameRate.takeIf { it > 0 }?.toFloat() ?: 30f,
                secondaryFrameRate = secondaryVideo.frameRate.takeIf { it > 0 }?.toFloat() ?: 30f,
                isPrimaryReady = false,
                isSecondaryReady = false
            )

            // Frame indexing starts before the files are checked to exist, and a missing file does
            // not cancel it.
            initializeToolColors()

            // Kick off background frame indexing for both videos
            indexFrames(primaryVideo, true, context)
            indexFrames(secondaryVideo, false, context)

            // Verify both video files exist.
            val (primaryExists, secondaryExists) = withContext(Dispatchers.IO) {
                verifyVideoFiles(primaryVideo, context, secondaryVideo)
            }

            // isLoading is cleared on both branches, so the loading state ends whether or not the
            // files are found.
            if (primaryExists && secondaryExists) {
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = null)
            } else {
                val errorMsg = when {
                    !primaryExists && !secondaryExists -> "Both video files not found"
                    !primaryExists -> "Primary video file not found: ${primaryVideo.title}"
                    else -> "Secondary video file not found: ${secondaryVideo.title}"
                }
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = errorMsg
                )
            }
        }
    }

    fun initializePrimaryVideo(video: Video, context: Context) {
        Log.d("CompareViewModel", "Initializing primary video: ${video.title}")
        ensureAudioFocusManager(context)
        initializeToolColors()

        val currentPrimary = _uiState.value.primaryVideo
        // The position resets only when a different video id is chosen. Picking the same video
        // again keeps its position, and having no current video counts as a change.
        if (currentPrimary == null || currentPrimary.id != video.id) {
            _uiState.value = _uiState.value.copy(primaryPosition = 0L)
        }

        // This sets isLoading to true but leaves the ready flags and the duration as they were.
        _uiState.value = _uiState.value.copy(
            primaryVideo = video,
            primaryVideoPath = video.videoPath,
            primaryFrameRate = video.frameRate.takeIf { it > 0 }?.toFloat() ?: 30f,
            isLoading = true
        )

        indexFrames(video, true, context)

        updateVideoAvailability(video, context)
    }

    fun setPrimaryVideo(video: Video, context: Context) {
        Log.d("CompareViewModel", "Setting primary video: ${video.title}")
        ensureAudioFocusManager(context)

        val current = _uiState.value.primaryVideo
        if (current == null || current.id != video.id) {
            _uiState.value = _uiState.value.copy(primaryPosition = 0L)
        }

        // This reads the duration on the caller's thread, unlike initializeVideos, which reads it
        // on Dispatchers.IO.
        val duration = getVideoDuration(context, video)

        // Both ready flags are cleared, even though only the primary changes, so neither side
        // counts as ready until it reports again.
        _uiState.value = _uiState.value.copy(
            primaryVideo = video,
            primaryVideoPath = video.videoPath,
            primaryFrameRate = video.frameRate.takeIf { it > 0 }?.toFloat() ?: 30f,
            primaryDuration = duration,
            isPrimaryReady = false,
            isSecondaryReady = false
        )

        indexFrames(video, true, context)

        updateVideoAvailability(video, context)
    }

    fun setSecondaryVideo(video: Video, context: Context) {
        Log.d("CompareViewModel", "Setting secondary video: ${video.title}")
        ensureAudioFocusManager(context)

        val current = _uiState.value.secondaryVideo
        if (current == null || current.id != video.id) {
            _uiState.value = _uiState.value.copy(secondaryPosition = 0L)
        }

        val duration = getVideoDuration(context, video)

        // Both ready flags are cleared for the same reason as in setPrimaryVideo.
        _uiState.value = _uiState.value.copy(
            secondaryVideo = video,
            secondaryVideoPath = video.videoPath,
            secondaryFrameRate = video.frameRate.takeIf { it > 0 }?.toFloat() ?: 30f,
            secondaryDuration = duration,
            isPrimaryReady = false,
            isSecondaryReady = false
        )

        indexFrames(video, false, context)

        updateVideoAvailability(video, context)
    }

}
