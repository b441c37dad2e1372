package com.velnevo.video_analysis_tool.ui.editor

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationSessionState
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.annotations.LocalAnnotationStore
import com.velnevo.video_analysis_tool.annotations.UnpersistedAnnotationBuffer
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.pose.PoseObservation
import com.velnevo.video_analysis_tool.utils.DamagedRecording
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file is part 3 of the EditorViewModel class. It holds the playback,
// scrubbing and drawing-view wiring, and the start of an annotation session.
// Members used here but declared in other parts:
//   val _uiState: MutableStateFlow<EditorUiState>
//   private suspend fun writeAndTrack(userId: String?, write: AnnotationWrite): List<AnnotationShapeV2>
//   private fun scheduleAnnotationSave()
class EditorViewModel : ViewModel() {

    // ExoPlayer instance
    private var exoPlayer: ExoPlayer? = null

    // Handler for position updates
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var runnable: Runnable
    private var lastProgress = 0L
    private var isBuffering = false

    // Live recording sources, set by setRecordingSources.
    private var playerTextureView: TextureView? = null
    private var zoomableLayout: ZoomableLayout? = null
    private var poseSource: (() -> PoseObservation)? = null

    private var watchedSomething = false

    private var annotationSaveJob: Job? = null
    private var drawingView: DrawingView? = null
    private var playbackErrorRetried = false
    private var videoContentWidth = 0f
    private var videoContentHeight = 0f
    private val scrubSeekState = ScrubSeekState()

    // Assigned in the class initializer.
    private val finishFinalSeek: Runnable
    private val annotationState: AnnotationSessionState
    private val unpersistedAnnotations: UnpersistedAnnotationBuffer

    private val localAnnotations: LocalAnnotationStore by lazy { LocalAnnotationStore(MyApplication.instance) }

    /**
     * Set the ExoPlayer instance
     */
    fun setExoPlayer(player: ExoPlayer) {
        playbackErrorRetried = false
        if (_uiState.value.isPlaybackFailed) {
            _uiState.value = _uiState.value.copy(isPlaybackFailed = false)
        }
        // The previous player's position is carried over so the new player resumes there. A
        // negative value is clamped to 0, and at 0 no seek is issued.
        val position = _uiState.value.currentPosition.coerceAtLeast(0L)
        // Stop the previous position polling and any pending final seek before switching players.
        if (::runnable.isInitialized) handler.removeCallbacks(runnable)
        handler.removeCallbacks(finishFinalSeek)
        // Scrubbing mode is only switched off on a player that has not been released.
        if (!player.isReleased && player.isScrubbingModeEnabled) {
            player.isScrubbingModeEnabled = false
        }
        scrubSeekState.reset()

        this.exoPlayer = player
        // lastProgress is what onScrubStop hands to the scrub state, so it is reseeded with the
        // carried-over position.
        lastProgress = position
        _uiState.value =
            _uiState.value.copy(
                currentPosition = position,
                isScrubbing = false,
                isFinishingScrub = false,
            )
        if (position > 0L) player.seekTo(position)

        // Start position updater as a separate runnable
        runnable =
            object : Runnable {
                override fun run() {
                    // The runnable reads the exoPlayer field, not the player passed in, so it
                    // always polls the current one. If the field is null, it stops rescheduling
                    // and polling ends.
                    exoPlayer?.let { player ->
                        val currentPos = player.currentPosition
                        // Don't update if ExoPlayer is buffering, scrubbing, or seeking
                        if (!isBuffering && !_uiState.value.isScrubbing && !_uiState.value.isSeeking) {
                            // Updates are skipped while scrubbing or seeking, so the scrub
                            // position shown in the UI is not overwritten by the player's lagging
                            // position.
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
        // One retry per player: setExoPlayer resets this flag.
        if (!playbackErrorRetried) {
            playbackErrorRetried = true
            Log.d("EditorViewModel", "Re-preparing after playback error")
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
                isFinishingScrub = false,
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
        val player = exoPlayer ?: return
        if (playerIsDead()) {
            io.sentry.android.core.SentryLogcatAdapter.w("EditorViewModel", "Scrub refused — the player has no picture to give")
            return
        }
        Log.d("EditorViewModel", "Starting scrub: selected=${_uiState.value.videoFrameRate}, stored=${_uiState.value.video?.frameRate}, player=${player.videoFormat?.frameRate}")

        // When start returns null, nothing changes: playback continues and isScrubbing stays
        // false.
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
                    isFinishingScrub = false,
                    currentPosition = initial.positionMs,
                )
        }
    }

    /**
     * Finalize scrub operation
     */
    fun onScrubStop() {
        val player = exoPlayer ?: return
        val final = scrubSeekState.stop(lastProgress)
        // A null result means the scrub state has no drag to finish, so the player and UI are left
        // untouched.
        if (final == null) return
        // Any earlier fallback is removed first, so repeated stops never leave more than one
        // finishFinalSeek pending.
        handler.removeCallbacks(finishFinalSeek)
        player.pause()
        _uiState.value =
            _uiState.value.copy(
                isScrubbing = false,
                isFinishingScrub = true,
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
        poseSource: (() -> PoseObservation)?,
    ) {
        playerTextureView = textureView
        zoomableLayout = zoomLayer
        this.poseSource = poseSource
    }

    fun setDrawingView(drawingView: DrawingView) {
        this.drawingView = drawingView
        // The size stored by onVideoSizeChanged is replayed here, so a view attached later still
        // gets the current dimensions. Before any size arrives, both values are 0.
        drawingView.setVideoContentSize(videoContentWidth, videoContentHeight)
        drawingView.setShapes(annotationShapes)
        drawingView.setOnShapesChanged { shapes ->
            annotationState.onEdited(shapes).let { scheduleAnnotationSave() }
        }
    }

    private fun updateDrawingPosition(positionMs: Long) {
        drawingView?.setCurrentVideoPosition(positionMs)
        drawingView?.updateTimerText(positionMs)
    }

    fun onVideoSizeChanged(width: Float, height: Float) {
        // Kept so a drawing view set afterwards can be given the same size.
        videoContentWidth = width
        videoContentHeight = height
        drawingView?.setVideoContentSize(width, height)
    }

    private val annotationShapes: List<AnnotationShapeV2>
        get() = annotationState.getShapes()

    private suspend fun startAnnotationSession(video: Video) {
        // Cancelled before the session switches, so a pending save cannot run against the new
        // video.
        annotationSaveJob?.cancel()

        // userID is read once here and used for both the flush of the previous session and the
        // cloud load.
        val userID = MyApplication.userRepository.getCurrentUser()?.userID
        // Persist any shapes the previous video's debounce never got to flush.
        annotationState.beginSession(video.id)?.let { write ->
            CoroutineScope(Dispatchers.Main).launch { writeAndTrack(userID, write) }
        }
        // Clear the view before any load result can arrive.
        drawingView?.setShapes(emptyList())
        // Every load result below is passed with this session. A null return means there is
        // nothing to apply, such as a result for a session that is no longer current.
        val session = annotationState.getSession()

        // Shapes a cancelled save never persisted.
        val recovered = unpersistedAnnotations.recover(video.id)
        // Sources are applied in order: unpersisted shapes, then the local cache, then the cloud.
        // Each result that is applied is shown and a save is scheduled.
        annotationState.onUnpersistedRecovered(session, recovered)?.let { shapes ->
            drawingView?.setShapes(shapes)
            scheduleAnnotationSave()
        }

        // Local device cache, read off the main thread.
        val held = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            localAnnotations.load(video.id)
        }
        annotationState.onLocalLoadResult(session, held)?.let { shapes ->
            drawingView?.setShapes(shapes)
            scheduleAnnotationSave()
        }
        // The cloud load needs both a signed-in user and a session that is still current.
        // Otherwise only local shapes are shown.
        if (!annotationState.isCurrent(session) || userID == null) return
        val storageRepository = MyApplication.storageRepository
        // Map the video to its cloud id before loading its annotations.
        storageRepository.resolveVideoUuid(video)?.let { uuid ->
            // Re-check: the resolve suspends, so the session may have moved on.
            if (!annotationState.isCurrent(session)) return
            // loadAnnotations also suspends, so onCloudLoadResult gets the session to decide
            // whether the result still applies.
            val shapes = MyApplication.storageRepository.loadAnnotations(userID, uuid)
            annotationState.onCloudLoadResult(session, uuid, shapes)?.let { loaded ->
                drawingView?.setShapes(loaded)
                // Save again if local edits are still unsaved.
                if (annotationState.isDirty()) scheduleAnnotationSave()
            }
        }
    }
}
