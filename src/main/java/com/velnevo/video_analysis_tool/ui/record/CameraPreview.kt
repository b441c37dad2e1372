package com.velnevo.video_analysis_tool.ui.record

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.util.Log
import android.util.Range
import android.view.WindowManager
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.HighSpeedVideoSessionConfig
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import com.velnevo.video_analysis_tool.MyApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

@Composable
fun CameraPreview(
    modifier: Modifier = Modifier,
    cameraSelector: CameraSelector,
    selectedQuality: Quality,
    selectedFrameRate: Int,
    selectedIsHighSpeed: Boolean = false,
    isRecording: Boolean,
    currentZoomRatio: Float,
    onZoomRatioChange: (Float) -> Unit,
    onFocusPointChange: (Float, Float) -> Unit, // Callback for focus tap
    onRecordingStarted: () -> Unit,
    onRecordingStopped: (String) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current // To detect orientation changes

    // PreviewView for displaying the camera feed
    var previewView by remember { mutableStateOf<PreviewView?>(null) }

    // CameraX components
    var camera by remember { mutableStateOf<Camera?>(null) }
    var preview by remember { mutableStateOf<Preview?>(null) }
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var recording by remember { mutableStateOf<Recording?>(null) }

    // State for zooming and focusing
    var zoomingInProgress by remember { mutableStateOf(false) }
    // Seeded once from currentZoomRatio and then kept in step by the effects below.
    var localZoomRatio by remember { mutableStateOf(currentZoomRatio) }

    // Update local zoom ratio when external value changes
    LaunchedEffect(currentZoomRatio) {
        localZoomRatio = currentZoomRatio
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Camera preview
        AndroidView(
            factory = { ctx ->
                PreviewView(ctx).apply {
                    // FIT_CENTER shows the whole frame and letterboxes it instead of cropping.
                    implementationMode = PreviewView.ImplementationMode.PERFORMANCE
                    scaleType = PreviewView.ScaleType.FIT_CENTER
                    previewView = this
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    val previewWidth = it.size.width
                    val previewHeight = it.size.height
                }
                .pointerInput(Unit) {
                    // Handle pinch-to-zoom and two-finger touches
                    detectTransformGestures(panZoomLock = false) { _, _, zoom, _ ->
                        if (camera != null) {
                            zoomingInProgress = true

                            // Adjust zoom factor sensitivity
                            val zoomFactorSensitivity = 1.0f

                            // Calculate new zoom ratio
                            // Scale the change based on current zoom level for better control at high zoom
                            val zoomDelta = zoom - 1.0f  // 0 = no change
                            // With sensitivity 1.0 this is localZoomRatio * zoom; a pinch step of
                            // zoom 1.1 at 2.0x gives 2.2x. Each event scales the previous result,
                            // so steps compound over one gesture.
                            val newRatio = localZoomRatio * (1.0f + (zoomDelta * zoomFactorSensitivity))

                            // Clamp to 1x-5x, capped by the camera's own maximum
                            val minZoomRatio = 1.0f
                            val maxZoomRatio = minOf(5.0f, camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 5.0f)
                            // Clamped to 1x–5x and never above the camera's maximum; for example,
                            // 4.8x * 1.1 = 5.28x becomes 5.0x.
                            val clampedRatio = newRatio.coerceIn(minZoomRatio, maxZoomRatio)

                            // Update local value first for immediate visual feedback
                            localZoomRatio = clampedRatio

                            // Apply to camera
                            camera?.cameraControl?.setZoomRatio(clampedRatio)

                            // Explicitly notify parent of zoom change
                            onZoomRatioChange(clampedRatio)

                            // Schedule to clear zooming state after a short delay
                            // This allows ongoing zoom adjustments even if gesture momentarily pauses
                            coroutineScope.launch {
                                delay(100) // Short delay to handle brief pauses in pinch gesture
                                if (zoomingInProgress) {
                                    delay(100) // Additional time before fully resetting
                                    zoomingInProgress = false
                                }
                            }
                        }
                    }
                }
                .pointerInput(Unit) {
                    // Handle tap-to-focus
                    detectTapGestures(
                        onTap = { offset ->
                            if (!zoomingInProgress) {
                                previewView?.let { view ->
                                    val factory = view.meteringPointFactory
                                    // The PreviewView's factory maps view coordinates to sensor
                                    // coordinates and accounts for the FIT_CENTER letterboxing.
                                    val point = factory.createPoint(offset.x, offset.y)
                                    camera?.let { cam ->
                                        val action = FocusMeteringAction.Builder(point)
                                            .disableAutoCancel()
                                            .build()
                                        cam.cameraControl.startFocusAndMetering(action)
                                        onFocusPointChange(offset.x, offset.y)
                                    }
                                }
                            }
                            // Reset zooming flag after tap
                            zoomingInProgress = false
                        }
                    )
                }
        )

    }

    // Bind camera use cases when camera selector, quality, frame rate or high-speed mode changes
    LaunchedEffect(cameraSelector, selectedQuality, selectedFrameRate, selectedIsHighSpeed) {
        try {
            // This effect reruns when any of the four keys changes. Everything is unbound first so
            // the new use cases bind from a clean state.
            val cameraProvider = ProcessCameraProvider.getInstance(context).await()
            // Unbind any bound use cases before rebinding
            cameraProvider.unbindAll()

            // The selector itself picks the camera whose capabilities are read.
            val cameraInfo = cameraSelector.filter(cameraProvider.availableCameraInfos).firstOrNull()
                ?: throw IllegalStateException("Failed to find camera info")

            // Bind a high-speed session only if the camera actually offers
            // high-speed qualities; otherwise fall back to an ordinary session.
            val highSpeedRungs = if (selectedIsHighSpeed) {
                CameraRecordingCapabilities.highSpeedCapabilities(cameraInfo)
            } else {
                emptyList()
            }
            // High speed is used only when it was requested and the camera lists at least one
            // high-speed quality.
            val useHighSpeed = selectedIsHighSpeed && highSpeedRungs.isNotEmpty()
            if (selectedIsHighSpeed && !useHighSpeed) {
                io.sentry.android.core.SentryLogcatAdapter.w("CameraPreview", "Camera reports no high-speed qualities; binding an ordinary session")
            }

            // Select the best quality for this bind from the qualities of the
            // session that will be bound.
            val supportedQualities = if (useHighSpeed) {
                // One quality can appear in several rungs with different frame rates, so
                // duplicates are removed.
                highSpeedRungs.map { it.quality }.distinct()
            } else {
                QualitySelector.getSupportedQualities(cameraInfo)
            }
            // Fallback order is the requested quality, then FHD, HD, SD, then the first listed. An
            // empty list throws, and the catch below reports it through onError.
            val quality = when {
                supportedQualities.contains(selectedQuality) -> selectedQuality
                supportedQualities.contains(Quality.FHD) -> Quality.FHD
                supportedQualities.contains(Quality.HD) -> Quality.HD
                supportedQualities.contains(Quality.SD) -> Quality.SD
                supportedQualities.isNotEmpty() -> supportedQualities.first()
                else -> throw IllegalArgumentException("No supported video qualities found")
            }

            // Resolve the frame rate to bind from what the camera offers and
            // log when it differs from the requested one.
            val advertised = cameraInfo.supportedFrameRateRanges
            // Frame rates offered for the chosen quality only. This list is always empty outside
            // high speed.
            val offeredFrameRates = highSpeedRungs.filter { it.quality == quality }.map { it.frameRate }
            val frameRateAdvertised = if (advertised.isNotEmpty()) {
                // The request counts as advertised if it lies inside any range; for example, 60 is
                // inside [30, 60].
                advertised.any { selectedFrameRate in it }
            } else {
                // Without range info (empty set) assume the request holds.
                true
            }
            val effectiveFrameRate = CameraRecordingCapabilities.resolveFrameRate(
                preferredFrameRate = selectedFrameRate,
                selectedIsHighSpeed = selectedIsHighSpeed,
                useHighSpeed = useHighSpeed,
                highSpeedRatesAtQuality = offeredFrameRates,
                cameraOffersPreferredRate = frameRateAdvertised,
            )
            if (effectiveFrameRate != selectedFrameRate) {
                io.sentry.android.core.SentryLogcatAdapter.w("CameraPreview", "Camera does not offer ${selectedFrameRate}fps at $quality; binding ${effectiveFrameRate}fps until the rescan lands")
            }

            // Fixed range, for example 60 gives [60, 60], so auto-exposure does not drop the frame
            // rate in low light.
            val targetRange = Range(effectiveFrameRate, effectiveFrameRate) // Create the Range object

            Log.d("CameraPreview", "Available qualities: $supportedQualities, selected: $quality at ${effectiveFrameRate}fps${if (useHighSpeed) " (high speed)" else ""}")

            // Use 16:9 aspect ratio
            val resolutionSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                .build()

            // Bind Preview
            // For high-speed the frame rate goes into the session config below,
            // so the preview is built without its own settings.
            val builtPreview = if (useHighSpeed) {
                Preview.Builder().build()
            } else {
                val previewBuilder = Preview.Builder()
                    .setResolutionSelector(resolutionSelector)
                    .setTargetFrameRate(targetRange)
                // Also sets the auto-exposure fps range directly on the Camera2 capture requests,
                // alongside the CameraX target frame rate.
                Camera2Interop.Extender(previewBuilder).setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    targetRange
                )
                previewBuilder.build()
            }

            // Bind VideoCapture with selected quality
            val quality1 = QualitySelector.from(quality)
            val qualitySelector: QualitySelector = quality1
            
            // Configure recorder with explicit settings
            val recorder = Recorder.Builder()
                .setQualitySelector(qualitySelector)
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .build()
            
            val videoCaptureBuilder = VideoCapture.Builder(recorder)
            // Only set target frame rate when not handled by the high-speed session config
            if (!useHighSpeed) {
                videoCaptureBuilder.setTargetFrameRate(targetRange)
            }

            val builtVideoCapture = videoCaptureBuilder.build()

            // High speed binds a HighSpeedVideoSessionConfig carrying the frame
            // rate range; otherwise preview and video capture are bound as a group.
            val boundCamera = if (useHighSpeed) {
                Log.d("CameraPreview", "Binding high-speed session at ${effectiveFrameRate}fps")
                val sessionConfig = HighSpeedVideoSessionConfig.Builder(builtVideoCapture)
                    .setPreview(builtPreview)
                    .setFrameRateRange(targetRange)
                    .setSlowMotionEnabled(false)
                    .build()
                cameraProvider.bindToLifecycle(
                    lifecycleOwner, cameraSelector, sessionConfig
                )
            } else {
                val group = UseCaseGroup.Builder()
                    .addUseCase(builtPreview)
                    .addUseCase(builtVideoCapture)
                    .build()
                cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, group)
            }

            // Apply current zoom ratio
            boundCamera.cameraControl.setZoomRatio(currentZoomRatio)

            // Get maximum zoom ratio supported
            val maxZoom = boundCamera.cameraInfo.zoomState.value?.maxZoomRatio ?: 5.0f
            Log.d("CameraPreview", "Max zoom supported: $maxZoom")

            // Update state only after successful binds
            camera = boundCamera
            preview = builtPreview
            videoCapture = builtVideoCapture

            // Set up preview surface provider
            previewView?.let { view ->
                builtPreview.setSurfaceProvider(view.surfaceProvider)
            }

        } catch (exc: CancellationException) {
            throw exc
        } catch (exc: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e("CameraPreview", "Error binding camera use cases", exc)
            onError("Failed to initialize camera: ${exc.message}")
        }
    }

    // Update zoom ratio when it changes externally
    LaunchedEffect(currentZoomRatio) {
        // While a pinch is active the gesture owns the zoom, so external values arriving then do
        // not override it.
        if (!zoomingInProgress) {  // Only apply external changes if not actively zooming
            camera?.cameraControl?.setZoomRatio(currentZoomRatio)
            localZoomRatio = currentZoomRatio  // Sync local state with external value
        }
    }

    // Start/stop recording based on isRecording state
    LaunchedEffect(isRecording) {
        // Keeping the screen on needs an Activity; without one it is skipped.
        val activity = context as? Activity
        // Starts only when no recording exists and stops only when one does, so repeated values of
        // isRecording do nothing.
        if (isRecording && recording == null) {
            setKeepScreenOn(activity, true)
            recording = startRecording(
                context = context,
                videoCapture = videoCapture,
                executor = ContextCompat.getMainExecutor(context),
                onStart = { onRecordingStarted() },
                onStop = { savedAbsolutePath ->
                    recording = null // Clear recording instance
                    setKeepScreenOn(activity, false)
                    onRecordingStopped(savedAbsolutePath) // Notify ViewModel with the path
                },
                onError = { message ->
                    // A failed recording is over: drop its handle so the next start makes a new one.
                    recording = null
                    setKeepScreenOn(activity, false)
                    onError(message)
                }
            )
        } else if (!isRecording && recording != null) {
            // stop() finishes asynchronously; the path arrives later through onStop on the main
            // executor.
            recording?.stop()
            recording = null // Clear recording instance
            setKeepScreenOn(activity, false)
            // Note: onRecordingStopped is called via the recording.stop() listener
        }
    }

    // Clean up CameraX resources
    DisposableEffect(Unit) {
        // Stops any recording in flight and drops the screen-on flag when the composable leaves
        // composition.
        onDispose {
            zoomingInProgress = false
            recording?.stop()
            recording = null
            videoCapture = null
            preview = null
            camera = null
            previewView = null
            setKeepScreenOn(context as? Activity, false) 
        }
    }
}

internal fun setKeepScreenOn(activity: Activity?, keepOn: Boolean) {
    // Without an Activity there is no window, so this does nothing.
    val window = activity?.window ?: return
    if (keepOn) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

/**
 * Helper function to initiate recording.
 */
private fun startRecording(
    context: Context,
    videoCapture: VideoCapture<Recorder>?,
    executor: Executor,
    onStart: () -> Unit,
    onStop: (String) -> Unit,
    onError: (String) -> Unit
): Recording? {
    // Returning null leaves recording null, so no recording is tracked.
    if (videoCapture == null) {
        onError("VideoCapture not initialized")
        return null
    }

    val videoFile = createVideoFile(context)
    val outputOptions = FileOutputOptions.Builder(videoFile).build()

    // DIAGNOSTIC: Log timing to understand startup latency
    val recordStartNanos = System.nanoTime()
    var firstStatusLogged = false

    val pendingRecording = videoCapture.output
        .prepareRecording(context, outputOptions)

    // Audio is recorded only if RECORD_AUDIO is granted when recording starts; otherwise the file
    // has video only.
    if (hasAudioPermission(context)) {
        pendingRecording.withAudioEnabled()
    }

    // Start recording
    return pendingRecording.start(executor) { event ->
        // DIAGNOSTIC: Log bytes-recorded delta vs wall clock
        if (event is VideoRecordEvent.Status && !firstStatusLogged) {
            // Logged once per recording, on the first Status event that reports bytes written.
            if (event.recordingStats.numBytesRecorded > 0) {
                firstStatusLogged = true
                // Nanoseconds to milliseconds; 1_500_000_000 ns gives 1500 ms.
                Log.d("RecordTiming", "first bytes at ${sinceRequest(recordStartNanos)}ms after request, recorded duration ${event.recordingStats.recordedDurationNanos / 1_000_000}ms")
            }
        }
        when (event) {
            is VideoRecordEvent.Start -> {
                // DIAGNOSTIC LOG
                Log.d("RecordTiming", "Start event at ${sinceRequest(recordStartNanos)}ms after request")
                onStart()
            }
            is VideoRecordEvent.Finalize -> {
                // These errors still leave a valid file holding the footage recorded so far.
                val keepsFile = event.error in setOf(
                    VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE,
                    VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED,
                    VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED,
                    VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE
                )
                if (event.hasError() && !keepsFile) {
                    onError("Recording failed: ${event.error}")
                    // A failed recording without a usable file has its file removed, so only
                    // usable recordings stay on disk.
                    videoFile.delete()
                } else {
                    onStop(videoFile.absolutePath)
                }
            }
        }
    }
}

// DIAGNOSTIC helper - returns ms since the given nanosecond timestamp
private fun sinceRequest(requestNanos: Long): Long = (System.nanoTime() - requestNanos) / 1_000_000

private fun createVideoFile(context: Context): File {
    // Millisecond resolution keeps names distinct for recordings started in different
    // milliseconds. Locale.US keeps the digits ASCII.
    val timeStamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
        .format(System.currentTimeMillis())
    val fileName = "VID_${timeStamp}.mp4"
    val outputDir = File(MyApplication.getRootDir(context), "video")

    // Ensure the directory exists
    if (!outputDir.exists()) {
        // Creates any missing parent directories too.
        outputDir.mkdirs()
    }

    return File(outputDir, fileName)
}

// Helper function to check audio permission (requires RECORD_AUDIO permission)
private fun hasAudioPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}
