/*
 * Drives the video editor screen: it loads a video row with its athlete and tags, binds an
 * ExoPlayer and mirrors its position, scrub, seek and buffering state into one EditorUiState flow
 * that the screen observes. Drawings on the DrawingView belong to a per-video annotation session
 * that is saved after a debounce, first to a local file tier and then, for a signed-in user with a
 * resolvable cloud id, to cloud storage. Failed batches are parked in a shared buffer and
 * recovered when the video is opened again. Voice-over recording mutes the player, records through
 * LiveVoiceoverRecorder or the older VoiceOverManager, and waits for a save-or-discard choice. A
 * saved take is stored through the storage repository or, after a timeout or error, as a new local
 * video row. The screen attaches the player, drawing view and recording surfaces through setter
 * calls, and most other public methods are event handlers that copy the current state with a few
 * fields changed.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.MyApplication.Companion.sharedPrefs
import com.velnevo.video_analysis_tool.MyApplication.Companion.sharedPrefsEditor
import com.velnevo.video_analysis_tool.annotations.AnnotationLoadState
import com.velnevo.video_analysis_tool.annotations.AnnotationSessionState
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.annotations.AnnotationWrite
import com.velnevo.video_analysis_tool.annotations.LocalAnnotationStore
import com.velnevo.video_analysis_tool.annotations.UnpersistedAnnotationBuffer
import com.velnevo.video_analysis_tool.annotations.mergeAnnotations
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.pose.PoseObservation
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.ui.shared.drawing.RecentDrawingTools
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverProcessingState
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverState
import com.velnevo.video_analysis_tool.utils.DamagedRecording
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.ExportUtils
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import com.velnevo.video_analysis_tool.utils.VideoUtils
import com.velnevo.video_analysis_tool.utils.VoiceOverManager
import com.velnevo.video_analysis_tool.utils.VoiceOverRecordingResult
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import com.velnevo.video_analysis_tool.utils.voiceover.LiveVoiceoverRecorder
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val ANNOTATION_SAVE_DEBOUNCE_MS = 1500L

class EditorViewModel : ViewModel() {
    private companion object {
        // Upper bound for waiting on the final scrub seek before forcing completion
        const val FINAL_SEEK_TIMEOUT_MS = 750L

        const val TAG = "EditorViewModel"
    }

    /**
     * Single mutable source of the screen state. It is internal so the action classes in this
     * package can read and replace it. Every update is a copy of the current value with some
     * fields changed, so two writers that copied the same old value overwrite each other's fields.
     */
    internal val _uiState = MutableStateFlow(EditorUiState())

    // --- Core Properties ---
    val uiState: StateFlow<EditorUiState> = _uiState.asStateFlow()

    // Live recording sources, set by setRecordingSources.
    private var playerTextureView: TextureView? = null

    /**
     * Recording needs this layer, the texture view and the drawing view together;
     * startVoiceOverRecording refuses to start while any of the three is null.
     */
    private var zoomableLayout: ZoomableLayout? = null
    private var drawingView: DrawingView? = null

    // ExoPlayer instance
    private var exoPlayer: ExoPlayer? = null

    /**
     * Set by initializeVideo; the video is looked up by path only when the id passed there is 0.
     */
    private var videoPath: String? = null

    /**
     * Id from the last initializeVideo call. setVideoIds looks this id up in the navigation list,
     * so initializeVideo has to set it before setVideoIds runs.
     */
    private var videoId: Int = 0

    /**
     * Last position sent by the seek bar, or the position a scrub started at. onSeekBarChange uses
     * it to drop repeated scrub positions, and onScrubStop hands it to the scrub state as the
     * final seek target.
     */
    private var lastProgress: Long = 0
    /**
     * Set when playback starts or a scrub begins; consumeVideoView reads and clears it.
     */
    private var watchedSomething = false

    // Whether the player is currently buffering
    private var isBuffering = false

    /**
     * Allows one re-prepare per player: onPlaybackError sets it, and setExoPlayer clears it for
     * each newly attached player.
     */
    private var playbackErrorRetried = false
    /**
     * Job loading the frame timeline for the slider. Starting another video cancels it, and
     * indexFrames also checks the video id before publishing.
     */
    private var frameTimelineJob: kotlinx.coroutines.Job? = null

    // Navigation callback for completion
    private var navigationCallback: ((Video) -> Unit)? = null

    private var mediaProjectionPermissionCallback: ((Intent) -> Unit)? = null

    /**
     * Main-looper handler that runs both the 50 ms position poll and the final-seek fallback, so
     * both touch the player and the UI state on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Scrubbing state
    private val scrubSeekState = ScrubSeekState()

    /**
     * Posted 750 ms after a scrub stops and removed again when the scrub completes or is
     * cancelled. It ends the scrub only when forceCompleteFinalSeek returns true.
     */
    private val finishFinalSeek = Runnable {
        if (scrubSeekState.forceCompleteFinalSeek()) {
            completeScrubSeek()
        }
    }

    /**
     * Counter shared by the recursive calls of processVideoWithRetry. It is reset to 0 on success,
     * in error handling, in processVideoSuccess and on user retry. With maxRetryAttempts at 3, a
     * missing file is checked four times in all before the error is shown.
     */
    private var processingRetryCount = 0
    private val maxRetryAttempts = 3
    /**
     * Upper bound for turning a finished recording into the save dialog. The job started in
     * onVoiceOverRecordingComplete calls handleProcessingTimeout if this time elapses first.
     */
    private val processingTimeoutMs = 30_000L // 30 seconds
    private var processingTimeoutJob: kotlinx.coroutines.Job? = null

    // State management layer
    private val annotationState = AnnotationSessionState()

    /**
     * The one buffer reached through UnpersistedAnnotationBuffer.shared, not owned by this
     * ViewModel. writeAndTrack stores a video's shapes here when a write fails and clears them
     * when one succeeds. startAnnotationSession recovers them when that video is opened again.
     */
    private val unpersistedAnnotations = UnpersistedAnnotationBuffer.shared // Un-persisted buffer

    // Local-first annotation persistence.
    private val localAnnotations by lazy {
        // Created on first use, with its files in an annotations folder under the app's files
        // directory. Every load, save, delete and quarantine call on it is wrapped in
        // Dispatchers.IO.
        LocalAnnotationStore(
            directory = java.io.File(com.velnevo.video_analysis_tool.MyApplication.instance.filesDir, "annotations")
        )
    }
    /**
     * Debounced save job. It is replaced on each edit, so only the last edit in a burst leads to a
     * save.
     */
    private var annotationSaveJob: kotlinx.coroutines.Job? = null

    /**
     * Position poll created by setExoPlayer. Callers test isInitialized before removing it because
     * it does not exist until a player has been attached.
     */
    private lateinit var runnable: Runnable

    /**
     * Truncates to whole seconds: 125_400 ms gives 125 s, which is 2 minutes and 5 seconds, shown
     * as "02:05". Minutes are not capped, so 6_000_000 ms gives "100:00".
     * StartVoiceOverTimerAction calls this once per second.
     */
    internal fun formatRecordingDuration(elapsedTimeMs: Long): String {
        val totalSeconds = elapsedTimeMs / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        // Format the string as MM:SS
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Set only while a live recording runs. stopVoiceOverRecording clears it before stopping, so
     * the recorder's stop path runs once per take.
     */
    private var liveVoiceoverRecorder:
            com.velnevo.video_analysis_tool.utils.voiceover.LiveVoiceoverRecorder? = null
    /**
     * Rebuilt on each initializeVideo call with that call's context. It serves the legacy stop
     * path, permission results and the reset after a discard.
     */
    private var voiceOverManager: com.velnevo.video_analysis_tool.utils.VoiceOverManager? = null
    /**
     * Ticks the recording duration shown in the UI; stop, cleanup and onCleared cancel it.
     */
    private var voiceOverTimerJob: kotlinx.coroutines.Job? = null

    // Video content dimensions.
    private var videoContentWidth: Float = 0f
    /**
     * Last content size reported by onVideoSizeChanged. It is kept so a drawing view attached
     * later by setDrawingView gets the same size.
     */
    private var videoContentHeight: Float = 0f

    /**
     * Pose provider handed to the live recorder when a voice-over starts; it may be null.
     */
    private var poseSource: (() -> PoseObservation?)? = null

    /**
     * Called with the current video's id and the chosen video's id when a compare partner is
     * picked.
     */
    private var compareNavigationCallback: ((Int, Int) -> Unit)? = null

    /**
     * Loads a video by id, or by path when the id is 0, and sets up everything that depends on it.
     * The loading runs inside viewModelScope, so callers get control back before the video is
     * loaded. Exceptions thrown in that chain end with errorMessage set and isLoading false.
     */
    fun initializeVideo(videoId: Int, videoPath: String?, context: Context) {
        Log.d("EditorViewModel", "initializeVideo called with videoId: $videoId, videoPath: $videoPath")
        // Check if we're already initialized with the same video
        if (_uiState.value.video != null && _uiState.value.video?.id == videoId && !_uiState.value.isLoading) {
            // Reached when the same video is already shown and no longer loading. The ids and path
            // are refreshed and a new VoiceOverManager is built for the given context, while the
            // player, annotations and timeline stay as they are.
            Log.d("EditorViewModel", "Video already loaded, skipping re-initialization")
            this.videoId = videoId
            this.videoPath = videoPath
            this.voiceOverManager = VoiceOverManager(context)
            return
        }

        this.videoId = videoId
        this.videoPath = videoPath
        // The old timeline is cancelled and the position and timeline cleared first, so nothing
        // from the previous video shows while the new one loads.
        frameTimelineJob?.cancel()
        _uiState.value = _uiState.value.copy(currentPosition = 0L, frameTimeline = null)
        voiceOverManager = VoiceOverManager(context)

        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true)
                
                // The id wins over the path: with videoId 12 the path is ignored. With id 0 and a
                // null or empty path, the result is null and the not-found branch runs.
                val video = when {
                    videoId != 0 -> {
                        Log.d("EditorViewModel", "Loading video by ID: $videoId")
                        MyApplication.db.videoDao().findById(videoId)
                    }
                    videoPath?.isNotEmpty() == true -> {
                        Log.d("EditorViewModel", "Loading video by path: $videoPath")
                        MyApplication.db.videoDao().findByPath(videoPath)
                    }
                    else -> {
                        SentryLogcatAdapter.w("EditorViewModel", "No video ID or path provided")
                        null
                    }
                }

                if (video != null) {
                    Log.d("EditorViewModel", "Video found: ${video.title}, path: ${video.videoPath}")
                    // Update last viewed
                    video.lastViewed = Date()
                    // lastViewed is written back before the file check, so the row is marked as
                    // viewed even when its file turns out to be missing.
                    MyApplication.db.videoDao().update(video)

                    // Load athlete and tags
                    val athlete = if (video.cloudAthleteIds.isEmpty()) {
                        Log.d("EditorViewModel", "No athlete associated with video")
                        null
                    } else {
                        Log.d("EditorViewModel", "Loading athlete for cloudId: ${video.cloudAthleteIds[0]}")
                        // Only the first cloud athlete id is looked up, so a video with several
                        // ids shows the first one's athlete.
                        MyApplication.db.athleteDao().getByCloudId(video.cloudAthleteIds[0])
                    }
                    val tags = if (video.tags.isEmpty()) {
                        emptyList()
                    } else {
                        // Names for which getByName gives no row are dropped by mapNotNull, so
                        // currentTags can be shorter than video.tags.
                        video.tags.mapNotNull { MyApplication.db.tagDao().getByName(it) }
                    }

                    // Check if video file exists
                    val exists = if (video.videoPath.isNotEmpty()) {
                        // The stored path is relative to the app root directory.
                        val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
                        val fileExists = videoFile.exists()
                        Log.d("EditorViewModel", "Video file exists: $fileExists at ${videoFile.absolutePath}")
                        fileExists
                    } else {
                        SentryLogcatAdapter.w("EditorViewModel", "Video has empty path")
                        false
                    }
                    // A stored rate of 0 or less falls back to 30 fps: frameRate 0 gives 30f and
                    // 60 gives 60f. onPlayerVideoFrameRateChanged later replaces it with the rate
                    // the player reports.
                    val frameRateValue = video.frameRate.takeIf { it > 0 }?.toFloat() ?: 30f

                    // Update UI state
                    _uiState.value = _uiState.value.copy(
                        video = video,
                        currentAthlete = athlete,
                        currentTags = tags,
                        isLoading = false,
                        errorMessage = if (!exists && video.cloudId == null) "Video file not found" else null,
                        videoFrameRate = frameRateValue
                    )

                    // The timeline is indexed only for a file that is on disk; a video that still
                    // needs downloading gets none here.
                    if (exists) {
                        // Index frames for the timeline slider
                        indexFrames(
                            File(MyApplication.getRootDir(context), video.videoPath),
                            video.id
                        )
                    }

                    // Track analytics for video open
                    AnalyticsService.trackAnalysisOpened(
                        videoId = video.id.toString(),
                        videoCloudUuid = video.cloudUuid
                    )

                    Log.d("EditorViewModel", "Video loaded successfully, UI state updated")

                    // Load drawing settings
                    loadDrawingSettings()

                    // Start annotation session
                    startAnnotationSession(video)

                    // If video file doesn't exist locally but exists in cloud, show download dialog
                    if (!exists && (video.cloudId != null || video.videoUrl.isNotEmpty())) {
                        // The dialog condition also accepts a non-empty videoUrl, so a row with no
                        // cloudId but with a URL gets both the not-found error and the dialog. The
                        // flag is set only after startAnnotationSession returns, and that includes
                        // the local and cloud annotation loads.
                        Log.d("EditorViewModel", "Video file not found locally, showing download dialog")
                        _uiState.value = _uiState.value.copy(
                            showDownloadDialog = true
                        )
                    }

                } else {
                    SentryLogcatAdapter.e("EditorViewModel", "Video not found in database")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Video not found"
                    )
                }
            } catch (e: Exception) {
                // Any exception in the load chain, including one from startAnnotationSession, ends
                // loading with that exception's message.
                SentryLogcatAdapter.e("EditorViewModel", "Error loading video", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.message ?: "Unknown error occurred"
                )
            }
        }
    }

    /**
     * Loads the frame timeline in the background and publishes it only when loading produced one
     * and the shown video is still forVideoId. For example, a timeline for video 5 that finishes
     * after the user moved to video 6 is dropped. Starting a new index cancels the previous one.
     */
    private fun indexFrames(file: File, forVideoId: Int) {
        frameTimelineJob?.cancel()
        frameTimelineJob = viewModelScope.launch {
            val timeline = loadFrameTimeline(file)
            if (timeline == null) return@launch
            val current = _uiState.value.video
            if (current?.id != forVideoId) return@launch
            _uiState.value = _uiState.value.copy(frameTimeline = timeline)
        }
    }

    /**
     * Set the ExoPlayer instance
     */
    fun setExoPlayer(player: ExoPlayer) {
        // A newly attached player gets a fresh retry and a cleared failure flag.
        playbackErrorRetried = false
        if (_uiState.value.isPlaybackFailed) {
            _uiState.value = _uiState.value.copy(isPlaybackFailed = false)
        }
        // The position is kept across player swaps: a replacement player is moved to where the old
        // one was, for example 4_200 ms. A position of 0 leaves the new player at its start.
        val position = _uiState.value.currentPosition.coerceAtLeast(0L)
        // Stop the previous position polling and any pending final seek before switching players.
        if (::runnable.isInitialized) handler.removeCallbacks(runnable)
        handler.removeCallbacks(finishFinalSeek)
        // The incoming player may still have scrubbing mode on. It is switched off and the scrub
        // state reset, so no scrub carries over to this player.
        if (!player.isReleased && player.isScrubbingModeEnabled) {
            player.isScrubbingModeEnabled = false
        }
        scrubSeekState.reset()

        this.exoPlayer = player
        lastProgress = position
        _uiState.value =
            _uiState.value.copy(
                currentPosition = position,
                isScrubbing = false,
                isSeeking = false,
            )
        if (position > 0L) player.seekTo(position)

        // Start position updater as a separate runnable
        runnable =
            object : Runnable {
                // Runs every 50 ms on the main looper while a player is attached. Once
                // clearExoPlayer sets the field to null, the let body is skipped, nothing is
                // re-posted and the loop ends by itself. Updates are held back during buffering,
                // scrubbing and the final seek, so a player position from before the seek lands is
                // not written into currentPosition.
                override fun run() {
                    exoPlayer?.let { player ->
                        val currentPos = player.currentPosition
                        // Don't update if ExoPlayer is buffering, scrubbing, or seeking
                        if (!isBuffering && !_uiState.value.isScrubbing && !_uiState.value.isSeeking) {
                            _uiState.value = _uiState.value.copy(currentPosition = currentPos)
                            updateDrawingPosition(currentPos)
                        }

                        // Reschedule every 50ms (1/20th of a second)
                        handler.postDelayed(runnable, 50)
                    }
                }
            }.also { handler.post(it) }

        Log.d("EditorViewModel", "ExoPlayer set and position tracking started")
    }

    /** ExoPlayer reported a playback error. Re-prepares once; permanent after that. */
    fun onPlaybackError(message: String?) {
        io.sentry.android.core.SentryLogcatAdapter.e("EditorViewModel", "Playback error: $message")
        if (!playbackErrorRetried) {
            playbackErrorRetried = true
            Log.d("EditorViewModel", "Re-preparing after playback error")
            // With no player attached, the one retry is still used up.
            exoPlayer?.prepare()
            return
        }
        // Second failure: treat the player as dead. Cancel the pending final seek, clear the
        // scrub state and mark playback as failed with the damaged-video message.
        scrubSeekState.reset()
        handler.removeCallbacks(finishFinalSeek)
        _uiState.value =
            _uiState.value.copy(
                isScrubbing = false,
                isSeeking = false,
                errorMessage = "This video is damaged and cannot be played.",
                isPlaybackFailed = true,
            )
    }

    // Show the damaged-recording message, worded by DamagedRecording for the playable length.
    fun onRecordingDamaged(playableMs: Long) {
        _uiState.value = _uiState.value.copy(
            errorMessage = DamagedRecording.message(playableMs),
        )
    }

    /** Clears the error message. */
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /** True when playback has permanently failed or the player is idle. */
    private fun playerIsDead(): Boolean =
        _uiState.value.isPlaybackFailed || exoPlayer?.playbackState == Player.STATE_IDLE

    /**
     * Handle scrub start event
     */
    fun onScrubStart() {
        // Scrubbing needs a live player. With no player, or with a failed or idle one, nothing
        // changes; onSeekBarChange also refuses while the player is dead.
        val player = exoPlayer ?: return
        if (playerIsDead()) {
            io.sentry.android.core.SentryLogcatAdapter.w("EditorViewModel", "Scrub refused — the player has no picture to give")
            return
        }
        Log.d("EditorViewModel", "Starting scrub: selected=${_uiState.value.videoFrameRate}, stored=${_uiState.value.video?.frameRate}, player=${player.videoFormat?.frameRate}")

        // The scrub state is told whether the player was playing and where it was. Only when it
        // returns a start position is the player paused, scrubbing mode turned on and the UI
        // switched to scrubbing. A pending fallback from an earlier scrub is removed so it cannot
        // end this one.
        scrubSeekState.start(player.isPlaying, player.currentPosition)?.let { initial ->
            watchedSomething = true
            handler.removeCallbacks(finishFinalSeek)
            lastProgress = initial.positionMs
            player.pause()
            // Scrubbing mode for the drag; onScrubStop turns it off again.
            player.isScrubbingModeEnabled = true
            _uiState.value =
                _uiState.value.copy(
                    isScrubbing = true,
                    isSeeking = false,
                    currentPosition = initial.positionMs,
                )
        }
    }

    /**
     * Finalize scrub operation
     */
    fun onScrubStop() {
        val player = exoPlayer ?: return
        // The final target is built from lastProgress, the last position onSeekBarChange sent
        // during the drag. On a null result nothing changes.
        val final = scrubSeekState.stop(lastProgress)
        if (final == null) return
        handler.removeCallbacks(finishFinalSeek)
        player.pause()
        // isSeeking stays true until the seek completes, which keeps the position poll from
        // writing pre-seek positions into currentPosition.
        _uiState.value =
            _uiState.value.copy(
                isScrubbing = false,
                isSeeking = true,
                currentPosition = final.positionMs,
            )
        player.seekTo(final.positionMs)
        // Scrubbing mode only for the drag.
        player.isScrubbingModeEnabled = false
        // Fallback: finish the scrub after 750 ms.
        handler.postDelayed(finishFinalSeek, 750L)
    }

    /** Route the recording surface and pose source in. */
    fun setRecordingSources(
        textureView: TextureView,
        zoomLayer: ZoomableLayout,
        poseSource: (() -> PoseObservation?)?,
    ) {
        // All three are read only when a voice-over starts. Until this is called,
        // startVoiceOverRecording reports that the video is not ready.
        playerTextureView = textureView
        zoomableLayout = zoomLayer
        this.poseSource = poseSource
    }

    /**
     * Attaching a view pushes the remembered content size and the current session shapes into it,
     * then routes its edits to the annotation state. Every edit restarts the 1.5 s save debounce,
     * whatever onEdited returns.
     */
    fun setDrawingView(drawingView: DrawingView) {
        this.drawingView = drawingView
        drawingView.setVideoContentSize(videoContentWidth, videoContentHeight)
        drawingView.setShapes(annotationShapes)
        drawingView.setOnShapesChanged { shapes ->
            annotationState.onEdited(shapes).let { scheduleAnnotationSave() }
        }
    }

    /**
     * Called by the 50 ms poll and by seek-bar changes, so drawings and the timer overlay follow
     * the video position.
     */
    private fun updateDrawingPosition(positionMs: Long) {
        drawingView?.setCurrentVideoPosition(positionMs)
        drawingView?.updateTimerText(positionMs)
    }

    fun onVideoSizeChanged(width: Float, height: Float) {
        videoContentWidth = width
        videoContentHeight = height
        drawingView?.setVideoContentSize(width, height)
    }

    private val annotationShapes: List<AnnotationShapeV2>
        get() = annotationState.shapes

    /**
     * Switches the annotation session to this video and layers its shapes from three sources in
     * order: the unpersisted buffer, the local store, then the cloud. Each result call is given
     * the session number taken at the start, and the view is updated only when the state hands
     * back shapes. The explicit isCurrent checks stop the cloud steps once another session has
     * begun.
     */
    private suspend fun startAnnotationSession(video: Video) {
        // A save still waiting in the debounce is cancelled. The write that beginSession returns
        // for the previous video runs in a separate CoroutineScope on Main rather than in
        // viewModelScope, so neither this load nor the clearing of the ViewModel cancels it.
        annotationSaveJob?.cancel()

        // A signed-out user has a null id, which skips the cloud steps below.
        val userID = MyApplication.userRepository.currentUser?.userID
        // Persist any shapes the previous video's debounce never got to flush.
        annotationState.beginSession(video.id)?.let { write ->
            CoroutineScope(Dispatchers.Main).launch { writeAndTrack(userID, write) }
        }
        // Clear the view before any load result can arrive.
        drawingView?.setShapes(emptyList())
        // Session number of the new video; every later result is tagged with it.
        val session = annotationState.session

        // Shapes a cancelled save never persisted.
        val recovered = unpersistedAnnotations.recover(video.id)
        // Recovered shapes count as unsaved, so a save is scheduled right after they are shown.
        annotationState.onUnpersistedRecovered(session, recovered)?.let { shapes ->
            drawingView?.setShapes(shapes)
            scheduleAnnotationSave()
        }

        // Local device cache, read off the main thread.
        val held = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            localAnnotations.load(video.id)
        }
        // Shapes from the local load for this session are shown and saved again. This step comes
        // before any network step, so a signed-out user still sees local shapes.
        annotationState.onLocalLoadResult(session, held)?.let { shapes ->
            drawingView?.setShapes(shapes)
            scheduleAnnotationSave()
        }
        if (!annotationState.isCurrent(session) || userID == null) return
        val storageRepository = MyApplication.storageRepository
        // Map the video to its cloud id before loading its annotations.
        storageRepository.resolveVideoUuid(video)?.let { uuid ->
            // Re-check: the resolve suspends, so the session may have moved on.
            if (!annotationState.isCurrent(session)) return
            // The uuid is passed to onCloudLoadResult together with the loaded shapes. A save is
            // scheduled again only when local edits remain unsaved after the merge into the state.
            val shapes = MyApplication.storageRepository.loadAnnotations(userID, uuid)
            annotationState.onCloudLoadResult(session, uuid, shapes)?.let { loaded ->
                drawingView?.setShapes(loaded)
                // Save again if local edits are still unsaved.
                if (annotationState.isDirty) scheduleAnnotationSave()
            }
        }
    }

    /** Writes a batch of annotations and records which videos still hold unsaved shapes. */
    private suspend fun writeAndTrack(
        userId: String?, write: AnnotationWrite
    ): List<AnnotationShapeV2>? = performWrite(userId, write)
        .also { saved ->
            if (saved == null) {
                // A failed write leaves the whole batch in the shared buffer under its video id,
                // and the next startAnnotationSession for that video recovers it.
                unpersistedAnnotations.remember(write.videoId, write.shapes)
            } else {
                // A saved batch removes any earlier leftover for the same video.
                unpersistedAnnotations.clear(write.videoId)
            }
        }

    /**
     * Handles a merge write whose existing annotations could not be read. Parking the
     * new shapes in the quarantine is what keeps them recoverable; overwriting the
     * bundle would destroy whatever shapes sit on disk but failed to parse.
     * Always returns null, so the write counts as not saved.
     */
    private suspend fun parkUnreadable(userId: String?, write: AnnotationWrite): Nothing? {
        // quarantine returns false when it could not store the shapes; that is only logged, and
        // the method still returns null.
        val parked = withContext(Dispatchers.IO) {
            localAnnotations.quarantine(write.videoId, write.shapes)
        }
        if (!parked) {
            Log.e("EditorViewModel", "Could not park annotations for video ${write.videoId}")
        }
        // Without a video uuid or a user there is no cloud copy to write.
        val videoUuid = write.videoUuid ?: return null
        val resolvedUserId = userId ?: return null
        // With a cloud identity, the new shapes go to the cloud unmerged. The result of that save
        // is ignored, so the video stays marked unsaved either way.
        MyApplication.storageRepository.saveAnnotations(resolvedUserId, videoUuid, write.shapes)
        return null
    }

    /**
     * Writes a batch of annotations through the local tier and, when there is a cloud
     * identity, to cloud storage.
     *
     * With [AnnotationWrite.mergeWithExisting] the new shapes are merged into the stored
     * ones. Returns the written shapes only when they reached storage: with a user and a
     * video uuid that means the cloud save, otherwise the local save; null otherwise.
     */
    private suspend fun performWrite(
        userId: String?, write: AnnotationWrite
    ): List<AnnotationShapeV2>? {
        // With merging, stored shapes A and B plus a new batch C are written as
        // mergeAnnotations([A, B], [C]). Without merging, the batch [C] is written as given.
        val shapesToWrite = if (write.mergeWithExisting) {
            val stored = withContext(Dispatchers.IO) {
                localAnnotations.load(write.videoId)
            }
            when (stored) {
                // Destructive-write guard: a stored bundle that could not be read is
                // never overwritten. The new shapes are parked in the quarantine instead,
                // and the video still counts as unsaved.
                null -> return parkUnreadable(userId, write)
                else -> mergeAnnotations(stored, write.shapes)
            }
        } else {
            write.shapes
        }
        // Tier one: always persist locally.
        val localSaved = withContext(Dispatchers.IO) {
            localAnnotations.save(write.videoId, shapesToWrite)
        }
        val videoUuid = write.videoUuid
        if (videoUuid == null || userId == null) {
            // No cloud identity: the local tier is the whole persistence story, so a
            // successful local save counts as saved.
            return shapesToWrite.takeIf { localSaved }
        }
        // Offline example: a signed-in user with a known uuid whose cloud save fails keeps the
        // local copy and gets null back. writeAndTrack then parks the batch in the unpersisted
        // buffer.
        val cloudSaved = MyApplication.storageRepository.saveAnnotations(userId, videoUuid, shapesToWrite)
        if (!cloudSaved) return null
        // The cloud bundle is authoritative again, so the per-video local copy is dropped.
        withContext(Dispatchers.IO) {
            localAnnotations.delete(write.videoId)
        }
        return shapesToWrite
    }

    /**
     * The video's cloud annotation bundle uuid: the value already held by the annotation
     * state, otherwise resolved from a fresh read of the video's local row.
     */
    private suspend fun resolveAnnotationUuid(video: Video): String? =
        annotationState.videoUuid ?: try {
            // The row is read again from the database instead of using the Video held in state, so
            // a change made to the row after it was loaded reaches resolveVideoUuid. A failed read
            // is logged and gives null, which makes saveAnnotations skip the cloud load.
            MyApplication.db.videoDao().findById(video.id)
        } catch (e: Exception) {
            Log.e("EditorViewModel", "Could not re-read video ${video.id}: ${e.message}")
            null
        }?.let { MyApplication.storageRepository.resolveVideoUuid(it) }

    /**
     * Debounces saves by 1500 ms: edits at 0, 1000 and 2000 ms each cancel and restart the job,
     * which leaves one save at 3500 ms. The session is captured when the save is scheduled, so a
     * save scheduled before a video switch does nothing in saveAnnotations.
     */
    private fun scheduleAnnotationSave() {
        annotationSaveJob?.cancel()
        val session = annotationState.session
        annotationSaveJob = viewModelScope.launch {
            delay(1500)
            saveAnnotations(session)
        }
    }

    /**
     * Writes the pending batch for the given session. Both the local load and, for a signed-in
     * user, the cloud load are first brought into the state, and a load that has not finished is
     * done here before pendingWrite is built. Every suspension is followed by a session check.
     */
    private suspend fun saveAnnotations(session: Int) {
        if (!annotationState.isDirty) return
        if (!annotationState.isCurrent(session)) return
        // The state's video supplies the id for the local load and the row for the uuid lookup.
        val video = _uiState.value.video ?: return
        val userId = MyApplication.userRepository.currentUser?.userID

        if (annotationState.localLoadState !== AnnotationLoadState.LOADED) {
            val loaded = withContext(Dispatchers.IO) {
                localAnnotations.load(video.id)
            }
            annotationState.onLocalLoadResult(session, loaded)?.let {
                drawingView?.setShapes(it)
            }
            if (!annotationState.isCurrent(session)) return
        }
        // A uuid that cannot be resolved only skips the cloud load; the write below still goes
        // ahead.
        if (userId != null && annotationState.cloudLoadState !== AnnotationLoadState.LOADED) {
            val annotationUuid = resolveAnnotationUuid(video)
            if (annotationUuid != null && annotationState.isCurrent(session)) {
                val loaded = MyApplication.storageRepository.loadAnnotations(userId, annotationUuid)
                annotationState.onCloudLoadResult(session, annotationUuid, loaded)?.let {
                    drawingView?.setShapes(it)
                }
            }
        }
        if (!annotationState.isCurrent(session)) return
        // A null pendingWrite ends the save without writing.
        val write = annotationState.pendingWrite() ?: return
        val merged = writeAndTrack(userId, write)
        // A failed write is not reported to the annotation state. writeAndTrack has already placed
        // the batch in the unpersisted buffer, and no retry is scheduled here.
        if (merged == null) return
        annotationState.onWritePersisted(session, write, merged)
        // The persisted result can differ from the batch, for example after a merge with stored
        // shapes, so the view is refreshed from the state when the two no longer match.
        if (annotationState.shapes != write.shapes) {
            drawingView?.setShapes(annotationState.shapes)
        }
    }

    /**
     * Writes pending edits at once instead of waiting for the debounce; the screen pause handler
     * and onCleared call it. The save runs in its own Main scope rather than in viewModelScope, so
     * clearing the ViewModel does not cancel it.
     */
    fun flushAnnotations() {
        annotationSaveJob?.cancel()
        if (!annotationState.isDirty) return
        val session = annotationState.session
        CoroutineScope(Dispatchers.Main).launch {
            saveAnnotations(session)
        }
    }

    /**
     * Called by the screen for each seek discontinuity. It ends the final scrub seek when the
     * scrub state accepts the position as that seek's end.
     */
    fun onSeekPositionDiscontinuity(positionMs: Long) {
        if (scrubSeekState.completeFinalSeek(positionMs)) {
            completeScrubSeek()
        }
    }

    /**
     * Shared end of a scrub for both the discontinuity path and the fallback path. The fallback is
     * removed, and isSeeking is cleared so the position poll resumes. Playback restarts when the
     * scrub state says it should.
     */
    private fun completeScrubSeek() {
        handler.removeCallbacks(finishFinalSeek)
        _uiState.value = _uiState.value.copy(isSeeking = false)
        if (scrubSeekState.shouldResumePlayback()) {
            exoPlayer?.play()
        }
    }

    /**
     * Detaches a player only if it is the one held, so a late call for an older player after
     * setExoPlayer installed a new one changes nothing. Dropping the reference also stops the
     * position poll at its next tick; the player itself is not released here.
     */
    fun clearExoPlayer(player: ExoPlayer) {
        if (exoPlayer !== player) return
        handler.removeCallbacks(finishFinalSeek)
        if (!player.isReleased && player.isScrubbingModeEnabled) {
            player.isScrubbingModeEnabled = false
        }
        scrubSeekState.reset()
        exoPlayer = null
        _uiState.value = _uiState.value.copy(
            isPlaying = false,
            isLoading = false,
            isScrubbing = false,
            isSeeking = false
        )
    }

    /**
     * Buffering holds back the position poll, and READY also publishes the duration and the
     * player's frame rate. isLoading is rewritten on every call and is true only while buffering.
     */
    fun onPlaybackStateChanged(playbackState: Int) {
        Log.d("EditorViewModel", "Playback state changed: $playbackState")
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                isBuffering = true
            }
            Player.STATE_READY -> {
                exoPlayer?.let { player ->
                    val frameRate = player.videoFormat?.frameRate
                    // player.duration may be negative while it is unknown. maxOf keeps the stored
                    // duration at 0 or more, which onSeekBarChange needs for its clamp range.
                    _uiState.value = _uiState.value.copy(
                        duration = maxOf(0L, player.duration)
                    )
                    onPlayerVideoFrameRateChanged(frameRate)
                    isBuffering = false
                }
            }
            Player.STATE_ENDED -> {
                isBuffering = false
            }
            Player.STATE_IDLE -> {
                isBuffering = false
            }
        }

        _uiState.value = _uiState.value.copy(isLoading = playbackState == Player.STATE_BUFFERING)
    }

    /**
     * Updates the video frame rate used for frame stepping from the player's reported value.
     * Non-finite or non-positive values are ignored.
     */
    fun onPlayerVideoFrameRateChanged(reportedFrameRate: Float?) {
        // Example: a video stored at 30 fps whose player reports 59.94 switches frame stepping to
        // 59.94f. A null, NaN, infinite, zero or negative report keeps the current rate, and an
        // equal rate emits no new state.
        val reportedFps = reportedFrameRate
            ?.takeIf { it.isFinite() && it > 0f }
        if (reportedFps != null) {
            val previousState = _uiState.value
            Log.d(
                "EditorViewModel",
                "Updating scrub FPS: stored=${previousState.video?.frameRate}, previous=${previousState.videoFrameRate}, player=$reportedFps"
            )
            if (previousState.videoFrameRate == reportedFps) return
            _uiState.value = previousState.copy(videoFrameRate = reportedFps)
        }
    }

    /**
     * Returns whether playback has started since the last call, and clears the flag.
     */
    fun consumeVideoView(): Boolean {
        val watched = watchedSomething
        watchedSomething = false
        return watched
    }

    /**
     * Each start of playback logs an analytics event and marks the video as watched for
     * consumeVideoView.
     */
    fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            watchedSomething = true
            MyApplication.logAnalyticsEvent(
                AnalyticsEvent.AnalysisPlayStarted
            )
        }
        _uiState.value = _uiState.value.copy(isPlaying = isPlaying)
    }

    /**
     * Same rule as after loading: a cloudId or a non-empty videoUrl offers the download, and
     * anything else shows a plain error.
     */
    fun onVideoFileNotFound() {
        val video = _uiState.value.video
        if (video != null && (video.cloudId != null || video.videoUrl.isNotEmpty())) {
            Log.d("EditorViewModel", "Video file not found, but cloud version available - showing download dialog")
            _uiState.value = _uiState.value.copy(showDownloadDialog = true)
        } else {
            _uiState.value = _uiState.value.copy(
                errorMessage = "Video file not found and no cloud version available."
            )
        }
    }

    fun onDownloadDialogDismiss() {
        _uiState.value = _uiState.value.copy(showDownloadDialog = false)
    }

    // region Video Download

    /**
     * Starts downloading the current video.
     */
    fun startVideoDownload(context: Context) {
        // With no video loaded nothing happens. Otherwise progress and the download flag are set
        // before the launch, so the UI shows 0 % at once; StartVideoDownloadAction then updates
        // and clears them.
        val currentVideo = _uiState.value.video ?: return
        Log.d(TAG, "Starting video download for: ${currentVideo.title}")
        _uiState.value = _uiState.value.copy(downloadProgress = 0, isDownloading = true)

        viewModelScope.launch {
            StartVideoDownloadAction(currentVideo, context, this@EditorViewModel).run()
        }
    }

    /** The screen left: playback stops and unsaved drawings are written. */
    fun onScreenPaused() {
        // pauseVideo also cancels any scrub, so a drag cut short by leaving the screen does not
        // restart playback later through completeScrubSeek.
        pauseVideo()
        flushAnnotations()
    }

    fun onScreenResumed() {
        // Recent tools are reloaded from preferences, since they are saved there, and are
        // published only when they differ from the state.
        val freshTools = RecentDrawingTools.load(sharedPrefs)
        if (freshTools == _uiState.value.recentDrawingTools) return
        _uiState.value = _uiState.value.copy(recentDrawingTools = freshTools)
    }

    /**
     * Reads the default tool and each tool's colour from shared preferences. A missing
     * default_tool gives STRAIGHT_LINE, and so does a name fromString does not know. Each colour
     * is stored under the tool name plus "_color", for example ANGLE_color, and
     * getDefaultColorForTool supplies it when unset. onColorSelected writes the same keys.
     */
    private fun loadDrawingSettings() {
        val savedToolName = sharedPrefs.getString("default_tool", "STRAIGHT_LINE")
        val initialTool = DrawingTool.fromString(savedToolName!!) ?: DrawingTool.STRAIGHT_LINE

        val toolColors = listOf(
            DrawingTool.STRAIGHT_LINE, DrawingTool.FREE_LINE,
            DrawingTool.SQUARE, DrawingTool.CIRCLE,
            DrawingTool.ANGLE, DrawingTool.TIMER,
            DrawingTool.STRAIGHT_ARROW, DrawingTool.FREE_DRAW_ARROW
        ).associateWith { tool ->
            sharedPrefs.getInt(tool.name + "_color", getDefaultColorForTool(tool))
        }

        val currentColor = toolColors[initialTool] ?: -1

        _uiState.value = _uiState.value.copy(
            selectedDrawingTool = initialTool,
            selectedDrawingColor = currentColor,
            toolColors = toolColors,
            recentDrawingTools = RecentDrawingTools.load(sharedPrefs)
        )
    }

    /**
     * The when covers every DrawingTool without an else, so adding a tool to the enum fails to
     * compile until it gets a default colour here.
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
    // endregion

    // region Video navigation
    /**
     * Pass the list of video IDs for previous/next navigation.
     */
    fun setVideoIds(videoIds: List<Int>) {
        // Example: ids [4, 7, 9] with the current id 7 give index 1, which enables both
        // directions. Id 9 gives index 2 and disables next. An id not in the list gives -1 and
        // disables both.
        val currentIndex = videoIds.indexOf(videoId)
        _uiState.value = _uiState.value.copy(
            videoIds = videoIds,
            currentVideoIndex = currentIndex,
            canNavigatePrevious = currentIndex > 0,
            canNavigateNext = currentIndex >= 0 && currentIndex < videoIds.size - 1
        )
    }

    // region Playback Controls

    fun onPlayPauseClick() {
        // At the end of the video a tap restarts from 0. Otherwise playWhenReady is set to the
        // opposite of the current playing state.
        exoPlayer?.let { player ->
            if (!player.isPlaying && player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0)
            }
            player.playWhenReady = !player.isPlaying
        }
    }

    fun onSpeedChange(speed: Float) {
        // A single-argument PlaybackParameters sets the speed and keeps the pitch at 1.
        exoPlayer?.setPlaybackParameters(PlaybackParameters(speed))
        _uiState.value = _uiState.value.copy(playbackSpeed = speed)
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoPlaybackSpeedChanged)
    }

    /**
     * Cancelling the scrub here means a pending final seek can no longer restart playback through
     * completeScrubSeek.
     */
    fun pauseVideo() {
        exoPlayer?.playWhenReady = false
        cancelScrub()
    }

    /**
     * Drops the scrub without seeking: the fallback is removed, scrubbing mode is turned off on a
     * player that is not released, and both UI flags are cleared.
     */
    private fun cancelScrub() {
        handler.removeCallbacks(finishFinalSeek)
        exoPlayer?.let {
            if (!it.isReleased && it.isScrubbingModeEnabled) {
                it.isScrubbingModeEnabled = false
            }
        }
        scrubSeekState.reset()
        _uiState.value = _uiState.value.copy(isScrubbing = false, isSeeking = false)
    }

    /**
     * Stops playback, the position poll and any voice-over recording together with its timer.
     * Unlike onCleared, it neither flushes annotations nor releases the player. The result of the
     * legacy manager's stop is ignored.
     */
    fun cleanup() {
        pauseVideo()
        if (::runnable.isInitialized) handler.removeCallbacks(runnable)
        liveVoiceoverRecorder?.cancel()
        liveVoiceoverRecorder = null
        voiceOverManager?.stopRecording { _ -> }
        voiceOverTimerJob?.cancel(); voiceOverTimerJob = null

    }

    fun onMuteClick() {
        // Mute is a toggle on the state: the volume goes to 0 or back to 1, not to any earlier
        // volume.
        val isMuted = !_uiState.value.isMuted
        exoPlayer?.volume = if (isMuted) 0f else 1f
        _uiState.value = _uiState.value.copy(isMuted = isMuted)
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoAudioToggled)
    }
    // endregion

    // region Button clicks
    fun onPreviousClick() {
        // The state is captured before anything changes, so the old id list is reused after the
        // switch. initializeVideo sets videoId before its own loading launch, so the setVideoIds
        // call that follows computes the index of the new video. For example, going back from 7 in
        // [4, 7, 9] gives index 0 and disables previous.
        val state = _uiState.value
        if (!state.canNavigatePrevious || state.currentVideoIndex <= 0) return
        val prevVideoId = state.videoIds[state.currentVideoIndex - 1]
        _uiState.value = _uiState.value.copy(isLoading = true)
        // The current player is paused and detached before loading, which also stops its position
        // poll.
        exoPlayer?.let { player -> player.pause(); clearExoPlayer(player) }
        viewModelScope.launch {
            initializeVideo(videoId = prevVideoId, videoPath = null, context = MyApplication.instance)
            setVideoIds(state.videoIds)
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.PreviousVideoButtonPressed)
    }

    fun onNextClick() {
        // Works like onPreviousClick in the other direction: from 7 in [4, 7, 9] it loads 9, and
        // setVideoIds then disables next.
        val state = _uiState.value
        if (!state.canNavigateNext || state.currentVideoIndex >= state.videoIds.size - 1) return
        val nextVideoId = state.videoIds[state.currentVideoIndex + 1]
        _uiState.value = _uiState.value.copy(isLoading = true)
        exoPlayer?.let { player -> player.pause(); clearExoPlayer(player) }
        viewModelScope.launch {
            initializeVideo(videoId = nextVideoId, videoPath = null, context = MyApplication.instance)
            setVideoIds(state.videoIds)
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.NextVideoButtonPressed)
    }

    fun onToggleEditingMode() {
        val state = _uiState.value
        // Leaving editing mode also hides the colour palette; entering it leaves the palette as it
        // was.
        val entering = !state.isEditingMode
        if (!entering) {
            _uiState.value = state.copy(
                isEditingMode = false,
                showColorPalette = false,
            )
        } else {
            _uiState.value = state.copy(isEditingMode = true)
        }
    }

    fun onDrawingToolSelected(tool: DrawingTool) {
        val currentState = _uiState.value
        // The tool is promoted in the saved recent list on every selection, including a tap that
        // only closes the palette.
        val updatedRecents = RecentDrawingTools.promoteAndSave(sharedPrefs, tool)
        // A second tap on the selected tool while its palette is open closes the palette. Any
        // other tap selects the tool with its stored colour, or its default colour, and opens the
        // palette.
        val isDismissing = currentState.selectedDrawingTool == tool && currentState.showColorPalette
        _uiState.value = if (isDismissing) {
            currentState.copy(showColorPalette = false, recentDrawingTools = updatedRecents)
        } else {
            val colorForTool = currentState.toolColors[tool] ?: getDefaultColorForTool(tool)
            currentState.copy(
                selectedDrawingTool = tool,
                selectedDrawingColor = colorForTool,
                showColorPalette = true,
                recentDrawingTools = updatedRecents
            )
        }

        // The choice becomes the next default_tool read by loadDrawingSettings unless
        // remember_drawing_tools is off; the setting counts as on when unset.
        if (sharedPrefs.getBoolean("remember_drawing_tools", true)) {
            sharedPrefsEditor.putString("default_tool", tool.name).apply()
        }

        // Analytics name for each tool; this exhaustive when also has to grow with DrawingTool.
        val toolName = when (tool) {
            DrawingTool.STRAIGHT_LINE -> "line"
            DrawingTool.FREE_LINE -> "free"
            DrawingTool.SQUARE -> "rect"
            DrawingTool.CIRCLE -> "circle"
            DrawingTool.ANGLE -> "angle"
            DrawingTool.TIMER -> "timer"
            DrawingTool.STRAIGHT_ARROW -> "line-arrow"
            DrawingTool.FREE_DRAW_ARROW -> "free-arrow"
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisToolUsed, Bundle().apply { putString("tool", toolName) })
    }

    fun onDrawingStarted() {
        // Starting a stroke hides the palette; the check avoids emitting an unchanged state.
        if (_uiState.value.showColorPalette) {
            _uiState.value = _uiState.value.copy(showColorPalette = false)
        }
    }

    fun onUndoDrawing() {
        drawingView?.undo()
    }

    fun onClearDrawing() {
        drawingView?.undoAll()
    }

    fun onVoiceOverClick() {
        // The button toggles on voiceOverState.isRecording, which the start path sets only after
        // the recorder reports success.
        val isRecording = _uiState.value.voiceOverState.isRecording
        if (!isRecording) {
            startVoiceOverRecording()
        } else {
            stopVoiceOverRecording()
        }
    }

    fun setMediaProjectionPermissionCallback(callback: (Intent) -> Unit) {
        mediaProjectionPermissionCallback = callback
    }

    fun startVoiceOverRecordingWithActivity(activity: Activity) {
        startVoiceOverRecording()
    }
    // endregion

    private fun startVoiceOverRecording() {
            // Starts a live voice-over over the texture view, zoom layer and drawing view, after
            // muting the player. On success the recorder is stored, and the take moves to
            // RECORDING with the pre-mute volume and the start time in the state; the one-second
            // timer then starts. On failure the volume is restored and the recorder's message is
            // shown.
            val currentState = _uiState.value
            val currentVoiceOverState = currentState.voiceOverState

            // Check if we have the necessary dependencies
            val textureView = playerTextureView
            val zLayout = zoomableLayout
            val dView = drawingView

            if (textureView == null || zLayout == null || dView == null) {
                _uiState.value = currentState.copy(
                    voiceOverState = currentVoiceOverState.copy(
                        errorMessage = "The video is not ready to record yet"
                    )
                )
                return
            }

            // Mute the player, but remember the volume to restore it on stop.
            val originalVolume = exoPlayer?.volume ?: 1.0f
            // On success the volume is saved in voiceOverState.originalVolume, and
            // stopVoiceOverRecording restores it from there. With no player, 1.0 is kept.
            exoPlayer?.volume = 0f

            // Free-tier recordings carry a watermark.
            val recorder = LiveVoiceoverRecorder(
                context = MyApplication.instance,
                isFreeUser = !MyApplication.isPremium
            )
            when (val start = recorder.start(
                textureView = textureView,
                drawingView = dView,
                zoomableLayout = zLayout,
                poseSource = poseSource
            )) {
                is LiveVoiceoverRecorder.Result.Failure -> {
                    // Restore volume and surface the start error.
                    exoPlayer?.volume = originalVolume
                    _uiState.value = currentState.copy(
                        voiceOverState = currentVoiceOverState.copy(
                            errorMessage = start.message
                        )
                    )
                }
                is LiveVoiceoverRecorder.Result.Success -> {
                    // Held only while recording; stopVoiceOverRecording checks it to choose the
                    // live stop path over the legacy manager.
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
                    MyApplication.logAnalyticsEvent(com.velnevo.video_analysis_tool.services.AnalyticsEvent.VoiceOverRecordingStarted)
                }
            }
    }

    /**
     * The job is kept so stop, cleanup and onCleared can cancel it. The loop also ends on its own
     * once isRecording is false.
     */
    private fun startVoiceOverTimer(startTime: Long) {
        voiceOverTimerJob = viewModelScope.launch {
            StartVoiceOverTimerAction(startTime, this@EditorViewModel).run()
        }
    }

    /**
     * Stops the running take. The timer is cancelled first, so no tick writes a duration after the
     * reset, then the volume is restored and the state shows STOPPING with hasRecorded set. The
     * recorder's result becomes a VoiceOverRecordingResult for onVoiceOverRecordingComplete:
     * directly on the legacy path, and through StopVoiceOverRecordingAction on the live path.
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
        if (liveRecorder != null) {
            // Cleared before stop is called, so a second stop press does not stop the same
            // recorder again.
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
                    // The completion is launched in viewModelScope instead of running inside the
                    // recorder's stop callback.
                    StopVoiceOverRecordingAction(this@EditorViewModel, mappedResult).run()
                }
            }
        } else {
            // Legacy path - use VoiceOverManager
            voiceOverManager?.stopRecording { result ->
                onVoiceOverRecordingComplete(result)
            }
        }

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
        
        // A denied status keeps the current error text, and a granted one clears it.
        _uiState.value = currentState.copy(
            voiceOverState = currentVoiceOverState.copy(
                hasPermission = hasPermission,
                errorMessage = if (!hasPermission) currentVoiceOverState.errorMessage else null
            )
        )
    }

    fun onVoiceOverActivityResult(resultCode: Int, data: Intent?) {
        // Forwards the activity result to VoiceOverManager; nothing happens while none has been
        // created.
        voiceOverManager?.onPermissionResult(resultCode, data)
    }

    /**
     * Takes a finished recording to the save dialog or to an error. On success, a 30 s timeout
     * runs alongside the file check in processVideoWithRetry: the check cancels the timeout when
     * it ends, and if the timeout elapses first it shows the timeout error. A failure goes
     * straight to the error state. Later steps copy the state snapshot taken here, so their writes
     * replace the whole UI state as it stood at this call.
     */
    internal fun onVoiceOverRecordingComplete(result: VoiceOverRecordingResult) {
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
                Log.e("VoiceOverDebug", "onVoiceOverRecordingComplete: recorder failed — ${result.message}")
                handleProcessingError(result.message, currentState, currentVoiceOverState)
            }
        }
    }

    private suspend fun processVideoWithRetry(
        filePath: String,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        // Waits for the recorded file and then offers it in the save dialog. A missing file is
        // checked again every 2 s, up to maxRetryAttempts times. IOException and its subclasses
        // thrown here are retried every 3 s under the same counter, and other exceptions end in an
        // error.
        try {
            val file = File(filePath)
            
            // Verify the file exists, retrying for file system timing issues
            if (!file.exists()) {
                SentryLogcatAdapter.e("VoiceOverDebug", "processVideoWithRetry: File not found at: $filePath")
                
                // Retry for timing issues
                if (processingRetryCount < maxRetryAttempts) {
                    // With the counter starting at 0, the file is checked at about 0, 2, 4 and 6
                    // s. The not-found error then shows about 6 s in, well inside the 30 s
                    // timeout.
                    processingRetryCount++
                    delay(2000) // Wait 2 seconds for file system operations
                    processVideoWithRetry(filePath, currentState, voiceOverState)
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
            processingTimeoutJob = null
            // The counter goes back to 0, so the next recording starts with all its retries.
            processingRetryCount = 0

            // Update state with the recorded file
            // The take waits in the save dialog for save or discard.
            val updatedVoiceOverState = voiceOverState.copy(
                isProcessing = false,
                processingState = VoiceOverProcessingState.IDLE,
                processingMessage = null,
                pendingRecordingFilePath = filePath,
                showSaveConfirmationDialog = true
            )

            val updatedState = currentState.copy(
                voiceOverState = updatedVoiceOverState
            )

            _uiState.value = updatedState

            // Log analytics
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VoiceOverRecordingCompleted)

        } catch (e: Exception) {
            SentryLogcatAdapter.e("VoiceOverDebug", "processVideoWithRetry: Error in retry logic", e)
            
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
     * IOException and its subclasses, which include both network exceptions listed, count as
     * retryable; every other exception does not.
     */
    private fun isRetryableError(e: Exception): Boolean {
        return when (e) {
            is java.io.IOException -> true
            is java.net.SocketTimeoutException -> true
            is java.net.UnknownHostException -> true
            else -> false
        }
    }

    /**
     * Uses the state as it is when the timeout fires, not a snapshot, so the error is added to
     * whatever the UI shows at that moment.
     */
    private fun handleProcessingTimeout() {
        SentryLogcatAdapter.e("VoiceOverDebug", "handleProcessingTimeout: Processing took too long, resetting state")
        val currentState = _uiState.value
        handleProcessingError("Processing timeout - please try again", currentState, currentState.voiceOverState)
    }

    /**
     * Common failure end for processing and saving. It stops the timeout, resets the retry counter
     * and returns the take to IDLE with the message and canRetry set, which enables
     * onVoiceOverRetry. Like the other steps, it copies the state passed in.
     */
    private fun handleProcessingError(
        errorMessage: String,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        SentryLogcatAdapter.e("VoiceOverDebug", "handleProcessingError: $errorMessage")
        
        // Cancel timeout job
        processingTimeoutJob?.cancel()
        processingTimeoutJob = null
        processingRetryCount = 0
        
        // Update UI state with error
        _uiState.value = currentState.copy(
            voiceOverState = voiceOverState.copy(
                isProcessing = false,
                processingState = VoiceOverProcessingState.IDLE,
                errorMessage = errorMessage,
                canRetry = true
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
        processingTimeoutJob = null
        processingRetryCount = 0
        
        // Success shows the toast and starts the 3.5 s auto-navigation to the saved video. An
        // exception while doing so is reported as a finalizing error.
        try {
            // Update UI state to show success
            _uiState.value = currentState.copy(
                voiceOverState = voiceOverState.copy(
                    isProcessing = false,
                    processingState = VoiceOverProcessingState.IDLE,
                    recordedVideoPath = savedVideo.videoPath,
                    recordedVideo = savedVideo,
                    showSuccessToast = true // Trigger navigation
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

    private suspend fun processVideoLocally(
        filePath: String,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        // Fallback save that does not use the storage repository. The recording file is moved into
        // the app's video folder, and a thumbnail and the video info are read when possible. A new
        // row is inserted that takes the current video's athlete, tags and cloud athlete ids. It
        // ends with the success dialog and no auto-navigation.
        val app = MyApplication.instance
        val sourceFile = File(filePath)

        // Ensure video directory exists
        val videoDir = File(MyApplication.getRootDir(app), "video")
        if (!videoDir.exists()) videoDir.mkdirs()

        // Move temp file to persistent location
        val destinationFile = File(videoDir, sourceFile.name)
        // renameTo reports failure by returning false rather than throwing; the temporary file
        // then stays where it was.
        val moveSuccess = sourceFile.renameTo(destinationFile)
        if (!moveSuccess) {
            SentryLogcatAdapter.e("VoiceOverDebug", "processVideoLocally: Failed to move file from ${sourceFile.absolutePath} to ${destinationFile.absolutePath}")
            _uiState.value = currentState.copy(
                voiceOverState = voiceOverState.copy(
                    isProcessing = false,
                    errorMessage = "Failed to save voice over recording - file move failed"
                )
            )
            return
        }

        // Generate thumbnail (optional - continue if it fails)
        val thumbnailPath = try {
            // The stored thumbnail path is empty when generation returns null or throws.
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
            Pair(30.0, "1920x1080")  // Use default values
        }

        // Create Video entity
        val recordedTime = Date()
        // The frame rate is truncated, so 29.97 becomes 29. A null info result falls back to 30
        // and 1920x1080, and athleteId is -1 when no video is loaded.
        val video = Video(
            videoPath = "video/${destinationFile.name}",
            thumbnailPath = thumbnailPath,
            lastViewed = recordedTime,
            resolution = videoInfo?.second ?: "1920x1080",
            frameRate = videoInfo?.first?.toInt() ?: 30,
            athleteId = _uiState.value.video?.athleteId ?: -1,
            created = recordedTime,
            updatedAt = recordedTime,
            fileSize = destinationFile.length()
        ).apply {
            title = "Recording ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(recordedTime)}"
            tags = _uiState.value.video?.tags ?: mutableListOf()
            cloudAthleteIds = _uiState.value.video?.cloudAthleteIds ?: mutableListOf()
            // The new row is local only, with no cloud id and no URL.
            cloudId = null
            videoUrl = ""
        }

        // Save to database
        val videoId = MyApplication.db.videoDao().insert(video)
        // insert returns the new row id as a Long, which is narrowed to Int for the entity.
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
        // After 3.5 s, navigation happens only if the toast is still shown for the same video id.
        // Dismissing the toast first, or a newer toast for another video, cancels the move.
        viewModelScope.launch {
            delay(3500) // Show toast for 3.5 seconds
            val currentState = _uiState.value
            
            // Only navigate if still showing the toast for the same video
            if (currentState.voiceOverState.showSuccessToast && 
                currentState.voiceOverState.recordedVideo?.id == recordedVideo.id) {
                
                // Dismiss toast and navigate
                onVoiceOverSuccessToastDismiss()
                navigationCallback?.invoke(recordedVideo)
            }
        }
    }

    /**
     * Clearing showSuccessToast here is what makes a pending auto-navigation skip.
     */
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

    /**
     * Saves the pending take. The dialog and the pending path are cleared before the save starts,
     * so a second tap finds no path and does nothing. newState is the snapshot that every later
     * state write in the save copies.
     */
    fun onVoiceOverSaveConfirm() {
        val currentState = _uiState.value
        val voiceOverState = currentState.voiceOverState
        val pendingPath = voiceOverState.pendingRecordingFilePath
        
        if (pendingPath != null) {
            val newState = currentState.copy(
                voiceOverState = voiceOverState.copy(
                    isProcessing = true,
                    processingState = VoiceOverProcessingState.SAVING,
                    processingMessage = "Saving recording...",
                    showSaveConfirmationDialog = false,
                    pendingRecordingFilePath = null
                )
            )
            _uiState.value = newState
            
            // Process the video (saves locally)
            viewModelScope.launch {
                try {
                    saveVoiceOverVideo(pendingPath, newState, newState.voiceOverState)
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("EditorViewModel", "Error saving voice-over video", e)
                    handleProcessingError("Error saving recording: ${e.message}", newState, newState.voiceOverState)
                }
            }
        }
    }

    /**
     * Discards the pending take: the temporary file is deleted if present, and a failed delete is
     * only logged. Then the manager is reset and the take returns to IDLE.
     */
    fun onVoiceOverSaveDiscard() {
        val currentState = _uiState.value
        val voiceOverState = currentState.voiceOverState
        
        // Delete the temporary recording file
        val pendingPath = voiceOverState.pendingRecordingFilePath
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
                showSaveConfirmationDialog = false,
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

    /**
     * Tries addVoiceOverVideo for up to 15 s and finishes with processVideoSuccess when it yields
     * a video. A null result, a timeout or an exception from it falls back to processVideoLocally.
     * Exceptions that escape the inner block reach the outer catch and become a processing error.
     */
    private suspend fun saveVoiceOverVideo(
        filePath: String,
        currentState: EditorUiState,
        voiceOverState: VoiceOverState
    ) {
        try {
            // Use StorageRepository for saving
            try {
                // withTimeoutOrNull gives null both on timeout and when addVoiceOverVideo itself
                // returns null, and both cases take the same local path.
                val savedVideo = withTimeoutOrNull(15_000L) {
                    addVoiceOverVideo(filePath)
                }
                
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
     * Clears the error and the retry details. canRetry false disables onVoiceOverRetry until the
     * next error.
     */
    fun onVoiceOverErrorDismiss() {
        val currentState = _uiState.value
        _uiState.value = currentState.copy(
            voiceOverState = currentState.voiceOverState.copy(
                processingState = VoiceOverProcessingState.IDLE,
                errorMessage = null,
                processingDetails = null, // Clear enhanced error information
                canRetry = false,
                retryAttempt = 0,
            )
        )
    }

    /**
     * A retry records a new take from scratch rather than reprocessing the old file. It runs only
     * after handleProcessingError has set canRetry.
     */
    fun onVoiceOverRetry() {
        val currentState = _uiState.value
        if (currentState.voiceOverState.canRetry) {
            _uiState.value = currentState.copy(
                voiceOverState = currentState.voiceOverState.copy(
                    processingState = VoiceOverProcessingState.IDLE,
                    errorMessage = null,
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
        // Without a loaded video the sheet stays hidden and no event is logged.
        val currentVideo = _uiState.value.video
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
        // The callback gets the shown video's id first and the chosen video's id second; with no
        // callback set, only the sheet closes.
        val currentVideo = _uiState.value.video
        if (currentVideo != null) {
            _uiState.value = _uiState.value.copy(showVideoSelectionSheet = false)
            compareNavigationCallback?.invoke(currentVideo.id, secondaryVideo.id)
        }
    }

    /**
     * Handles the Athlete button click from the video viewer.
     */
    fun onAthleteClick() {
        _uiState.value = _uiState.value.copy(showEditAthletesSheet = true)
    }

    /**
     * Handles the Share button click from the video viewer.
     */
    fun onShareClick(context: Context) {
        // Opens the same share sheet as onShareWithOthersClick; the two differ only in the
        // analytics event they log.
        val video = _uiState.value.video
        if (video != null) {
            _uiState.value = _uiState.value.copy(showShareSheet = true)
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoSharedFromBottomBar)
        } else {
            // Handle case where no video is available to share
            _uiState.value = _uiState.value.copy(errorMessage = "No video available to share")
        }
    }

    /**
     * Handles the Delete button click from the video viewer.
     */
    fun onDeleteClick() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = true)
    }

    /**
     * Handles the Export button click from the video viewer.
     */
    fun onExportClick(context: Context) {
        // Export needs the file on disk. For a row whose file is missing, a failed export is
        // logged and the not-found error is shown.
        val video = _uiState.value.video
        if (video != null && video.videoPath.isNotEmpty()) {
            val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
            if (videoFile.exists()) {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportStarted)
                // exportVideo logs its own success or failure.
                ExportUtils.exportVideo(context, video.videoPath)
            } else {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportFailed)
                _uiState.value = _uiState.value.copy(errorMessage = "Video file not found")
            }
        } else {
            // Handle case where no video is available to export
            _uiState.value = _uiState.value.copy(errorMessage = "No video available to export")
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
            _uiState.value = _uiState.value.copy(errorMessage = "No video available to share")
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
        // Paths are passed as stored, relative to the app root.
        val videoPaths = videos.map { it.videoPath }
        ExportUtils.shareVideo(context, videoPaths)
    }

    /**
     * Downloads videos to the device's public gallery.
     */
    fun downloadVideosToGallery(context: Context, videos: List<Video>) {
        // Each video is exported with its own call, in list order.
        videos.forEach { video ->
            ExportUtils.exportVideo(context, video.videoPath)
        }
    }

    /**
     * Sends videos to athletes.
     */
    fun sendVideoToAthletes(context: Context, videos: List<Video>, athletes: List<Athlete>) {
        // Runs in viewModelScope, so the job is cancelled together with the ViewModel.
        viewModelScope.launch {
            SendVideoToAthletesAction(videos, athletes).run()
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
        // Changes only the in-memory copy; nothing is stored until saveVideoTitle writes the
        // state's video.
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
        // Writes the title held in state to the database and, for a cloud video, to the cloud,
        // then closes the sheet. The analytics event is logged when the save is launched, before
        // the save finishes.
        viewModelScope.launch {
            val currentVideo = _uiState.value.video ?: return@launch

            // Update the video in the database with the new title
            MyApplication.db.videoDao().update(currentVideo)

            // Also update in cloud if it's a cloud video
            if (currentVideo.cloudId != null) {
                MyApplication.storageRepository.updateCloudVideo(currentVideo)
            }

            onEditTitleSheetDismiss()
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoTitleEdited)
    }

    // --- UI Actions for Tag/Athlete Sheets ---
    fun onEditTagsClick() {
        _uiState.value = _uiState.value.copy(showEditTagsSheet = true)
    }
    fun onEditTagsSheetDismiss() {
        _uiState.value = _uiState.value.copy(showEditTagsSheet = false)
    }

    fun onEditAthleteClick() {
        _uiState.value = _uiState.value.copy(showEditAthletesSheet = true)
    }
    fun onEditAthleteSheetDismiss() {
        _uiState.value = _uiState.value.copy(showEditAthletesSheet = false)
    }
    fun onAthleteSelected(athlete: Athlete?) {
        // The video keeps at most one cloud athlete id: the chosen athlete's cloudUuid, or an
        // empty list when the athlete is null or has no cloudUuid. initializeVideo reads that
        // first id back when the video is loaded again.
        viewModelScope.launch {
            val currentVideo = _uiState.value.video ?: return@launch
            val updatedVideo = currentVideo.copy(
                cloudAthleteIds = athlete?.cloudUuid?.let { mutableListOf(it) } ?: ArrayList()
            )
            MyApplication.db.videoDao().update(updatedVideo)
            if (updatedVideo.cloudId != null) {
                MyApplication.storageRepository.updateCloudVideo(updatedVideo)
            }
            _uiState.value = _uiState.value.copy(
                video = updatedVideo,
                currentAthlete = athlete,
                showEditAthletesSheet = false
            )
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoAthleteEdited)
    }

    fun onTagsSelected(tags: List<Tag>) {
        // Tags are stored by name, and initializeVideo maps the names back to rows on the next
        // load.
        viewModelScope.launch {
            val currentVideo = _uiState.value.video ?: return@launch
            val updatedVideo = currentVideo.copy(
                tags = tags.map { it.name }.toMutableList()
            )
            MyApplication.db.videoDao().update(updatedVideo)
            if (updatedVideo.cloudId != null) {
                MyApplication.storageRepository.updateCloudVideo(updatedVideo)
            }
            _uiState.value = _uiState.value.copy(video = updatedVideo, currentTags = tags, showEditTagsSheet = false)
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoTagsEdited)
    }

    fun onAddNewTagClick() {
        _uiState.value = _uiState.value.copy(showAddTagSheet = true)
    }
    fun onAddTagSheetDismiss() {
        _uiState.value = _uiState.value.copy(showAddTagSheet = false)
    }
    fun onTagAdded(tagName: String) {
        viewModelScope.launch {
            addTag(tagName)
        }
    }

    // --- UI Actions for Delete Dialog ---
    fun onDeleteDialogDismiss() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = false)
    }
    /**
     * The delete runs in the application scope, so it keeps going after this ViewModel is cleared.
     */
    fun onDeleteConfirmed() {
        val video = uiState.value.video ?: return
        _uiState.value = _uiState.value.copy(showDeleteDialog = false)
        MyApplication.appScope.launch {
            confirmVideoDelete(video)
        }
    }

    // --- Other User Action Handlers ---
    fun onSeekBarChange(position: Long) {
        // The position is clamped to the range from 0 to the duration. coerceAtLeast keeps the
        // upper bound non-negative, so coerceIn cannot throw. With a duration of 10_000, 12_500
        // becomes 10_000 and -200 becomes 0; a duration of 0 maps every position to 0.
        if (playerIsDead()) return
        val state = _uiState.value
        val clampedPosition = position.coerceIn(0, state.duration.coerceAtLeast(0))
            
        if (state.isScrubbing) {
            // Continuous scrubbing - seek the player and move the drawings along
            if (clampedPosition == lastProgress) {
                return
            }
            // While scrubbing, currentPosition is left alone: only lastProgress, the player and
            // the drawings move, and onScrubStop later passes lastProgress to the scrub state.
            lastProgress = clampedPosition
            exoPlayer?.seekTo(clampedPosition)
            updateDrawingPosition(clampedPosition)
        } else {
            // One-off seek: the player and the drawings go to the position too
            lastProgress = clampedPosition
            if(state.currentPosition != clampedPosition) { // Dedupe guard for one-off seeks
                _uiState.value = state.copy(currentPosition = clampedPosition)
                exoPlayer?.seekTo(clampedPosition)
                updateDrawingPosition(clampedPosition)
            }
        }
    }

    /**
     * The colour applies to the currently selected tool. It updates that tool's entry in
     * toolColors, the <TOOL>_color preference that loadDrawingSettings reads, and the drawing
     * view, and it closes the palette.
     */
    fun onColorSelected(color: Int) {
        val state = _uiState.value
        val toolToUpdate = state.selectedDrawingTool
        val updatedColors = state.toolColors.toMutableMap().apply { put(toolToUpdate, color) }
        
        _uiState.value = state.copy(selectedDrawingColor = color, showColorPalette = false, toolColors = updatedColors)
        MyApplication.sharedPrefsEditor.putInt("${toolToUpdate.name}_color", color).apply()
        drawingView?.setColor(color)
        MyApplication.logAnalyticsEvent(AnalyticsEvent.DrawingColorSelected)
    }

    fun onColorPaletteVisibilityChanged(isVisible: Boolean) {
        _uiState.value = _uiState.value.copy(showColorPalette = isVisible)
    }

    /**
     * Flushes annotations first, in a scope that outlives viewModelScope. Then it stops the poll
     * and the fallback, the voice-over jobs and the recorder, and releases the player. Release
     * errors are caught on their own, so the remaining fields are still cleared.
     */
    override fun onCleared() {
        super.onCleared()
        // Flush pending annotations before cleanup.
        flushAnnotations()
        try {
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
