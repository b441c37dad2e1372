/*
 * Runs a screen that plays two videos side by side or overlaid, with scrubbing, audio focus, a
 * drawing overlay, a live voice-over recorder and on-demand downloads. All screen state lives in
 * one CompareUiState flow that each method reads, copies and replaces. The UI creates the two
 * ExoPlayers and hands them in through setComparePlayer, which also starts a 50 ms main-thread
 * loop that mirrors player positions into state and keeps an attached pair in step. A scrub must
 * run onScrubStart, then any number of onSeekBarChange calls, then onScrubStop. The final seek
 * then finishes through onCompareSeekPositionDiscontinuity or a 750 ms timeout, and playback
 * resumes under audio focus.
 */
package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.editor.ScrubSeekState
import com.velnevo.video_analysis_tool.ui.shared.drawing.RecentDrawingTools
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverProcessingState
import com.velnevo.video_analysis_tool.utils.DamagedRecording
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import com.velnevo.video_analysis_tool.utils.VideoSortOption
import com.velnevo.video_analysis_tool.utils.VideoSorting
import com.velnevo.video_analysis_tool.utils.VideoUtils
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import com.velnevo.video_analysis_tool.utils.dayChanges
import com.velnevo.video_analysis_tool.utils.voiceover.DualLiveVoiceoverRecorder
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Players are not built here: the UI supplies them through setComparePlayer and withdraws them
 * through clearComparePlayer, so every player call is null-guarded and can be a no-op while a pane
 * is not attached.
 */
class CompareViewModel : ViewModel() {
    private companion object {
        const val POSITION_UPDATE_INTERVAL_MS = 50L // 20fps for smooth updates
        const val SYNC_DRIFT_THRESHOLD_MS = 50L // Max allowed difference
        const val DUCK_VOLUME_MULTIPLIER = 0.2f
        const val FINAL_SEEK_TIMEOUT_MS = 750L

        const val TAG = "CompareViewModel"
    }

    /**
     * State is replaced whole through copy. A method that writes twice must reread .value between
     * the writes, or the second copy is taken from a stale snapshot and undoes the first.
     */
    internal val _uiState = MutableStateFlow(CompareUiState())
    val uiState: StateFlow<CompareUiState> = _uiState.asStateFlow()

    // Download progress tracking - maps video ID to download state
    internal val _downloadProgress = MutableStateFlow<Map<Int, CompareDownloadState>>(emptyMap())

    val downloadProgress: StateFlow<Map<Int, CompareDownloadState>> = _downloadProgress.asStateFlow()

    // Video players
    private var primaryPlayer: ExoPlayer? = null

    private var secondaryPlayer: ExoPlayer? = null

    /**
     * There is one job per side, so a newer indexFrames call for that side cancels the earlier
     * timeline load instead of racing it.
     */
    private var primaryTimelineJob: kotlinx.coroutines.Job? = null
    private var secondaryTimelineJob: kotlinx.coroutines.Job? = null

    /**
     * Each side keeps its own scrub bookkeeping: whether to resume after the scrub and the pending
     * final-seek target that completeFinalSeek or forceCompleteFinalSeek resolve.
     */
    private val primaryScrubSeekState = ScrubSeekState()
    private val secondaryScrubSeekState = ScrubSeekState()
    /**
     * These are kept as fields because Handler.removeCallbacks only matches the same Runnable
     * instance that postDelayed received.
     */
    private val finishPrimaryFinalSeek = Runnable { forceCompleteScrubSeek(isPrimary = true) }
    private val finishSecondaryFinalSeek = Runnable { forceCompleteScrubSeek(isPrimary = false) }

    /**
     * This holds the primary position minus the secondary position at the moment of attaching. For
     * example, primary 5000 and secondary 3000 give 2000, and the secondary is then kept at
     * primary minus 2000, wrapped into its duration.
     */
    private var differenceBetweenVideos: Long = 0L

    /**
     * This is the last position sent to each player. It is used to skip repeated scrub reports, as
     * the start point of REEL motion, and as the target handed to ScrubSeekState.stop in
     * onScrubStop.
     */
    private var lastPrimaryProgress: Long = 0L
    private var lastSecondaryProgress: Long = 0L

    // Audio focus management
    private var audioFocusManager: CompareAudioFocusManager? = null
    /**
     * The value is 1 normally and 0.2 while another app ducks this one. applyPlayerVolumes
     * multiplies it in for every unmuted pane.
     */
    private var audioFocusVolumeMultiplier: Float = 1f
    /**
     * These flags are set on a transient focus loss for a side whose player had playWhenReady set.
     * They are consumed on AUDIOFOCUS_GAIN and cleared whenever playback is started or stopped on
     * purpose.
     */
    private var resumePrimaryAfterAudioFocusGain = false
    private var resumeSecondaryAfterAudioFocusGain = false
    /**
     * These mark which sides the current scrub drives. completeScrubSeek waits until every
     * included side has finished its final seek before it resumes playback.
     */
    private var finalSeekIncludesPrimary = false
    private var finalSeekIncludesSecondary = false

    // Drawing overlay shapes
    private var stageShapes: List<AnnotationShapeV2> = emptyList()

    // DrawingView for the current stage
    private var drawingView: DrawingView? = null

    // Live voiceover recorder and its two panes
    private var liveVoiceoverRecorder: DualLiveVoiceoverRecorder? = null
    /**
     * Panes are registered by the UI through setRecordingSources. startVoiceOverRecording refuses
     * to start unless both are present.
     */
    private var primaryPane: DualLiveVoiceoverRecorder.Pane? = null
    private var secondaryPane: DualLiveVoiceoverRecorder.Pane? = null

    /**
     * The main looper runs the position loop and the final-seek timeouts, so they never overlap
     * with each other or with viewModelScope work on the main dispatcher.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * This is null while tracking is stopped. startPositionTracking uses that null to avoid
     * posting a second loop.
     */
    private var positionUpdateRunnable: Runnable? = null

    /**
     * The job refreshes the recording duration text and ends by itself once isVoiceOverRecording
     * turns false.
     */
    private var voiceOverTimerJob: Job? = null

    // Whether a retry after a playback error was already made for each side
    private var primaryPlaybackErrorRetried = false
    /**
     * setComparePlayer resets both flags, so every newly attached player gets one prepare() retry
     * before its pane is marked as failed.
     */
    private var secondaryPlaybackErrorRetried = false

    /**
     * Loads both videos by id on IO and publishes them with durations and frame rates. It then
     * starts frame indexing and finally checks that both files exist on disk. isLoading stays true
     * until that last check, or until a database miss ends the load early with an error and leaves
     * the earlier videos in state.
     */
    fun initializeVideos(primaryVideoId: Int, secondaryVideoId: Int, context: Context) {
        ensureAudioFocusManager(context)

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            // Either side of the pair may come back null. The branch below names which side is
            // missing when a single one is.
            val (primaryVideo, secondaryVideo) = withContext(Dispatchers.IO) {
                loadVideoPair(primaryVideoId, secondaryVideoId)
            }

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
                loadVideoDurations(this@CompareViewModel, context, primaryVideo, secondaryVideo)
            }

            // A stored frame rate of zero or less falls back to 30 fps. Both readiness flags start
            // false for the new pair.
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

            // This loads per-tool colors from shared preferences before the drawing tools panel
            // can show them.
            initializeToolColors()

            // Kick off background frame indexing for both videos
            indexFrames(primaryVideo, true, context)
            // Indexing runs in the background per side, so the UI can render the panes before the
            // frame timelines arrive.
            indexFrames(secondaryVideo, false, context)

            // Verify both video files exist.
            val (primaryExists, secondaryExists) = withContext(Dispatchers.IO) {
                checkVideoFilesExist(primaryVideo, context, secondaryVideo)
            }

            // A missing file does not clear the loaded videos. Only the error message tells which
            // file is absent.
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

    /**
     * Unlike setPrimaryVideo, this neither reads the duration nor clears the readiness flags, and
     * it raises isLoading.
     */
    fun initializePrimaryVideo(video: Video, context: Context) {
        Log.d("CompareViewModel", "Initializing primary video: ${video.title}")
        ensureAudioFocusManager(context)
        initializeToolColors()

        val currentPrimary = _uiState.value.primaryVideo
        // The position resets only when the id changes. Re-selecting the same video keeps its
        // playhead.
        if (currentPrimary == null || currentPrimary.id != video.id) {
            _uiState.value = _uiState.value.copy(primaryPosition = 0L)
        }

        _uiState.value = _uiState.value.copy(
            primaryVideo = video,
            primaryVideoPath = video.videoPath,
            primaryFrameRate = video.frameRate.takeIf { it > 0 }?.toFloat() ?: 30f,
            isLoading = true
        )

        indexFrames(video, true, context)

        updateVideoAvailability(video, context)
    }

    /**
     * Replaces the primary video and reads its duration synchronously from the file on the calling
     * thread. Both readiness flags are cleared because the pair changed.
     */
    fun setPrimaryVideo(video: Video, context: Context) {
        Log.d("CompareViewModel", "Setting primary video: ${video.title}")
        ensureAudioFocusManager(context)

        val current = _uiState.value.primaryVideo
        if (current == null || current.id != video.id) {
            _uiState.value = _uiState.value.copy(primaryPosition = 0L)
        }

        // The result is 0 when the file is missing or unreadable, so the duration stays 0 until a
        // player reports one through onComparePlaybackStateChanged.
        val duration = getVideoDuration(context, video)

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

    /**
     * This mirrors setPrimaryVideo for the secondary side, including the synchronous duration read
     * and the reset of both readiness flags.
     */
    fun setSecondaryVideo(video: Video, context: Context) {
        Log.d("CompareViewModel", "Setting secondary video: ${video.title}")
        ensureAudioFocusManager(context)

        val current = _uiState.value.secondaryVideo
        if (current == null || current.id != video.id) {
            _uiState.value = _uiState.value.copy(secondaryPosition = 0L)
        }

        val duration = getVideoDuration(context, video)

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

    /**
     * Cancels any earlier load for the side and clears its timeline at once, so seeks never use a
     * timeline from the previous video. It then loads the new timeline on IO.
     */
    private fun indexFrames(video: Video, isPrimary: Boolean, context: Context) {
        if (isPrimary) primaryTimelineJob?.cancel() else secondaryTimelineJob?.cancel()
        
        // Clear current timeline in UI
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(primaryFrameTimeline = null)
        } else {
            _uiState.value.copy(secondaryFrameTimeline = null)
        }
        
        // With no path there is nothing to index, and the timeline stays null. Frame lookups then
        // receive a null timeline.
        if (video.videoPath.isEmpty()) return
        
        // Use the application context for the background work
        @Suppress("NAME_SHADOWING")
        val context = context.applicationContext
        
        val job = viewModelScope.launch {
            val timeline = withContext(Dispatchers.IO) {
                loadFrameTimeline(context, video)
            }
            
            if (timeline != null) {
                // Only apply the timeline if the selected video is still the same
                val currentId = if (isPrimary) _uiState.value.primaryVideo?.id else _uiState.value.secondaryVideo?.id
                // The user may have swapped the video while indexing ran. A timeline for an id
                // that is no longer selected is dropped.
                if (currentId == video.id) {
                    _uiState.value = if (isPrimary) {
                        _uiState.value.copy(primaryFrameTimeline = timeline)
                    } else {
                        _uiState.value.copy(secondaryFrameTimeline = timeline)
                    }
                }
            }
        }
        if (isPrimary) primaryTimelineJob = job else secondaryTimelineJob = job
    }

    /**
     * The availability check runs in viewModelScope, so it is cancelled together with the view
     * model.
     */
    private fun updateVideoAvailability(video: Video, context: Context) {
        viewModelScope.launch {
            checkAvailability(video, context, this@CompareViewModel)
        }
    }

    fun enterChangeVideoMode() {
        android.util.Log.d("CompareViewModel", "Entering change video mode")
        _uiState.value = _uiState.value.copy(
                isChangeVideoMode = true
        )
    }

    /**
     * The flip flags are also read lazily by the voice-over panes built in setRecordingSources, so
     * a flip during recording is picked up.
     */
    fun toggleFlip(isPrimary: Boolean) {
        _uiState.value =
                if (isPrimary) {
                    _uiState.value.copy(
                            isPrimaryFlipped = !_uiState.value.isPrimaryFlipped
                    )
                } else {
                    _uiState.value.copy(
                            isSecondaryFlipped = !_uiState.value.isSecondaryFlipped
                    )
                }
    }

    fun exitChangeVideoMode() {
        android.util.Log.d("CompareViewModel", "Exiting change video mode")
        _uiState.value = _uiState.value.copy(
                isChangeVideoMode = false
        )
    }

    /**
     * Opens the picker without touching isReplacingPrimaryVideo, so the previous target side stays
     * in effect.
     */
    fun showVideoSelection() {
        android.util.Log.d("CompareViewModel", "showVideoSelection called")
        _uiState.value = _uiState.value.copy(
                showVideoSelectionSheet = true,
                isLoadingVideos = true,
                isChangeVideoMode = false,
        )
        loadAvailableVideos()
    }

    fun showVideoSelectionForPrimary() {
        android.util.Log.d("CompareViewModel", "showVideoSelectionForPrimary called")
        _uiState.value = _uiState.value.copy(
                showVideoSelectionSheet = true,
                isLoadingVideos = true,
                isChangeVideoMode = false,
                isReplacingPrimaryVideo = true,
        )
        loadAvailableVideos()
    }

    /**
     * Sets isReplacingPrimaryVideo to false, so the picked video replaces the secondary side.
     */
    fun showVideoSelectionForSecondary() {
        android.util.Log.d("CompareViewModel", "showVideoSelectionForSecondary called")
        _uiState.value = _uiState.value.copy(
                showVideoSelectionSheet = true,
                isLoadingVideos = true,
                isChangeVideoMode = false,
                isReplacingPrimaryVideo = false,
        )
        loadAvailableVideos()
    }

    fun hideVideoSelection() {
        _uiState.value = _uiState.value.copy(
                showVideoSelectionSheet = false,
        )
    }

    /**
     * Loads available videos for comparison selection.
     * Fetches all videos from the database and groups them by date.
     */
    private fun loadAvailableVideos() {
        android.util.Log.d("CompareViewModel", "loadAvailableVideos started")

        // Runs on the main dispatcher and moves only the database read to IO. Any exception ends
        // loading and shows its message.
        viewModelScope.launch {
            try {
                // Start loading
                _uiState.value = _uiState.value.copy(
                        isLoadingVideos = true
                )

                // The full list becomes both the available and the filtered list.
                // groupVideosByDate groups it by the current sortOption.
                val videos = withContext(Dispatchers.IO) { loadVideosNewestFirst() }

                android.util.Log.d(
                        "CompareViewModel",
                        "Fetched ${videos.size} videos from database"
                )

                // Group videos by date
                val groupedVideos = groupVideosByDate(videos)

                // Update state with available videos
                _uiState.value = _uiState.value.copy(
                        isLoadingVideos = false,
                        errorMessage = null,
                        availableVideos = videos,
                        filteredVideos = videos,
                        groupedAvailableVideos = groupedVideos,
                        groupedFilteredVideos = groupedVideos
                )
                android.util.Log.d(
                        "CompareViewModel",
                        "Successfully loaded ${videos.size} available videos"
                )
            } catch (exception: Exception) {
                SentryLogcatAdapter.e("CompareViewModel", "Error loading videos", exception)
                _uiState.value = _uiState.value.copy(
                        isLoadingVideos = false,
                        errorMessage = "Failed to load videos: ${exception.message}"
                )
            }
        }
    }

    /**
     * Filters available videos based on search query.
     * Searches title and tags.
     */
    fun searchVideos(query: String) {
        // Filtering always starts from availableVideos, so both narrowing and widening a query
        // work. A blank query restores the whole list. Title and tags match case-insensitively:
        // for example, "run" matches the title "Sprint run" or the tag "Running".
        _uiState.value = _uiState.value.copy(searchQuery = query)

        val filteredVideos = if (query.isBlank()) {
            _uiState.value.availableVideos
        } else {
            _uiState.value.availableVideos.filter { video ->
                video.title.contains(query, ignoreCase = true) ||
                        video.tags.any { tag -> tag.contains(query, ignoreCase = true) }
            }
        }

        // Group filtered videos by date
        val groupedVideos = groupVideosByDate(filteredVideos)

        // Update filtered lists
        _uiState.value = _uiState.value.copy(
                filteredVideos = filteredVideos,
                groupedFilteredVideos = groupedVideos
        )
    }

    /** Groups videos according to the current sort option */
    internal fun groupVideosByDate(videos: List<Video>): Map<String, List<Video>> {
        // Despite the name, the grouping key comes from VideoSorting.applySortOption for whichever
        // sort option is current.
        return VideoSorting.applySortOption(_uiState.value.sortOption, videos)
    }

    /**
     * Regroups both the full and the filtered lists, so a sort change keeps the active search
     * results.
     */
    fun setSortOption(option: VideoSortOption) {
        _uiState.value = _uiState.value.copy(
            sortOption = option,
            groupedAvailableVideos = VideoSorting.applySortOption(option, _uiState.value.availableVideos),
            groupedFilteredVideos = VideoSorting.applySortOption(option, _uiState.value.filteredVideos)
        )
    }

    /**
     * Subscribes for the lifetime of the view model. Each real day change re-applies the unchanged
     * sort option, so both grouped lists are recomputed for the new day.
     */
    private fun relabelOnDayChange() {
        viewModelScope.launch {
            dayChanges()
                // the first emission is the current day, not a change
                .drop(1)
                .collect {
                    // refresh the video lists for the new day
                    setSortOption(_uiState.value.sortOption)
                }
        }
    }

    /**
     * When attached, play and pause act on both players, so the pair starts and stops together.
     */
    fun togglePrimaryPlayback() {
        if (_uiState.value.isPrimaryPlaying == false) {
            playWithAudioFocus(playPrimary = true, playSecondary = _uiState.value.isAttached)
        } else {
            primaryPlayer?.pause()
            if (_uiState.value.isAttached) secondaryPlayer?.pause()
        }
    }

    /**
     * Does nothing until a secondary video is chosen. When attached, it starts or stops both
     * players like togglePrimaryPlayback.
     */
    fun toggleSecondaryPlayback() {
        if (_uiState.value.secondaryVideo != null) {
            if (_uiState.value.isSecondaryPlaying == false) {
                playWithAudioFocus(playPrimary = _uiState.value.isAttached, playSecondary = true)

            } else {
                secondaryPlayer?.pause()
                if (_uiState.value.isAttached) primaryPlayer?.pause()
            }
        }
    }

    /**
     * Attaching freezes the current offset between the panes into differenceBetweenVideos, and
     * every later attached seek and drift check reuses it. Detaching resets the offset to 0.
     */
    fun toggleAttachment() {
        val currentState= _uiState.value
        val newAttachmentState = !_uiState.value.isAttached
        Log.d("CompareViewModel", "ATTACHMENT TOGGLE: from ${_uiState.value.isAttached} to $newAttachmentState")

        // Calculate the current offset when attaching

        if (newAttachmentState) {
            // Store the difference between videos when locking them together
            differenceBetweenVideos = currentState.primaryPosition - currentState.secondaryPosition
            Log.d("CompareViewModel", "Videos attached with difference: ${differenceBetweenVideos}ms (primary=${currentState.primaryPosition}, secondary=${currentState.secondaryPosition})")
            _uiState.value = _uiState.value.copy(
                isAttached = newAttachmentState,
                differenceBetweenVideos = differenceBetweenVideos
            )

            // Restart both players together if either was playing
            if (currentState.isPrimaryPlaying || currentState.isSecondaryPlaying) {
                // If either pane was playing, both start, so the pair leaves the attach toggle
                // playing together.
                playWithAudioFocus(true, true)
            }
        } else {
            // Clear the offset when detaching
            differenceBetweenVideos = 0L
            _uiState.value = _uiState.value.copy(isAttached =newAttachmentState, differenceBetweenVideos = 0L)
            Log.d("CompareViewModel", "Videos detached")
        }

    }

    /**
     * This toggles only between SIDE_BY_SIDE and OVERLAY. Any mode other than SIDE_BY_SIDE goes to
     * SIDE_BY_SIDE, and isOverlayMode is kept in step.
     */
    fun toggleOverlayMode() {
        val newMode = if (_uiState.value.videoLayoutMode == VideoLayoutMode.SIDE_BY_SIDE)
            VideoLayoutMode.OVERLAY else VideoLayoutMode.SIDE_BY_SIDE
        _uiState.value = _uiState.value.copy(isOverlayMode = (newMode == VideoLayoutMode.OVERLAY),  videoLayoutMode = newMode)
    }

    /**
     * The value is clamped: for example, 1.3 becomes 1 and -0.2 becomes 0.
     */
    fun setOverlayOpacity(opacity: Float) {
        _uiState.value = _uiState.value.copy(overlayOpacity = opacity.coerceIn(0f, 1f))
    }

    /**
     * Only stores the speed in state; the players are not touched here. When attached, the
     * secondary speed is mirrored, and the early return skips a needless write when it already
     * matches.
     */
    fun setPrimaryPlaybackSpeed(speed: Float) {
        _uiState.value = _uiState.value.copy(primaryPlaybackSpeed = speed)
        if (_uiState.value.isAttached) {
            if(_uiState.value.secondaryPlaybackSpeed==speed) return
            _uiState.value = _uiState.value.copy(secondaryPlaybackSpeed = speed)
        }
    }

    /**
     * Mirror of setPrimaryPlaybackSpeed: when attached, the primary speed follows.
     */
    fun setSecondaryPlaybackSpeed(speed: Float) {
        _uiState.value = _uiState.value.copy(secondaryPlaybackSpeed = speed)
        if (_uiState.value.isAttached) {
            if(_uiState.value.primaryPlaybackSpeed==speed) return
            _uiState.value = _uiState.value.copy(primaryPlaybackSpeed = speed)
        }
    }

    /** Mutes or unmutes one pane; the panes start muted. */
    fun toggleMute(isPrimary: Boolean) {
        val state = _uiState.value
        _uiState.value = if (isPrimary) state.copy(isPrimaryMuted = !state.isPrimaryMuted)
        else state.copy(isSecondaryMuted = !state.isSecondaryMuted)
        // Pushes the new mute flags to the players at once. An active voice-over recording still
        // keeps both at 0.
        applyPlayerVolumes()
    }

    /** Re-applies the player volumes after the compare mute state changed. */
    fun onCompareMuteStateChanged() {
        applyPlayerVolumes()
    }

    /**
     * Scrub handler for either pane. The [CompareScrubInput] decides how an attached
     * secondary video follows the primary one.
     */
    fun onSeekBarChange(position: Long, isPrimary: Boolean, input: CompareScrubInput) {
        // Handles one scrub report for a pane. A primary report seeks the primary and, when
        // attached, moves the secondary by ABSOLUTE offset or REEL motion. A secondary report acts
        // only while unattached. Seeks snap to frames through CompareScrubPositionMapper.frameFor
        // with the side's timeline.
        val currentState = _uiState.value
        if (paneIsDead(isPrimary)) return                                      // a broken deck has no timeline to seek
        // An attached scrub moves both panes, so it is refused when the partner pane has failed.
        if (currentState.isAttached && paneIsDead(!isPrimary)) return
        if (isPrimary) {
            // Positions past either end are folded into the primary duration through
            // CompareScrubPositionMapper.wrap.
            val primaryPos = wrapPosition(position, currentState.primaryDuration)

            // While scrubbing, a report of the unchanged position needs no seek
            if (currentState.isPrimaryScrubbing && primaryPos == lastPrimaryProgress) return

            // The previous target is kept before it is overwritten, because REEL mode moves the
            // secondary by the primary's step from this value.
            val prevFromScrubPos = lastPrimaryProgress
            lastPrimaryProgress = primaryPos

            // Seek primary player
            primaryPlayer?.seekTo(
                CompareScrubPositionMapper.frameFor(primaryPos, currentState.primaryFrameTimeline)
            )

            // Handle secondary video based on attachment state
            var newSecondaryPos = currentState.secondaryPosition
            // Only an attached pair with a secondary video follows the primary. Otherwise the
            // secondary keeps its current position.
            if (currentState.isAttached && currentState.secondaryVideo != null) {
                // Compute the secondary position based on the seek source
                val secondaryInstant = when (input) {
                    CompareScrubInput.ABSOLUTE -> {
                        // ABSOLUTE: apply the stored offset between the videos
                        CompareScrubPositionMapper.attachedSecondaryForAbsoluteSeek(
                            primaryWrappedPositionMs = primaryPos,
                            differenceBetweenVideos = differenceBetweenVideos,
                            secondaryDuration = currentState.secondaryDuration,
                        )
                    }

                    CompareScrubInput.REEL -> {
                        // REEL: move the secondary by the primary's motion since the previous scrub position
                        CompareScrubPositionMapper.attachedSecondaryForReelMotion(
                            previousPrimaryWrappedMs = prevFromScrubPos,
                            newPrimaryWrappedMs = primaryPos,
                            primaryDuration = currentState.primaryDuration,
                            previousSecondaryWrappedMs = lastSecondaryProgress,
                            secondaryDuration = currentState.secondaryDuration,
                        )
                    }
                }

                newSecondaryPos = secondaryInstant
                // Stored so the next REEL step and onScrubStop's final seek start from where the
                // secondary was sent.
                lastSecondaryProgress = newSecondaryPos

                // Seek secondary player if it exists
                secondaryPlayer?.seekTo(
                    CompareScrubPositionMapper.frameFor(newSecondaryPos, currentState.secondaryFrameTimeline)
                )

            }

            // Batch update to reduce re-renders
            val wasPrimaryScrubbing = currentState.isPrimaryScrubbing
            // During an active scrub the state is not written per report. Only non-scrub seeks,
            // such as taps, publish positions here, and onScrubStop publishes the final-seek
            // position.
            if (!wasPrimaryScrubbing) {
                _uiState.value = currentState.copy(
                    primaryPosition = primaryPos,
                    secondaryPosition = newSecondaryPos,
                    primaryScrubPosition = primaryPos,
                    secondaryScrubPosition = newSecondaryPos
                )
            }

            // Update drawing view
            updateDrawingTimers(primaryPos, newSecondaryPos, currentState.isAttached)
        } else {
            // Secondary video isolated (unattached) behavior
            if (!currentState.isAttached) {
                // When attached, secondary-pane reports are dropped; an attached pair moves only
                // through the primary branch.
                val secondaryPos = wrapPosition(position, currentState.secondaryDuration)

                // Only process secondary scrubbing separately when NOT attached
                val prevSecondaryRuntime = lastSecondaryProgress
                // During a secondary scrub, a report of the same wrapped position causes no seek.
                if (currentState.isSecondaryScrubbing) {
                    // Skip if no change in position during active scrubbing
                    if (secondaryPos == prevSecondaryRuntime) return
                }
                lastSecondaryProgress = secondaryPos

                // Seek only secondary player
                secondaryPlayer?.seekTo(
                    CompareScrubPositionMapper.frameFor(secondaryPos, currentState.secondaryFrameTimeline)
                )

                val wasSecondaryScrubbing = currentState.isSecondaryScrubbing
                if (!wasSecondaryScrubbing) {
                    _uiState.value = currentState.copy(
                        secondaryPosition = secondaryPos,
                        secondaryScrubPosition = secondaryPos
                    )
                }

                // Update drawing view for secondary-only timeline
                drawingView?.updateTimersForVideos(null, secondaryPos)
            }
        }
    }

    /**
     * Seeks to the exact wrapped time without frame snapping and publishes state even mid-scrub.
     * When attached, the secondary goes to primary minus differenceBetweenVideos, wrapped into the
     * secondary duration.
     */
    fun updatePrimaryPosition(position: Long) {
        val currentState = _uiState.value
        val primaryPos = wrapPosition(position, currentState.primaryDuration)

        // Set exact primary position
        primaryPlayer?.seekTo(primaryPos)
        lastPrimaryProgress = primaryPos

        // In attached mode, keep the secondary at the stored offset
        var newSecondaryPos = currentState.secondaryPosition
        if (currentState.isAttached && currentState.secondaryVideo != null) {
            newSecondaryPos = wrapPosition(primaryPos - differenceBetweenVideos, currentState.secondaryDuration)
            secondaryPlayer?.seekTo(newSecondaryPos)
            lastSecondaryProgress = newSecondaryPos
        }

        _uiState.value = currentState.copy(
            primaryPosition = primaryPos,
            secondaryPosition = newSecondaryPos,
            primaryScrubPosition = primaryPos,
            secondaryScrubPosition = newSecondaryPos
        )

        // Update drawing view with all positions
        updateDrawingTimers(primaryPos, newSecondaryPos, currentState.isAttached)
    }

    /**
     * Exact seek for the secondary side. When attached, the primary is moved to secondary plus
     * differenceBetweenVideos, so the stored offset holds whichever pane is dragged.
     */
    fun updateSecondaryPosition(position: Long) {
        val currentState = _uiState.value

        val secondaryPos = wrapPosition(position, currentState.secondaryDuration)

        // Set exact secondary position
        secondaryPlayer?.seekTo(secondaryPos)
        lastSecondaryProgress = secondaryPos

        // In attached mode, update primary position to maintain offset
        var primaryPos = currentState.primaryPosition
        if (currentState.isAttached) {
            primaryPos = wrapPosition(secondaryPos + differenceBetweenVideos, currentState.primaryDuration)
            primaryPlayer?.seekTo(primaryPos)
            lastPrimaryProgress = primaryPos
        }

        _uiState.value = currentState.copy(
            secondaryPosition = secondaryPos,
            primaryPosition = primaryPos,
            primaryScrubPosition = primaryPos,
            secondaryScrubPosition = secondaryPos
        )

        // Update drawing view with all positions
        updateDrawingTimers(primaryPos, secondaryPos, currentState.isAttached)
    }

    /**
     * The drawing view always gets the primary time. The secondary timer receives null unless the
     * panes are attached, so unattached drawings follow only the primary clock.
     */
    private fun updateDrawingTimers(primaryPositionMs: Long, secondaryPositionMs: Long, updateSecondary: Boolean) {
        drawingView?.setCurrentVideoPosition(primaryPositionMs)
        drawingView?.updateTimersForVideos(
            primaryPositionMs,
            if (updateSecondary) secondaryPositionMs else null
        )

    }

    /** Folds a scrub position into the video's duration. See [CompareScrubPositionMapper.wrap]. */
    private fun wrapPosition(positionMs: Long, durationMs: Long): Long = CompareScrubPositionMapper.wrap(positionMs, durationMs)

    /** Step from one wrapped position to another. See [CompareScrubPositionMapper.wrappedStep]. */
    private fun wrappedStep(fromPositionMs: Long, toPositionMs: Long, durationMs: Long): Long =
        CompareScrubPositionMapper.wrappedStep(fromPositionMs, toPositionMs, durationMs)

    /**
     * Stored as given with no filtering. onComparePlaybackStateChanged is the path that skips
     * unset durations.
     */
    fun updatePrimaryDuration(duration: Long) {
        _uiState.value = _uiState.value.copy(primaryDuration = duration)
    }

    fun updateSecondaryDuration(duration: Long) {
        _uiState.value = _uiState.value.copy(secondaryDuration = duration)
    }

    /**
     * Begins a scrub on one pane, or on both when attached. Each driven player is paused and
     * switched to ExoPlayer scrubbing mode, and its ScrubSeekState records whether to resume
     * afterwards. The method returns without changes if a scrub is already running, a needed pane
     * has failed, or a needed player is absent.
     */
    fun onScrubStart(isPrimary: Boolean) {
        val state = _uiState.value
        if (state.isScrubbing) return

        // Refuse a scrub when the pane it drives has no picture; when attached,
        // the other pane must have one too.
        if (paneIsDead(isPrimary) || (state.isAttached && paneIsDead(!isPrimary))) {
            Log.w("CompareViewModel", "Scrub refused — that pane has no picture to give")
            return
        }

        // The driven sides follow from the pane and attachment. For example, a secondary pane
        // while unattached gives scrubsPrimary false and scrubsSecondary true, while any pane
        // while attached drives both.
        val scrubsPrimary = isPrimary || state.isAttached
        val scrubsSecondary = !isPrimary || state.isAttached
        val activePrimaryPlayer = if (scrubsPrimary) primaryPlayer else null
        val activeSecondaryPlayer = if (scrubsSecondary) secondaryPlayer else null

        if ((scrubsPrimary && activePrimaryPlayer == null) ||
            (scrubsSecondary && activeSecondaryPlayer == null)) return

        // When attached, one playing player is enough for both sides to resume after the scrub.
        val shouldResume = state.isAttached &&
            ((activePrimaryPlayer?.isPlaying == true) || (activeSecondaryPlayer?.isPlaying == true))

        // ScrubSeekState.start returns the snapshot used below, holding positionMs and
        // resumePlayback. A null result means that side refused to start.
        val primaryStart = if (scrubsPrimary) {
            activePrimaryPlayer ?: return
        } else {
            null
        }?.let {
            primaryScrubSeekState.start(
                shouldResume || it.isPlaying,
                it.currentPosition,
            )
        }

        if (primaryStart == null && scrubsPrimary) return

        val secondaryStart = if (scrubsSecondary) {
            activeSecondaryPlayer ?: return
        } else {
            null
        }?.let {
            secondaryScrubSeekState.start(
                shouldResume || it.isPlaying,
                it.currentPosition,
            )
        }

        // A refusal on the secondary side undoes the primary start already made, so no side is
        // left half-started.
        if (secondaryStart == null && scrubsSecondary) {
            primaryScrubSeekState.reset()
            return
        }

        // Drops final-seek timeouts still pending from a previous scrub, so they cannot end this
        // one early.
        handler.removeCallbacks(finishPrimaryFinalSeek)
        handler.removeCallbacks(finishSecondaryFinalSeek)
        // Any side not driven by this scrub is reset, so completeScrubSeek cannot resume it from
        // stale data.
        if (!scrubsPrimary) primaryScrubSeekState.reset()
        if (!scrubsSecondary) secondaryScrubSeekState.reset()
        // Seeding from the player's current position lets the duplicate check and the first REEL
        // step start from where playback actually was.
        lastPrimaryProgress = primaryStart?.positionMs ?: state.primaryPosition
        lastSecondaryProgress = secondaryStart?.positionMs ?: state.secondaryPosition
        finalSeekIncludesPrimary = scrubsPrimary
        finalSeekIncludesSecondary = scrubsSecondary
        if (scrubsPrimary) {
            primaryPlayer?.pause()
            primaryPlayer?.setScrubbingModeEnabled(true)
        }
        if (scrubsSecondary) {
            secondaryPlayer?.pause()
            secondaryPlayer?.setScrubbingModeEnabled(true)
        }
        // Clears the seeking flags of any earlier final seek. The resume decision is the OR of
        // both sides.
        _uiState.value = state.copy(
            isPrimarySeeking = false,
            isSecondarySeeking = false,
            isScrubbing = true,
            isPrimaryScrubbing = scrubsPrimary,
            isSecondaryScrubbing = scrubsSecondary,
            wasPlayingBeforeScrub = (primaryStart?.resumePlayback ?: false) || (secondaryStart?.resumePlayback ?: false),
        )
    }

    /**
     * Ends the scrub if the calling pane was part of it. For an attached scrub both scrubbing
     * flags are set, so a stop from either pane ends it. Each driven side issues one exact final
     * seek and then waits for completion.
     */
    fun onScrubStop(isPrimary: Boolean) {
        val state = _uiState.value
        if ((isPrimary && !state.isPrimaryScrubbing) || (!isPrimary && !state.isSecondaryScrubbing)) return

        // ScrubSeekState.stop takes the last target and returns the final seek, or null when that
        // side has nothing to finish.
        val primaryFinalSeek = if (finalSeekIncludesPrimary) {
            primaryScrubSeekState.stop(lastPrimaryProgress)
        } else {
            null
        }
        val secondaryFinalSeek = if (finalSeekIncludesSecondary) {
            secondaryScrubSeekState.stop(lastSecondaryProgress)
        } else {
            null
        }

        // Nothing to finish: the scrub flags stay as they are.
        if (primaryFinalSeek == null && secondaryFinalSeek == null) return

        handler.removeCallbacks(finishPrimaryFinalSeek)
        handler.removeCallbacks(finishSecondaryFinalSeek)

        if (primaryFinalSeek != null) primaryPlayer?.pause()
        if (secondaryFinalSeek != null) secondaryPlayer?.pause()

        // Setting the seeking flags makes the position loop hold the published position until the
        // player confirms the final seek.
        _uiState.value = _uiState.value.copy(
            primaryPosition = primaryFinalSeek?.positionMs ?: _uiState.value.primaryPosition,
            secondaryPosition = secondaryFinalSeek?.positionMs ?: _uiState.value.secondaryPosition,
            isPrimarySeeking = primaryFinalSeek != null,
            isSecondarySeeking = secondaryFinalSeek != null,
            isScrubbing = false,
            isPrimaryScrubbing = false,
            isSecondaryScrubbing = false,
        )

        // After the exact seek, scrubbing mode is turned off. The 750 ms post completes the seek
        // through forceCompleteScrubSeek if no position discontinuity arrives first.
        if (primaryFinalSeek != null) {
            primaryPlayer?.seekTo(primaryFinalSeek.positionMs)
            primaryPlayer?.setScrubbingModeEnabled(false)
            handler.postDelayed(finishPrimaryFinalSeek, 750)
        }
        if (secondaryFinalSeek != null) {
            secondaryPlayer?.seekTo(secondaryFinalSeek.positionMs)
            secondaryPlayer?.setScrubbingModeEnabled(false)
            handler.postDelayed(finishSecondaryFinalSeek, 750)
        }
    }

    // Orientation
    fun setOrientation(isPortrait: Boolean) {
        // detectVideoOwnership reads this flag to split touches top and bottom instead of left and
        // right.
        _uiState.value = _uiState.value.copy(isPortrait = isPortrait)
    }

    fun setPrimaryVideoAspectRatio(aspectRatio: Float) {
        _uiState.value = _uiState.value.copy(primaryVideoAspectRatio = aspectRatio)
    }

    fun setSecondaryVideoAspectRatio(aspectRatio: Float) {
        _uiState.value = _uiState.value.copy(secondaryVideoAspectRatio = aspectRatio)
    }

    fun setVideoLayoutMode(mode: VideoLayoutMode) {
        // isOverlayMode is kept in step with the mode, because drawing ownership and the
        // recorder's secondary alpha read the boolean.
        _uiState.value = _uiState.value.copy(
            videoLayoutMode = mode,
            isOverlayMode = mode == VideoLayoutMode.OVERLAY,
        )
    }

    // Zoom
    fun setDrawingViewScale(scaleX: Float, scaleY: Float) {
        // The drawing view gets the mean of both axes, since it takes a single zoom factor. For
        // example, 2 and 1 give 1.5.
        _uiState.value = _uiState.value.copy(
            drawingViewScaleX = scaleX,
            drawingViewScaleY = scaleY
        )
        // Immediately update the DrawingView's zoom scale
        val avgScale = (scaleX + scaleY) / 2f
        drawingView?.setZoomScale(avgScale)
    }

    fun setZoomEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(isZoomEnabled = enabled)
    }

    fun onZoomScaleChanged(scale: Float) {
        setDrawingViewScale(scale, scale)
    }

    fun resetZoom() {
        setDrawingViewScale(1f, 1f)
    }

    // Drawing
    fun undoDrawing() {
        drawingView?.undo()
    }

    fun clearDrawing() {
        // Clears by undoing every shape, rather than by replacing the shape list.
        drawingView?.undoAll()
    }

    fun toggleEditingMode() {
        // Editing mode and the tools panel always toggle together here. The drawing view's own
        // editing flag is not updated by this method.
        val newEditingMode = !_uiState.value.isEditingMode
        _uiState.value = _uiState.value.copy(
            isEditingMode = newEditingMode,
            showDrawingToolsPanel = newEditingMode
        )
    }

    /**
     * The drawing view's editing state follows the panel. Closing the panel also hides the color
     * palette.
     */
    fun toggleDrawingToolsPanel() {
        val current = _uiState.value
        val newState = !current.showDrawingToolsPanel
        Log.d("CompareViewModel", "toggleDrawingToolsPanel: ${current.showDrawingToolsPanel} -> $newState")
        // Closing the panel also hides the color palette
        _uiState.value = if (!current.showDrawingToolsPanel) {
            current.copy(showDrawingToolsPanel = newState)
        } else {
            current.copy(showDrawingToolsPanel = newState, showColorPalette = false)
        }
        
        // IMMEDIATELY update DrawingView's isEditing state
        drawingView?.let { view ->
            Log.d("CompareViewModel", "Immediately updating DrawingView.isEditing to: $newState")
            view.setEditing(newState)
        }
    }

    fun onScreenResumed() {
        // Picks up any change to the stored recent-tools list, writing state only when the list
        // differs.
        val recentTools = RecentDrawingTools.load(MyApplication.sharedPrefs)
        if (recentTools != _uiState.value.recentDrawingTools) {
            _uiState.value = _uiState.value.copy(recentDrawingTools = recentTools)
        }
    }

    /**
     * Every selection is promoted to the front of the stored recents, even a repeat. Picking the
     * tool whose palette is already open just closes the palette. Any other pick sets the tool's
     * saved color, opens the palette and the panel, and turns editing on.
     */
    fun selectDrawingTool(tool: DrawingTool) {
        val current = _uiState.value
        Log.d("CompareViewModel", "selectDrawingTool: $tool, current showDrawingToolsPanel: ${current.showDrawingToolsPanel}")

        val updatedRecents = RecentDrawingTools.promoteAndSave(MyApplication.sharedPrefs, tool)

        // If same tool selected, hide the color palette only
        if (current.selectedDrawingTool == tool && current.showColorPalette) {
            Log.d("CompareViewModel", "Same tool selected, hiding color palette")
            _uiState.value = current.copy(
                showColorPalette = false,
                recentDrawingTools = updatedRecents
            )
            return
        }
        
        // Get the color for this tool (use saved color or default)
        val colorForTool = current.toolColors[tool] ?: getDefaultColorForTool(tool)

        // Selecting a tool turns editing on and opens the tools panel
        Log.d("CompareViewModel", "Selecting new tool, ensuring drawing is enabled")

        _uiState.value = current.copy(
            selectedDrawingTool = tool,
            selectedDrawingColor = colorForTool,
            showColorPalette = true,
            recentDrawingTools = updatedRecents,
            isEditingMode = true,
            showDrawingToolsPanel = true
        )

        // IMMEDIATELY update the DrawingView
        drawingView?.let { view ->
            Log.d("CompareViewModel", "Immediately updating DrawingView: tool=$tool, color=$colorForTool, isEditing=true")
            view.setTool(tool)
            view.setColor(colorForTool)
            view.setEditing(true)
        }
    }

    /**
     * Saves the color for the selected tool in state and in shared preferences under
     * "<TOOL>_color", the same key initializeToolColors reads. It also closes the palette.
     */
    fun selectDrawingColor(color: Int) {
        val selectedTool = _uiState.value.selectedDrawingTool
        val updatedColors = _uiState.value.toolColors.toMutableMap().also {
            it[selectedTool] = color
        }
        _uiState.value = _uiState.value.copy(
            selectedDrawingColor = color,
            showColorPalette = false,
            toolColors = updatedColors
        )
        drawingView?.setColor(color)
        MyApplication.sharedPrefsEditor
            .putInt("${selectedTool.name}_color", color)
            .apply()
    }

    fun toggleColorPalette() {
        _uiState.value = _uiState.value.copy(
            showColorPalette = !_uiState.value.showColorPalette
        )
    }

    /**
     * Starting a stroke hides an open palette so it does not cover the canvas.
     */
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
        // The flip lambda reads the current state each time it is invoked, not the value at
        // registration, so later flips apply.
        val pane = DualLiveVoiceoverRecorder.Pane(textureView, zoomLayer) {
            if (isPrimary) _uiState.value.isPrimaryFlipped else _uiState.value.isSecondaryFlipped
        }
        if (isPrimary) primaryPane = pane else secondaryPane = pane
    }

    fun clearRecordingSources(isPrimary: Boolean) {
        // Clearing a pane makes the next startVoiceOverRecording refuse to start.
        if (isPrimary) primaryPane = null else secondaryPane = null
    }

    /**
     * Resolves a screen position to the zoom layer of the pane that contains it,
     * checking the secondary pane first.
     */
    fun zoomLayerAt(screenX: Float, screenY: Float): ZoomableLayout? {
        // When both panes contain the point, as can happen in overlay mode, the secondary pane
        // wins. When neither contains it, the result is null.
        return secondaryPane?.zoomableLayout?.takeIf { it.containsOnScreen(screenX, screenY) }
            ?: primaryPane?.zoomableLayout?.takeIf { it.containsOnScreen(screenX, screenY) }
    }

    private fun ZoomableLayout.containsOnScreen(screenX: Float, screenY: Float): Boolean {
        val location = IntArray(2)
        getLocationOnScreen(location)
        // The bounds are half-open. For example, a layout at screen x 100 with width 200 contains
        // x from 100 up to but not including 300.
        return screenX >= location[0] && screenX < location[0] + width &&
                screenY >= location[1] && screenY < location[1] + height
    }

    /**
     * Needs the drawing view and both panes; otherwise it reports an error and does nothing. A
     * failed start leaves no recorder stored. After a successful start, the start time is set
     * before the timer reads it, and the players are muted through applyPlayerVolumes, since
     * isVoiceOverRecording is now true.
     */
    fun startVoiceOverRecording() {
        val drawing = drawingView
        val primary = primaryPane
        val secondary = secondaryPane
        if (drawing == null || primary == null || secondary == null) {
            reportVoiceOverError("The videos are not ready to record yet")
            return
        }

        val recorder = DualLiveVoiceoverRecorder(MyApplication.instance, !MyApplication.isPremium)
        val result = recorder.start(
            stage = drawing,
            primary = primary,
            secondary = secondary,
            secondaryAlpha = {
                if (_uiState.value.isOverlayMode) _uiState.value.overlayOpacity else 1f
            },
            onStartupFailure = { message -> onVoiceOverStartupFailed(recorder, message) }
        )
        if (result is DualLiveVoiceoverRecorder.Result.Failure) {
            reportVoiceOverError(result.message)
            return
        }
        liveVoiceoverRecorder = recorder
        _uiState.value = _uiState.value.copy(
            isVoiceOverRecording = true,
            voiceOverState = _uiState.value.voiceOverState.copy(
                isRecording = true,
                errorMessage = null,
                recordingStartTime = System.currentTimeMillis(),
                recordingDuration = "00:00"
            )
        )
        applyPlayerVolumes()
        startVoiceOverTimer()
    }

    /**
     * The identity check ignores a failure from a recorder that is no longer the current one, for
     * example after stop or a new start, so it cannot tear down a newer recording.
     */
    private fun onVoiceOverStartupFailed(recorder: DualLiveVoiceoverRecorder, message: String) {
        viewModelScope.launch {
            if (liveVoiceoverRecorder !== recorder) return@launch
            liveVoiceoverRecorder = null
            recorder.cancel()
            voiceOverTimerJob?.cancel()
            voiceOverTimerJob = null
            _uiState.value = _uiState.value.copy(
                isVoiceOverRecording = false,
                voiceOverState = _uiState.value.voiceOverState.copy(
                    isRecording = false,
                    processingState = VoiceOverProcessingState.IDLE,
                    showSaveConfirmationDialog = false,
                    pendingRecordingFilePath = null,
                    recordingStartTime = 0L,
                    recordingDuration = "00:00"
                )
            )
            applyPlayerVolumes()
            reportVoiceOverError(message)
        }
    }

    /**
     * The message goes to both the voice-over state and the screen-level error, so either surface
     * can show it. clearError clears both.
     */
    fun reportVoiceOverError(message: String) {
        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(errorMessage = message),
            errorMessage = message
        )
    }

    private fun stopVoiceOverIfRecording() {
        // The check needs both a live recorder and the recording flag, so a pause with no
        // recording does not raise the "not running" error.
        if (liveVoiceoverRecorder != null && _uiState.value.isVoiceOverRecording) {
            stopVoiceOverRecording()
        }
    }

    /**
     * Clears the recording flag first so applyPlayerVolumes restores the pane volumes right away.
     * With no recorder, the state returns to IDLE with an error. Otherwise the recorder is
     * detached before stop, and its result is handled back in viewModelScope.
     */
    fun stopVoiceOverRecording() {
        voiceOverTimerJob?.cancel()
        voiceOverTimerJob = null
        // STOPPING is raised before the recorder check and reset below if no recorder was
        // running.
        _uiState.value = _uiState.value.copy(
            isVoiceOverRecording = false,
            voiceOverState = _uiState.value.voiceOverState.copy(
                processingState = VoiceOverProcessingState.STOPPING
            )
        )
        applyPlayerVolumes()
        val recorder = liveVoiceoverRecorder
        if (recorder == null) {
            _uiState.value = _uiState.value.copy(
                voiceOverState = _uiState.value.voiceOverState.copy(
                    isRecording = false,
                    processingState = VoiceOverProcessingState.IDLE,
                    recordingDuration = "00:00"
                )
            )
            reportVoiceOverError("Recording was not running")
            return
        }

        liveVoiceoverRecorder = null
        recorder.stop { stopResult ->
            viewModelScope.launch {
                handleStoppedVoiceOver(stopResult)
            }
        }
    }

    /** A finished take waits in the save dialog; a failed one is reported and leaves nothing pending. */
    internal fun handleStoppedVoiceOver(result: DualLiveVoiceoverRecorder.Result) {
        // Both outcomes leave IDLE with the duration reset. Only a success stores the file path
        // and opens the save dialog.
        val stopped = _uiState.value.voiceOverState.copy(
            isRecording = false,
            processingState = VoiceOverProcessingState.IDLE,
            recordingDuration = "00:00"
        )
        when (result) {
            is DualLiveVoiceoverRecorder.Result.Success -> _uiState.value = _uiState.value.copy(
                voiceOverState = stopped.copy(
                    pendingRecordingFilePath = result.filePath,
                    showSaveConfirmationDialog = true
                )
            )
            is DualLiveVoiceoverRecorder.Result.Failure -> {
                _uiState.value = _uiState.value.copy(voiceOverState = stopped)
                reportVoiceOverError(result.message)
            }
        }
    }

    /**
     * Delete failures, thrown or returned as false, are ignored. The dialog closes and the pending
     * path is cleared either way.
     */
    fun discardVoiceOverRecording() {
        _uiState.value.voiceOverState.pendingRecordingFilePath?.let { path ->
            runCatching { File(path).delete() }
        }
        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(
                showSaveConfirmationDialog = false,
                pendingRecordingFilePath = null
            )
        )
    }

    fun saveVoiceOverRecording() {
        // With no pending file there is nothing to save, and the dialog stays as it is.
        val filePath = _uiState.value.voiceOverState.pendingRecordingFilePath ?: return

        // Optimistic UI update
        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(
                showSaveConfirmationDialog = false,
                isProcessing = true,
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
                        isProcessing = false,
                        backgroundUploadMessage = "Failed to save recording: ${e.message}"
                    )
                )
            }
        }
    }

    /**
     * Tries the repository save for at most 15 s. withTimeoutOrNull cancels it and yields null on
     * timeout, which falls back to local processing, and so does any exception from the
     * repository. Only a failure in the fallback is reported. That report builds on the voice-over
     * state captured at entry.
     */
    private suspend fun saveVoiceOverVideoToDatabase(filePath: String) {
        val currentState = _uiState.value

        try {
            // Try StorageRepository with timeout
            val savedVideo = withTimeoutOrNull(15_000L) {
                saveVoiceOverVideo(filePath, this@CompareViewModel)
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
                _uiState.value = _uiState.value.copy(
                    voiceOverState = currentState.voiceOverState.copy(
                        isProcessing = false,
                        backgroundUploadMessage = "Error saving recording: ${fallbackError.message}"
                    )
                )
            }
        }
    }

    /**
     * Moves the temp recording into the app's video directory, stores a Video row built from the
     * file and the primary video, and ends like the repository path. File.renameTo reports failure
     * by returning false, which ends the save with a message.
     */
    private suspend fun processVideoLocally(filePath: String) {
        val context = MyApplication.instance
        val tempFile = File(filePath)
        val videoDir = File(MyApplication.getRootDir(context), "video")
        if (!videoDir.exists()) {
            videoDir.mkdirs()
        }

        val finalFile = File(videoDir, tempFile.name)
        val moved = tempFile.renameTo(finalFile)

        if (!moved) {
            SentryLogcatAdapter.e(TAG, "Failed to move file from ${tempFile.absolutePath} to ${finalFile.absolutePath}")
            _uiState.value = _uiState.value.copy(
                voiceOverState = _uiState.value.voiceOverState.copy(
                    isProcessing = false,
                    backgroundUploadMessage = "Failed to save voice over recording - file move failed"
                )
            )
            return
        }

        // A failed thumbnail leaves an empty path rather than aborting the save.
        val thumbnailPath = try {
            ThumbnailUtils().generateVideoThumbnail("video/${finalFile.name}", context)
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Failed to generate thumbnail: ${e.message}")
            ""
        }

        val videoInfo = try {
            // When metadata cannot be read, 30 fps and 1920x1080 are used.
            VideoUtils().getVideoFrameRateAndResolution(finalFile.absolutePath)
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Failed to get video info: ${e.message}")
            Pair(30.0, "1920x1080")
        }

        val now = Date()
        // The stored path is relative to the app's root directory, matching how getVideoDuration
        // resolves videoPath. The athlete comes from the primary video, with -1 when there is
        // none.
        val voiceOverVideo = Video(
            updatedAt = now,
            created = now,
            lastViewed = now,
            videoPath = "video/${finalFile.name}",
            thumbnailPath = thumbnailPath ?: "",
            resolution = videoInfo?.second ?: "1920x1080",
            frameRate = videoInfo?.first?.toInt() ?: 30,
            athleteId = _uiState.value.primaryVideo?.athleteId ?: -1,
            fileSize = finalFile.length(),
            cloudId = null
        )

        // The pattern gives minute precision, so two recordings saved in the same minute get the
        // same title.
        val titleFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        voiceOverVideo.title = "Comparison Recording ${titleFormatter.format(now)}"

        voiceOverVideo.tags = _uiState.value.primaryVideo?.tags ?: ArrayList()
        voiceOverVideo.cloudAthleteIds = _uiState.value.primaryVideo?.cloudAthleteIds ?: ArrayList()
        voiceOverVideo.cloudId = null
        voiceOverVideo.videoUrl = ""

        val db = MyApplication.db
        // The id returned by the insert is set back on the object, so the success toast refers to
        // the stored row.
        val videoId = db.videoDao().insert(voiceOverVideo).toInt()
        voiceOverVideo.id = videoId

        // Ends like the repository path: the success toast offers the new video. A failed move
        // returns before reaching it.
        processVideoSuccess(voiceOverVideo)
    }

    /**
     * Kotlin runs initializers and init blocks in the order they are written, so this block
     * stands after every property: _downloadProgress, handler and the rest are assigned when
     * relabelOnDayChange runs.
     */
    init {
        relabelOnDayChange()
    }

    /**
     * On failure, isRecording is cleared and an error is shown, while showSuccessToast keeps
     * its previous value.
     */
    private suspend fun processVideoSuccess(savedVideo: Video) {

        try {
            // Marks the recording finished and stores the saved video, so the success toast can
            // offer to open it.
            val updatedVoiceOverState = _uiState.value.voiceOverState.copy(
                isRecording = false,
                isProcessing = false,
                showSuccessToast = true,
                recordedVideo = savedVideo
            )
            _uiState.value = _uiState.value.copy(
                voiceOverState = updatedVoiceOverState
            )
            // Log analytics for successful voice over completion
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VoiceOverRecordingCompletedCompare)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("CompareViewModel", "Error in processVideoSuccess", e)
            _uiState.value = _uiState.value.copy(
                voiceOverState = _uiState.value.voiceOverState.copy(
                    isRecording = false,
                    errorMessage = "Error finalizing recording: ${e.message}"
                )
            )
        }
    }

    /**
     * Clearing recordedVideo together with the toast flag keeps a later toast from showing the old
     * video.
     */
    fun onVoiceOverSuccessToastDismiss() {
        _uiState.value = _uiState.value.copy(
            voiceOverState = _uiState.value.voiceOverState.copy(
                recordedVideo = null,
                showSuccessToast = false
            )
        )
    }

    /**
     * Cancels any earlier timer. The loop then checks isVoiceOverRecording every 100 ms and stops
     * by itself once recording ends.
     */
    private fun startVoiceOverTimer() {
        voiceOverTimerJob?.cancel()
        voiceOverTimerJob = viewModelScope.launch {
            val startTime = _uiState.value.voiceOverState.recordingStartTime
            // Refresh the displayed duration while recording is active
            while (_uiState.value.isVoiceOverRecording) {
                val elapsedTimeMs = System.currentTimeMillis() - startTime
                val formattedDuration = formatRecordingDuration(elapsedTimeMs)
                _uiState.value = _uiState.value.copy(
                    voiceOverState = _uiState.value.voiceOverState.copy(
                        recordingDuration = formattedDuration
                    )
                )
                delay(100L)
            }
        }
    }

    private fun formatRecordingDuration(elapsedTimeMs: Long): String {
        val totalSeconds = elapsedTimeMs / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        // For example, 125400 ms gives 125 s, shown as "02:05". Minutes are not capped, so 6000 s
        // shows as "100:00".
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * A new DrawingView is brought in line with the current state: editing, tool and color. It is
     * also given stageShapes, so shapes survive when the view is recreated. Shape edits write back
     * to stageShapes through the callback.
     */
    fun setDrawingView(drawingView: DrawingView) {
        Log.d(
            "CompareViewModel",
            "setDrawingView called, current showDrawingToolsPanel: ${_uiState.value.showDrawingToolsPanel}"
        )

        this.drawingView = drawingView
        val state = _uiState.value

        // Configure the DrawingView
        drawingView.setEditing(state.showDrawingToolsPanel)
        drawingView.setTool(state.selectedDrawingTool)
        drawingView.setColor(state.selectedDrawingColor)
        drawingView.setShapes(stageShapes)

        // Set up callbacks
        drawingView.setOnShapesChanged { updatedShapes ->
            stageShapes = updatedShapes
        }

        drawingView.setOnDrawingStarted {
            onDrawingStarted()
        }

        drawingView.setVideoOwnershipDetector { x, y ->
            detectVideoOwnership(x, y)
        }

        Log.d(
            "CompareViewModel",
            "DrawingView initialized - isEditing: ${drawingView.isEditing}, tool: ${state.selectedDrawingTool}"
        )
    }

    /**
     * Returns true when a touch belongs to the primary pane. For example, in landscape with a
     * width of 1000, x = 600 gives false, the secondary pane. Overlay mode, or a missing drawing
     * view, always counts as primary.
     */
    private fun detectVideoOwnership(touchX: Float, touchY: Float): Boolean {
        val state = _uiState.value

        // In overlay mode, all touches belong to the single video
        if (state.isOverlayMode) return true

        // In stacked/side-by-side modes, determine which half was touched
        val viewWidth = drawingView?.width?.toFloat() ?: return true
        val viewHeight = drawingView?.height?.toFloat() ?: return true

        return if (state.isPortrait) {
            // Stacked mode: top half = primary (video 1), bottom half = secondary (video 2)
            touchY < viewHeight / 2f
        } else {
            // Side-by-side mode: left half = primary (video 1), right half = secondary (video 2)
            touchX < viewWidth / 2f
        }
    }

    /**
     * Created once per view model from the application context, so a later Activity passed in is
     * never retained.
     */
    private fun ensureAudioFocusManager(context: Context) {
        if (audioFocusManager != null) return
        val appContext = context.applicationContext
        audioFocusManager = CompareAudioFocusManager(appContext) { focusChange ->
            onAudioFocusChange(focusChange)
        }
    }

    /**
     * Starts the requested players only after audio focus is granted. When neither requested
     * player exists, or focus is denied, nothing plays. A deliberate start cancels pending focus
     * resumes and restores full volume before play().
     */
    private fun playWithAudioFocus(
        playPrimary: Boolean,
        playSecondary: Boolean
    ) {
        val requestedPrimary = playPrimary && primaryPlayer != null
        val requestedSecondary = playSecondary && secondaryPlayer != null
        if (!requestedPrimary && !requestedSecondary) return

        val manager = audioFocusManager ?: return
        if (!manager.requestFocus()) return

        resumePrimaryAfterAudioFocusGain = false
        resumeSecondaryAfterAudioFocusGain = false
        audioFocusVolumeMultiplier = 1f
        applyPlayerVolumes()

        if (requestedPrimary) {
            primaryPlayer?.play()
        }
        if (requestedSecondary) {
            secondaryPlayer?.play()
        }
    }

    /**
     * AUDIOFOCUS_GAIN restores volume and resumes only the sides paused by a transient loss. A
     * transient loss pauses both and remembers which wanted to play. CAN_DUCK only lowers the
     * volume to 0.2. A permanent loss pauses both and forgets any resume.
     */
    internal fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                audioFocusVolumeMultiplier = 1f
                applyPlayerVolumes()
                val shouldResumePrimary = resumePrimaryAfterAudioFocusGain
                val shouldResumeSecondary = resumeSecondaryAfterAudioFocusGain
                resumePrimaryAfterAudioFocusGain = false
                resumeSecondaryAfterAudioFocusGain = false
                if (shouldResumePrimary) {
                    primaryPlayer?.play()
                }
                if (shouldResumeSecondary) {
                    secondaryPlayer?.play()
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // The OR keeps a resume recorded by an earlier transient loss, because after the
                // first loss the player no longer has playWhenReady.
                resumePrimaryAfterAudioFocusGain =
                    resumePrimaryAfterAudioFocusGain || primaryPlayer?.playWhenReady == true
                resumeSecondaryAfterAudioFocusGain =
                    resumeSecondaryAfterAudioFocusGain || secondaryPlayer?.playWhenReady == true
                primaryPlayer?.pause()
                secondaryPlayer?.pause()
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                audioFocusVolumeMultiplier = 0.2f
                applyPlayerVolumes()
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                resumePrimaryAfterAudioFocusGain = false
                resumeSecondaryAfterAudioFocusGain = false
                audioFocusVolumeMultiplier = 1f
                primaryPlayer?.pause()
                secondaryPlayer?.pause()
                applyPlayerVolumes()
            }
        }
    }

    /**
     * While recording, both players are silent. Otherwise a muted pane gets 0, and an unmuted one
     * gets the focus multiplier: 1, or 0.2 while ducked.
     */
    private fun applyPlayerVolumes() {
        val uiState = _uiState.value
        val recordingMuteOverride = uiState.isVoiceOverRecording
        primaryPlayer?.volume =
            if (recordingMuteOverride || uiState.isPrimaryMuted) 0f else audioFocusVolumeMultiplier
        secondaryPlayer?.volume =
            if (recordingMuteOverride || uiState.isSecondaryMuted) 0f else audioFocusVolumeMultiplier
    }

    /**
     * Focus is kept while anything could still lead to sound: playing, scrubbing, a pending final
     * seek or a pending focus resume.
     */
    private fun maybeAbandonAudioFocus() {
        val state = _uiState.value
        val transportRemainsActive = state.isPrimaryPlaying ||
            state.isSecondaryPlaying ||
            state.isScrubbing ||
            state.isPrimarySeeking ||
            state.isSecondarySeeking ||
            resumePrimaryAfterAudioFocusGain ||
            resumeSecondaryAfterAudioFocusGain
        if (!transportRemainsActive) {
            audioFocusManager?.abandonFocus()
        }
    }

    /**
     * Attaches a player to one side. It clears that side's error and retry state and discards any
     * scrub bookkeeping left from the previous player. The player resumes from the published
     * position, and if state says the side was playing, playback restarts under audio focus.
     * Position tracking starts if it is not already running.
     */
    fun setComparePlayer(player: ExoPlayer, isPrimary: Boolean) {
        if (isPrimary) primaryPlaybackErrorRetried = false else secondaryPlaybackErrorRetried = false

        // Clear the per-player error flag.
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(
                showPrimaryErrorMessage = false
            )
        } else {
            _uiState.value.copy(
                showSecondaryErrorMessage = false
            )
        }
        val uiState = _uiState.value
        val resumePosition = if (isPrimary) uiState.primaryPosition else uiState.secondaryPosition

        if (isPrimary) {
            handler.removeCallbacks(finishPrimaryFinalSeek)
            primaryScrubSeekState.reset()
            primaryPlayer = player
            lastPrimaryProgress = resumePosition
        } else {
            handler.removeCallbacks(finishSecondaryFinalSeek)
            secondaryScrubSeekState.reset()
            secondaryPlayer = player
            lastSecondaryProgress = resumePosition
        }

        // Position 0 needs no seek because a freshly prepared player already starts there.
        if (resumePosition > 0L) {
            player.seekTo(resumePosition)
        }

        applyPlayerVolumes()

        if (if (isPrimary) uiState.isPrimaryPlaying else uiState.isSecondaryPlaying) {
            playWithAudioFocus(playPrimary = isPrimary, playSecondary = !isPrimary)
        }

        startPositionTracking()
    }

    /**
     * The identity check ignores a clear for a player that has already been replaced. Any scrub or
     * final seek in progress is cancelled. Focus is abandoned and tracking stops only once both
     * sides are empty.
     */
    fun clearComparePlayer(player: ExoPlayer, isPrimary: Boolean) {
        val trackedPlayer = if (isPrimary) primaryPlayer else secondaryPlayer
        if (trackedPlayer !== player) return

        if (
            _uiState.value.isScrubbing ||
            _uiState.value.isPrimarySeeking ||
            _uiState.value.isSecondarySeeking
        ) {
            cancelActiveScrub()
        }
        // Scrubbing mode is switched off only on a player that has not been released.
        if (!player.isReleased && player.isScrubbingModeEnabled) {
            player.isScrubbingModeEnabled = false
        }

        if (isPrimary) {
            handler.removeCallbacks(finishPrimaryFinalSeek)
            primaryScrubSeekState.reset()
            primaryPlayer = null
            finalSeekIncludesPrimary = false
        } else {
            handler.removeCallbacks(finishSecondaryFinalSeek)
            secondaryScrubSeekState.reset()
            secondaryPlayer = null
            finalSeekIncludesSecondary = false
        }

        if (primaryPlayer == null && secondaryPlayer == null) {
            stopPositionTracking()
            audioFocusManager?.abandonFocus()
        }
    }

    /**
     * Abandons a scrub or pending final seek on both sides without resuming playback. Timeouts are
     * removed first, so they cannot fire on the cleared state.
     */
    private fun cancelActiveScrub() {
        handler.removeCallbacks(finishPrimaryFinalSeek)
        handler.removeCallbacks(finishSecondaryFinalSeek)
        primaryPlayer?.takeIf { !it.isReleased }?.takeIf { it.isScrubbingModeEnabled }
            ?.let { it.isScrubbingModeEnabled = false }
        secondaryPlayer?.takeIf { !it.isReleased }?.takeIf { it.isScrubbingModeEnabled }
            ?.let { it.isScrubbingModeEnabled = false }
        primaryScrubSeekState.reset()
        secondaryScrubSeekState.reset()
        _uiState.value = _uiState.value.copy(
            isPrimaryScrubbing = false,
            isSecondaryScrubbing = false,
            isPrimarySeeking = false,
            isSecondarySeeking = false,
            isScrubbing = false,
            isPlayheadScrubbing = false,
        )
        finalSeekIncludesPrimary = false
        finalSeekIncludesSecondary = false
    }

    /**
     * The order matters: recording stops first, then scrub state, then the pending focus resumes,
     * so nothing restarts playback after the pause. Volumes return to normal and focus is
     * released.
     */
    fun onCompareScreenPaused() {
        stopVoiceOverIfRecording()
        cancelActiveScrub()
        resumePrimaryAfterAudioFocusGain = false
        resumeSecondaryAfterAudioFocusGain = false
        primaryPlayer?.pause()
        secondaryPlayer?.pause()
        _uiState.value = _uiState.value.copy(isPrimaryPlaying = false, isSecondaryPlaying = false)
        audioFocusVolumeMultiplier = 1f
        applyPlayerVolumes()
        audioFocusManager?.abandonFocus()
    }

    fun onComparePlaybackStateChanged(isPrimary: Boolean, playbackState: Int, durationMs: Long) {
        // C.TIME_UNSET and non-positive durations keep the previous value.
        val resolvedDuration = durationMs.takeIf { it != C.TIME_UNSET && it > 0 }
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(
                primaryDuration = resolvedDuration ?: _uiState.value.primaryDuration,
                primaryBuffering = playbackState == Player.STATE_BUFFERING,
            )
        } else {
            _uiState.value.copy(
                secondaryDuration = resolvedDuration ?: _uiState.value.secondaryDuration,
                secondaryBuffering = playbackState == Player.STATE_BUFFERING,
            )
        }
    }

    fun onCompareIsPlayingChanged(isPrimary: Boolean, isPlaying: Boolean) {
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(isPrimaryPlaying = isPlaying)
        } else {
            _uiState.value.copy(isSecondaryPlaying = isPlaying)
        }
        // Each play or pause report re-checks whether focus is still needed.
        maybeAbandonAudioFocus()
    }

    fun onCompareFrameRateChanged(isPrimary: Boolean, reportedFrameRate: Float?) {
        // NaN, infinite, zero and negative rates are ignored.
        val playableFrameRate = reportedFrameRate?.takeIf { it.isFinite() && it > 0f } ?: return
        _uiState.value = if (isPrimary) {
            _uiState.value.copy(primaryFrameRate = playableFrameRate)
        } else {
            _uiState.value.copy(secondaryFrameRate = playableFrameRate)
        }
    }

    /**
     * The side's ScrubSeekState decides whether the reported position finishes its pending final
     * seek. Only then does the seek complete, before the 750 ms timeout.
     */
    fun onCompareSeekPositionDiscontinuity(isPrimary: Boolean, positionMs: Long) {
        val seekFinished = if (isPrimary) {
            primaryScrubSeekState.completeFinalSeek(positionMs)
        } else {
            secondaryScrubSeekState.completeFinalSeek(positionMs)
        }
        if (seekFinished) {
            completeScrubSeek(isPrimary)
        }
    }

    fun onCompareRecordingDamaged(isPrimary: Boolean, playableMs: Long) {
        val current = _uiState.value
        _uiState.value = if (isPrimary) {
            // The duration is only ever shortened to the playable part. For example, a duration of
            // 60000 with 42000 playable becomes 42000.
            current.copy(primaryDuration = minOf(current.primaryDuration, playableMs))
        } else {
            current.copy(secondaryDuration = minOf(current.secondaryDuration, playableMs))
        }.copy(errorMessage = DamagedRecording.message(playableMs))
    }

    /**
     * The first error on a side retries once with prepare(). A second error before
     * setComparePlayer resets the flag marks the side as failed, which blocks scrubbing on it
     * through paneIsDead.
     */
    fun onComparePlaybackError(
        isPrimary: Boolean,
        message: String?,
    ) {
        SentryLogcatAdapter.e(
            "CompareViewModel",
            "${if (isPrimary) "Primary" else "Secondary"} playback error: $message",
        )
        val alreadyRetried = if (isPrimary) primaryPlaybackErrorRetried else secondaryPlaybackErrorRetried
        if (!alreadyRetried) {
            if (isPrimary) primaryPlaybackErrorRetried = true else secondaryPlaybackErrorRetried = true
            (if (isPrimary) primaryPlayer else secondaryPlayer)?.prepare()
            return
        }
        val cancelingOwnActiveScrub = if (isPrimary) {
            _uiState.value.isPrimaryScrubbing
        } else {
            _uiState.value.isSecondaryScrubbing
        }
        // An active scrub of this side is cancelled for both sides. Otherwise only this side's
        // pending final seek is dropped, and the other side's state is kept.
        if (cancelingOwnActiveScrub) {
            cancelActiveScrub()
        } else {
            (if (isPrimary) primaryScrubSeekState else secondaryScrubSeekState).reset()
            handler.removeCallbacks(if (isPrimary) finishPrimaryFinalSeek else finishSecondaryFinalSeek)
            _uiState.value = _uiState.value.copy(
                isPrimarySeeking = if (isPrimary) false else _uiState.value.isPrimarySeeking,
                isSecondarySeeking = if (isPrimary) _uiState.value.isSecondarySeeking else false,
            )
        }
        _uiState.value = _uiState.value.copy(
            isPrimaryPlaybackFailed = if (isPrimary) true else _uiState.value.isPrimaryPlaybackFailed,
            isSecondaryPlaybackFailed = if (isPrimary) _uiState.value.isSecondaryPlaybackFailed else true,
            errorMessage = "This video is damaged and cannot be played.",
        )
    }

    /**
     * A pane counts as dead when it is flagged as failed or its player is idle. A missing player
     * yields null, which is not STATE_IDLE, so that alone does not count as dead.
     */
    private fun paneIsDead(isPrimary: Boolean): Boolean {
        val state = _uiState.value
        return (if (isPrimary) state.isPrimaryPlaybackFailed else state.isSecondaryPlaybackFailed) ||
            (if (isPrimary) primaryPlayer else secondaryPlayer)?.playbackState == Player.STATE_IDLE
    }

    fun onCompareVideoFileNotFound(isPrimary: Boolean) {
        _uiState.value = _uiState.value.copy(
            errorMessage = if (isPrimary) "Primary video file not found" else "Secondary video file not found",
        )
    }

    /**
     * Runs from the 750 ms post when no discontinuity arrived. ScrubSeekState decides whether a
     * final seek was still pending.
     */
    private fun forceCompleteScrubSeek(isPrimary: Boolean) {
        val completed = if (isPrimary) {
            primaryScrubSeekState.forceCompleteFinalSeek()
        } else {
            secondaryScrubSeekState.forceCompleteFinalSeek()
        }
        if (completed) {
            completeScrubSeek(isPrimary)
        }
    }

    /**
     * Clears this side's seeking flag. Playback resumes only when no side included in the final
     * seek is still seeking. For example, in an attached scrub a finished primary waits for the
     * secondary, and the second completion resumes both per their ScrubSeekState.
     */
    private fun completeScrubSeek(isPrimary: Boolean) {
        if (isPrimary) {
            handler.removeCallbacks(finishPrimaryFinalSeek)
            _uiState.value = _uiState.value.copy(isPrimarySeeking = false)
        } else {
            handler.removeCallbacks(finishSecondaryFinalSeek)
            _uiState.value = _uiState.value.copy(isSecondarySeeking = false)
        }
        if (!(finalSeekIncludesPrimary && _uiState.value.isPrimarySeeking) &&
            !(finalSeekIncludesSecondary && _uiState.value.isSecondarySeeking)
        ) {
            val playPrimary = finalSeekIncludesPrimary && primaryScrubSeekState.shouldResumePlayback()
            val playSecondary = finalSeekIncludesSecondary && secondaryScrubSeekState.shouldResumePlayback()
            finalSeekIncludesPrimary = false
            finalSeekIncludesSecondary = false
            playWithAudioFocus(playPrimary = playPrimary, playSecondary = playSecondary)
        }
    }

    /**
     * Posts one self-repeating runnable every 50 ms. It publishes player positions, except for
     * sides being scrubbed or finishing a seek, which keep their published position so the
     * playhead does not jump back. It also corrects drift of an attached pair.
     */
    private fun startPositionTracking() {
        if (positionUpdateRunnable != null) return

        positionUpdateRunnable = object : Runnable {
            override fun run() {
                val state = _uiState.value
                val nextPrimaryPosition = primaryPlayer?.currentPosition ?: state.primaryPosition
                val nextSecondaryPosition = secondaryPlayer?.currentPosition ?: state.secondaryPosition
                // While a pane is scrubbing or seeking, keep its last reported position.
                val particularPrimaryPosition = if (state.isPrimaryScrubbing || state.isPrimarySeeking) {
                    state.primaryPosition
                } else {
                    nextPrimaryPosition
                }
                val particularSecondaryPosition = if (state.isSecondaryScrubbing || state.isSecondarySeeking) {
                    state.secondaryPosition
                } else {
                    nextSecondaryPosition
                }

                // State and drawing timers are touched only when a published position changes, so
                // a paused pair causes no updates.
                if (particularPrimaryPosition != state.primaryPosition ||
                    particularSecondaryPosition != state.secondaryPosition
                ) {
                    _uiState.value = state.copy(
                        primaryPosition = particularPrimaryPosition,
                        secondaryPosition = particularSecondaryPosition,
                    )
                    updateDrawingTimers(particularPrimaryPosition, particularSecondaryPosition, state.isAttached)
                }

                // While attached and both panes play, resync the secondary when it drifts
                // more than 50 ms from its offset position.
                if (state.isAttached && state.isPrimaryPlaying && state.isSecondaryPlaying && !state.isScrubbing) {
                    // For example, with the primary at 10000 and an offset of 2000, the secondary
                    // is expected at 8000. A secondary at 7930 is 70 ms off, which is over the 50
                    // ms limit and triggers a seek.
                    val expectedSecondaryPosition =
                        wrapPosition(nextPrimaryPosition - differenceBetweenVideos, state.secondaryDuration)
                    val drift = wrappedStep(
                        nextSecondaryPosition,
                        expectedSecondaryPosition,
                        state.secondaryDuration,
                    )
                    if (abs(drift) > 50) {
                        secondaryPlayer?.seekTo(expectedSecondaryPosition)
                    }
                }

                handler.postDelayed(this, 50L)
            }
        }
        handler.post(positionUpdateRunnable!!)
    }

    /**
     * After this, the next startPositionTracking call can post a fresh loop, since it checks for
     * null.
     */
    private fun stopPositionTracking() {
        positionUpdateRunnable?.let { handler.removeCallbacks(it) }
        positionUpdateRunnable = null
    }

    /**
     * Resolves videoPath against the app root, reads the duration key and always releases the
     * retriever. A missing file, a missing key or an unparsable value gives 0.
     */
    internal fun getVideoDuration(context: Context, video: Video): Long {
        return try {
            val retriever = android.media.MediaMetadataRetriever()
            val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
            val duration = try {
                retriever.setDataSource(videoFile.absolutePath)
                retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
            } finally {
                retriever.release()
            }
            duration?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            SentryLogcatAdapter.e("CompareViewModel", "Failed to get video duration", e)
            0L
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(
            errorMessage = null,
            voiceOverState = _uiState.value.voiceOverState.copy(errorMessage = null)
        )
    }

    /**
     * Called when configuration change starts.
     * Saves the current playback positions and playing states and pauses players.
     */
    fun onConfigurationChangeStarted() {
        // Save current playback positions
        val currentState = _uiState.value
        // Positions and playing flags are saved in state, which outlives the Activity, and
        // onConfigurationChangeCompleted restores them.
        _uiState.value = currentState.copy(
            configurationChangeInProgress = true,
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
        // Clears the saved values before restoring, so a second completion call does nothing.
        // Positions are re-seeked on whichever players are attached, and playback restarts only
        // for sides that were playing, under audio focus.
        val currentState = _uiState.value
        val savedPositions = currentState.savedPlaybackPositions
        val savedStates = currentState.savedPlaybackStates
        
        _uiState.value = currentState.copy(
            configurationChangeInProgress = false,
            savedPlaybackPositions = null,
            savedPlaybackStates = null
        )
        
        // Restore positions if saved
        savedPositions?.let { (primaryPos, secondaryPos) ->
            primaryPlayer?.seekTo(primaryPos)
            secondaryPlayer?.seekTo(secondaryPos)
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

    /**
     * Reads each tool's color from the same "<TOOL>_color" preference keys that selectDrawingColor
     * writes, falling back to the tool's default. If the selected tool is not in this list, the
     * drawing color becomes white.
     */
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
            val savedColor = MyApplication.sharedPrefs.getInt("${tool.name}_color", defaultColor)
            loadedColors[tool] = savedColor
        }
        val currentColor = loadedColors[_uiState.value.selectedDrawingTool] ?: Color.WHITE
        _uiState.value = _uiState.value.copy(
            toolColors = loadedColors,
            selectedDrawingColor = currentColor,
            recentDrawingTools = RecentDrawingTools.load(MyApplication.sharedPrefs)
        )
    }

    /**
     * As a when expression over the enum, this must name every DrawingTool, so adding a tool means
     * adding its default color here.
     */
    private fun getDefaultColorForTool(tool: DrawingTool): Int {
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

    /**
     * Skips videos that already exist locally or are already downloading. Each progress callback
     * replaces the video's entry, and a report of 100 or more triggers onDownloadComplete back in
     * viewModelScope.
     */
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
                    if (progress >= 100f) {
                        viewModelScope.launch {
                            onDownloadComplete(video)
                        }
                    }
                }
            }
        }
    }

    /**
     * Always drops the progress entry. Only when the video is still shown on a pane is it
     * re-indexed for that side and the loading and error state cleared.
     */
    private fun onDownloadComplete(video: Video) {
        clearVideoDownloadProgress(this, video)
        val state = _uiState.value
        val isPrimary = state.primaryVideo?.id == video.id
        if (!isPrimary && state.secondaryVideo?.id != video.id) return
        // The file is now local: index its frames and end the pane's loading state.
        indexFrames(video, isPrimary, MyApplication.instance)
        _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = null)
    }

    /**
     * Stops the position loop and pending timeouts before dropping players, so no callback runs
     * against a cleared view model. An active recording is cancelled rather than saved. Players
     * are paused but not released here, since the UI owns them.
     */
    override fun onCleared() {
        super.onCleared()
        stopPositionTracking()
        handler.removeCallbacks(finishPrimaryFinalSeek)
        handler.removeCallbacks(finishSecondaryFinalSeek)
        voiceOverTimerJob?.cancel()
        liveVoiceoverRecorder?.cancel()
        liveVoiceoverRecorder = null
        primaryPane = null
        secondaryPane = null
        resumePrimaryAfterAudioFocusGain = false
        resumeSecondaryAfterAudioFocusGain = false
        primaryPlayer?.pause()
        secondaryPlayer?.pause()
        audioFocusManager?.abandonFocus()
        audioFocusManager = null
        primaryPlayer = null
        secondaryPlayer = null
    }

    fun redoDrawing() {}
}
