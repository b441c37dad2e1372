package com.velnevo.video_analysis_tool.ui.editor

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.annotations.AnnotationSessionState
import com.velnevo.video_analysis_tool.annotations.LocalAnnotationStore
import com.velnevo.video_analysis_tool.annotations.UnpersistedAnnotationBuffer
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class EditorViewModel : ViewModel() {

    private companion object {
        // Upper bound for waiting on the final scrub seek before forcing completion
        const val FINAL_SEEK_TIMEOUT_MS = 750L
    }

    /**
     * Only this class writes the state; observers get the read-only uiState.
     */
    private val _uiState = MutableStateFlow(EditorUiState())
    val uiState = _uiState.asStateFlow()

    private var playerTextureView: TextureView? = null
    private var zoomableLayout: ZoomableLayout? = null
    private var drawingView: DrawingView? = null
    private var exoPlayer: ExoPlayer? = null
    private var videoPath: String? = null
    private var videoId = 0
    private var lastProgress: Long = 0
    private var watchedSomething = false
    private var isBuffering = false
    private var playbackErrorRetried = false
    private var frameTimelineJob: kotlinx.coroutines.Job? = null

    private var navigationCallback: ((Video) -> Unit)? = null
    private var mediaProjectionPermissionCallback: ((Intent) -> Unit)? = null

    /**
     * Bound to the main looper, so posted runnables run on the main thread whichever thread posts
     * them.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val scrubSeekState = ScrubSeekState()

    /**
     * completeScrubSeek runs only when forceCompleteFinalSeek returns true, so this runnable does
     * nothing when the final seek was already settled.
     */
    private val finishFinalSeek = Runnable {
        if (scrubSeekState.forceCompleteFinalSeek()) {
            completeScrubSeek()
        }
    }

    private var processingRetryCount = 0
    private val maxRetryAttempts = 3
    private val processingTimeoutMs = 30_000L // 30 seconds
    private var processingTimeoutJob: kotlinx.coroutines.Job? = null

    // State management layer
    private val annotationState = AnnotationSessionState()

    /**
     * This buffer is the shared instance, so its contents are visible to every other user of
     * UnpersistedAnnotationBuffer.shared.
     */
    private val unpersistedAnnotations = UnpersistedAnnotationBuffer.shared // Un-persisted buffer

    // Local-first annotation persistence.
    private val localAnnotations by lazy {
        // The store is built on first access, so MyApplication.instance.filesDir is read then and
        // not when the view model is constructed.
        LocalAnnotationStore(
            directory = java.io.File(com.velnevo.video_analysis_tool.MyApplication.instance.filesDir, "annotations")
        )
    }
    private var annotationSaveJob: kotlinx.coroutines.Job? = null

    private var runnable: Runnable? = null

    /**
     * Leftover milliseconds are dropped and minutes are not capped. For example, 125_000 ms gives
     * 125 s, which is "02:05", and 6_000_000 ms gives "100:00".
     */
    internal fun formatRecordingDuration(elapsedTimeMs: Long): String {
        val totalSeconds = elapsedTimeMs / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        // Format the string as MM:SS
        return String.format("%02d:%02d", minutes, seconds)
    }

    private var liveVoiceoverRecorder:
            com.velnevo.video_analysis_tool.utils.voiceover.LiveVoiceoverRecorder? = null
    private var voiceOverManager: com.velnevo.video_analysis_tool.utils.VoiceOverManager? = null
    private var voiceOverTimerJob: kotlinx.coroutines.Job? = null

    // Video content dimensions.
    private var videoContentWidth: Float = 0f
    private var videoContentHeight: Float = 0f

    // Supplies the current PoseObservation.
    private var poseSource: (() -> com.velnevo.video_analysis_tool.pose.PoseObservation)? = null
    private var compareNavigationCallback: ((Int, Int) -> Unit)? = null

}
