package com.velnevo.video_analysis_tool.ui.editor

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationLoadState
import com.velnevo.video_analysis_tool.annotations.AnnotationSessionState
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.utils.DrawingView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel : ViewModel() {

    private val handler = Handler(Looper.getMainLooper())
    private var exoPlayer: ExoPlayer? = null
    private val scrubSeekState = ScrubSeekState()
    private var watchedSomething = false
    // Whether the player is currently buffering
    private var isBuffering = false
    private var annotationSaveJob: Job? = null
    private var drawingView: DrawingView? = null
    private val finishFinalSeek: Runnable
    private val annotationState: AnnotationSessionState


    /**
     * Debounces saves: each new call cancels the pending one, so only the last edit within 1500 ms
     * triggers a write.
     */
    private fun scheduleAnnotationSave() {
        annotationSaveJob?.cancel()
        // Session is captured now so a save that runs after the session changes does nothing.
        val session = annotationState.session
        annotationSaveJob = viewModelScope.launch {
            delay(1500)
            saveAnnotations(session)
        }
    }

    private suspend fun saveAnnotations(session: Int) {
        if (!annotationState.isDirty) return
        // Every suspension point below can outlast the session, so currency is rechecked after
        // each one before state or the view is touched.
        if (!annotationState.isCurrent(session)) return
        val video = _uiState.value.video ?: return
        val userId = MyApplication.userRepository.getCurrentUser()?.userID

        // Local (and, for a signed-in user, cloud) annotations are loaded before writing so the
        // pending write is built on top of them; any shapes returned are pushed to the view.
        if (annotationState.localLoadState !== AnnotationLoadState.LOADED) {
            val loaded = withContext(Dispatchers.IO) {
                getLocalAnnotations().load(video.id)
            }
            annotationState.onLocalLoadResult(session, loaded)?.let {
                drawingView?.setShapes(it)
            }
            if (!annotationState.isCurrent(session)) return
        }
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
        val write = annotationState.pendingWrite() ?: return
        val merged = writeAndTrack(userId, write)
        // A null result means nothing was persisted, so the dirty state is left for a later save.
        if (merged == null) return
        annotationState.onWritePersisted(session, write, merged)
        // Redraw only when persisting changed the shapes, to avoid resetting the view to what it
        // already shows.
        if (annotationState.shapes != write.shapes) {
            drawingView?.setShapes(annotationState.shapes)
        }
    }

    fun flushAnnotations() {
        annotationSaveJob?.cancel()
        if (!annotationState.isDirty) return
        val session = annotationState.session
        // Runs outside viewModelScope, so the save is not cancelled when the ViewModel is cleared.
        CoroutineScope(Dispatchers.Main).launch {
            saveAnnotations(session)
        }
    }

    fun onSeekPositionDiscontinuity(positionMs: Long) {
        if (scrubSeekState.completeFinalSeek(positionMs)) {
            completeScrubSeek()
        }
    }

    private fun completeScrubSeek() {
        // The seek already completed, so the scheduled finishFinalSeek must not run afterwards.
        handler.removeCallbacks(finishFinalSeek)
        _uiState.value = _uiState.value.copy(isScrubSeeking = false)
        if (scrubSeekState.shouldResumePlayback()) {
            exoPlayer?.play()
        }
    }

    fun clearExoPlayer(player: ExoPlayer) {
        // Ignores a player that is no longer the current one, so an old player's teardown cannot
        // clear the state of a newer one.
        if (exoPlayer !== player) return
        handler.removeCallbacks(finishFinalSeek)
        // Scrubbing mode is only switched off on a player that has not been released yet.
        if (!player.isReleased && player.isScrubbingModeEnabled) {
            player.isScrubbingModeEnabled = false
        }
        scrubSeekState.reset()
        exoPlayer = null
        _uiState.value = _uiState.value.copy(
            isPlaying = false,
            isLoading = false,
            isScrubbing = false,
            isScrubSeeking = false
        )
    }

    fun onPlaybackStateChanged(playbackState: Int) {
        Log.d("EditorViewModel", "Playback state changed: $playbackState")
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                isBuffering = true
            }
            Player.STATE_READY -> {
                exoPlayer?.let { player ->
                    val frameRate = player.videoFormat?.frameRate
                    _uiState.value = _uiState.value.copy(
                        videoDuration = maxOf(0L, player.duration)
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

        // Only buffering counts as loading; READY, ENDED and IDLE all clear the flag.
        _uiState.value = _uiState.value.copy(isLoading = playbackState == Player.STATE_BUFFERING)
    }

    /**
     * Updates the video frame rate used for frame stepping from the player's reported value.
     * Non-finite or non-positive values are ignored.
     */
    fun onPlayerVideoFrameRateChanged(reportedFrameRate: Float?) {
        val reportedFps = reportedFrameRate
            ?.takeIf { it.isFinite() && it > 0f }
        if (reportedFps != null) {
            val previousState = _uiState.value
            Log.d(
                "EditorViewModel",
                "Updating scrub FPS: stored=${previousState.video?.frameRate}, previous=${previousState.videoFrameRate}, player=$reportedFps"
            )
            // An unchanged rate skips the state update, so collectors see no redundant emission.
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

    fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            watchedSomething = true
            MyApplication.logAnalyticsEvent(
                AnalyticsEvent.AnalysisPlayStarted
            )
        }
        _uiState.value = _uiState.value.copy(isPlaying = isPlaying)
    }

    fun onVideoFileNotFound() {
        val video = _uiState.value.video
        // A cloud id or a non-empty URL means the file can be downloaded again.
        if (video != null && (video.cloudId != null || video.videoUrl.isNotEmpty())) {
            Log.d("EditorViewModel", "Video file not found, but cloud version available - showing download dialog")
            _uiState.value = _uiState.value.copy(showDownloadDialog = true)
        } else {
            _uiState.value = _uiState.value.copy(
                initialLoadError = "Video file not found and no cloud version available."
            )
        }
    }

    fun onDownloadDialogDismiss() {
        _uiState.value = _uiState.value.copy(showDownloadDialog = false)
    }
}
