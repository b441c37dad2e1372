package com.velnevo.video_analysis_tool.pose

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs pose detection over video frames on a ~15Hz tick and publishes
 * [currentPose] for the overlay view. Holds no Android view references; frames
 * come from a [PoseFrameSource] and detection from a [PoseDetector].
 *
 * Detection is serialized: while one frame is running, new ticks only flag that
 * a re-detect is needed rather than queuing, so a slow detector falls back to a
 * lower fps instead of backing up. Frames for the same video position are
 * deduped, so a paused player costs nothing after the first detection.
 */
class PoseOverlayController(
    private val scope: CoroutineScope,
    private val detectorFactory: () -> PoseDetector = { MlKitPoseDetector() },
    private val onEnabledAnalytics: () -> Unit = {},
) {
    private val _isEnabled = MutableStateFlow(false)
    val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

    private val _currentPose = MutableStateFlow<PoseObservation?>(null)
    val currentPose: StateFlow<PoseObservation?> = _currentPose.asStateFlow()

    private var frameSource: PoseFrameSource? = null
    private var detector: PoseDetector? = null
    private var tickJob: Job? = null
    private var detectionJob: Job? = null
    /** Bumped when in-flight work is abandoned so its late result is ignored. */
    private var detectionGeneration = 0
    private var lastDetectedPositionMs: Long? = null
    private var isDetecting = false
    private var needsRedetect = false

    fun attach(source: PoseFrameSource) {
        frameSource = source
        // Attaching while enabled starts ticking at once; enabling before any source is attached
        // waits here, because start() returns without a frame source.
        if (_isEnabled.value) start()
    }

    fun detach() {
        stop()
        frameSource = null
    }

    fun toggle() = setEnabled(!_isEnabled.value)

    fun setEnabled(enabled: Boolean) {
        // Repeating the current value is a no-op, so the analytics callback fires only on a real
        // off-to-on change.
        if (enabled == _isEnabled.value) return
        _isEnabled.value = enabled
        if (enabled) {
            onEnabledAnalytics()
            start()
        } else {
            stop()
        }
    }

    /** Drop the displayed pose when the analyzed video changes. */
    fun resetForNewVideo() {
        abandonInFlightDetection()
        lastDetectedPositionMs = null
        _currentPose.value = null
    }

    fun release() {
        stop()
        frameSource = null
        detector?.close()
        detector = null
    }

    private fun start() {
        if (frameSource == null) return
        // The detector is created lazily and kept across stop/start cycles; only release() closes
        // it.
        if (detector == null) detector = detectorFactory()
        // A second start while the loop runs must not launch a second tick loop.
        if (tickJob?.isActive == true) return
        tickJob = scope.launch {
            while (isActive) {
                runDetectionIfIdle()
                delay(TICK_MS)
            }
        }
    }

    private fun stop() {
        tickJob?.cancel()
        tickJob = null
        abandonInFlightDetection()
        lastDetectedPositionMs = null
        _currentPose.value = null
    }

    private fun runDetectionIfIdle() {
        if (!_isEnabled.value) return
        val source = frameSource ?: return
        if (isDetecting) {
            needsRedetect = true
            return
        }
        val position = source.positionMs
        // Skip only when the position is known, matches the last detected one and a pose is still
        // shown; a null position never dedupes.
        if (position != null && position == lastDetectedPositionMs && _currentPose.value != null) return
        // Re-detect even at the deduped position once no pose is displayed, so a
        // failed grab recovers on the next tick.
        val frame = source.currentFrame() ?: return
        val activeDetector = detector ?: return

        isDetecting = true
        needsRedetect = false
        // Captured so the result can be checked against abandonment that happens while detect()
        // runs.
        val generation = detectionGeneration
        detectionJob = scope.launch {
            val pose = try {
                withContext(Dispatchers.Default) { activeDetector.detect(frame) }
            } catch (e: Exception) {
                // Pose detection is non-blocking: a failed frame simply shows
                // no skeleton.
                SentryLogcatAdapter.e(TAG, "Pose detection failed", e)
                null
            }
            // Discard work abandoned by a stop, video switch, or detach.
            if (generation != detectionGeneration) return@launch
            // A result is published only while enabled, and the position is recorded together with
            // the pose it produced so later dedupe compares against it.
            if (_isEnabled.value) {
                _currentPose.value = pose
                lastDetectedPositionMs = position
            }
            // Reached only by the current generation; abandoned jobs leave the flags alone because
            // abandonInFlightDetection already reset them.
            finishDetection()
        }
    }

    private fun finishDetection() {
        isDetecting = false
        if (needsRedetect) {
            needsRedetect = false
            // A tick that arrived while busy is served right away instead of waiting up to another
            // TICK_MS.
            runDetectionIfIdle()
        }
    }

    private fun abandonInFlightDetection() {
        // Bumped as well as cancelled because detect() on Dispatchers.Default may still finish;
        // the generation check then drops its result.
        detectionGeneration++
        detectionJob?.cancel()
        detectionJob = null
        isDetecting = false
        needsRedetect = false
    }

    private companion object {
        const val TAG = "PoseOverlayController"
        // ~15Hz.
        const val TICK_MS = 66L
    }
}
