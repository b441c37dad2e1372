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
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.Screen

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

                            // Clamp to 1x-5x
                            val minZoomRatio = 1.0f
                            val maxZoomRatio = 5.0f
                            // Clamped to 1x–5x whatever the camera supports; for example, 4.8x *
                            // 1.1 = 5.28x becomes 5.0x.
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
                if (event.hasError()) {
                    onError("Recording failed: ${event.error}")
                    // A failed recording's file is removed, so only finished recordings stay on
                    // disk.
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

/** What the record screen shows; the camera, quality and rate start from the settings. */
data class RecordUiState(
    val isFrontCamera: Boolean = false,
    val quality: Quality = Quality.FHD,
    val frameRate: Int = CameraRecordingCapabilities.FALLBACK_FRAME_RATE,
    val isHighSpeed: Boolean = false,
    val isRecording: Boolean = false,
    val zoomRatio: Float = 1f,
    val isSaving: Boolean = false,
    val lastRecording: Video? = null,
    /** A stored recording the editor should open; cleared once it has. */
    val videoToOpen: Video? = null,
    val errorMessage: String? = null,
)

class RecordViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(stateFromSettings())
    val uiState: StateFlow<RecordUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val last = MyApplication.db.videoDao().getAllNotDeleted().maxByOrNull { it.created }
            _uiState.value = _uiState.value.copy(lastRecording = last)
        }
    }

    fun toggleRecording() {
        _uiState.value = _uiState.value.copy(isRecording = !_uiState.value.isRecording, errorMessage = null)
    }

    fun flipCamera() {
        // A new camera starts unzoomed.
        _uiState.value = _uiState.value.copy(isFrontCamera = !_uiState.value.isFrontCamera, zoomRatio = 1f)
    }

    fun onZoomRatioChange(ratio: Float) {
        _uiState.value = _uiState.value.copy(zoomRatio = ratio)
    }

    fun onError(message: String) {
        _uiState.value = _uiState.value.copy(isRecording = false, isSaving = false, errorMessage = message)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /** A finished recording at [absolutePath] is stored with its metadata, then opened in the editor. */
    fun onRecordingStopped(absolutePath: String, context: Context) {
        _uiState.value = _uiState.value.copy(isRecording = false, isSaving = true)
        viewModelScope.launch {
            try {
                MyApplication.storageRepository.addVideoToDatabaseWithMetadata(
                    absolutePath,
                    context.applicationContext,
                    MyApplication.appScope,
                    null,
                    emptyList()
                ) { video ->
                    AnalyticsService.markVideoCreated(video.id.toString(), "record")
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        lastRecording = video,
                        videoToOpen = video
                    )
                }
            } catch (e: Exception) {
                onError("Could not save the recording: ${e.message}")
            }
        }
    }

    fun onEditorOpened() {
        _uiState.value = _uiState.value.copy(videoToOpen = null)
    }

    private fun stateFromSettings(): RecordUiState {
        val camera = MyApplication.sharedPrefs.getString("default_camera", "Back") ?: "Back"
        val resolution = MyApplication.sharedPrefs.getString("default_resolution", "HD - 30fps") ?: "HD - 30fps"
        val frameRate = resolution.frameRateFromDisplayName()
        return RecordUiState(
            isFrontCamera = CameraRecordingCapabilities.lensFacing(camera) ==
                androidx.camera.core.CameraSelector.LENS_FACING_FRONT,
            quality = resolution.qualityFromDisplayName(),
            frameRate = frameRate,
            // The settings list rates above 60 only as high-speed entries.
            isHighSpeed = frameRate > NORMAL_MAX_FRAME_RATE
        )
    }

    private companion object {
        const val NORMAL_MAX_FRAME_RATE = 60
    }
}

private val RECORD_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

/** Zoom ratios offered as quick buttons. */
private val ZOOM_STEPS = listOf(1f, 2f, 5f)

private fun hasRecordPermissions(context: Context): Boolean = RECORD_PERMISSIONS.all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

/**
 * Camera with record/stop, flip, zoom and tap to focus. A finished recording is stored and opened
 * in the editor. Without camera and microphone permission only the grant prompt shows.
 */
@Composable
fun RecordScreen(navController: NavController, viewModel: RecordViewModel = viewModel()) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    var granted by remember { mutableStateOf(hasRecordPermissions(context)) }
    var focusPoint by remember { mutableStateOf<Offset?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> granted = results.values.all { it } }

    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(RECORD_PERMISSIONS)
    }

    // The stored recording opens once in the editor.
    LaunchedEffect(state.videoToOpen) {
        val video = state.videoToOpen ?: return@LaunchedEffect
        viewModel.onEditorOpened()
        openEditor(navController, video)
    }

    if (!granted) {
        Column(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.camera_microphone_permissions_required),
                color = MaterialTheme.colorScheme.onBackground
            )
            Button(onClick = { permissionLauncher.launch(RECORD_PERMISSIONS) }, modifier = Modifier.padding(top = 16.dp)) {
                Text(stringResource(R.string.grant_permissions))
            }
        }
        return
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        CameraPreview(
            cameraSelector = if (state.isFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
            selectedQuality = state.quality,
            selectedFrameRate = state.frameRate,
            selectedIsHighSpeed = state.isHighSpeed,
            isRecording = state.isRecording,
            currentZoomRatio = state.zoomRatio,
            onZoomRatioChange = viewModel::onZoomRatioChange,
            onFocusPointChange = { x, y -> focusPoint = Offset(x, y) },
            onRecordingStarted = {},
            onRecordingStopped = { path -> viewModel.onRecordingStopped(path, context) },
            onError = viewModel::onError
        )
        FocusRectangle(focusPoint = focusPoint)

        Row(
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ZOOM_STEPS.forEach { ratio ->
                TextButton(
                    onClick = { viewModel.onZoomRatioChange(ratio) },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape)
                ) {
                    Text(
                        "${ratio.toInt()}x",
                        color = if (state.zoomRatio == ratio) MaterialTheme.colorScheme.primary else Color.White
                    )
                }
            }
        }

        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            LastRecordingThumbnail(state.lastRecording) { openEditor(navController, it) }
            IconButton(
                onClick = viewModel::toggleRecording,
                enabled = !state.isSaving,
                modifier = Modifier.size(72.dp).background(Color.White.copy(alpha = 0.2f), CircleShape)
            ) {
                Icon(
                    if (state.isRecording) Icons.Filled.Stop else Icons.Filled.FiberManualRecord,
                    contentDescription = stringResource(if (state.isRecording) R.string.stop_recording else R.string.record),
                    tint = Color.Red,
                    modifier = Modifier.size(56.dp)
                )
            }
            IconButton(onClick = viewModel::flipCamera, enabled = !state.isRecording) {
                Icon(Icons.Filled.Cameraswitch, contentDescription = stringResource(R.string.flip_camera), tint = Color.White)
            }
        }

        if (state.isSaving) CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        state.errorMessage?.let { message ->
            Text(
                message,
                color = Color.White,
                modifier = Modifier.align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                    .clickable { viewModel.clearError() }
                    .padding(12.dp)
            )
        }
    }
}

private fun openEditor(navController: NavController, video: Video) {
    navController.navigate(Screen.VideoEditor.createRoute(video.id, video.videoPath))
}

/** The newest video's thumbnail; tapping it opens that video. */
@Composable
private fun LastRecordingThumbnail(video: Video?, onClick: (Video) -> Unit) {
    val context = LocalContext.current
    val bitmap = remember(video?.thumbnailPath) {
        video?.thumbnailPath?.takeIf { it.isNotEmpty() }
            ?.let { File(MyApplication.getRootDir(context), it) }
            ?.takeIf { it.isFile }
            ?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }
    val modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray)
    if (video == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.no_recording_available), color = Color.White, style = MaterialTheme.typography.labelSmall)
        }
    } else if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(),
            contentDescription = stringResource(R.string.last_recording),
            contentScale = ContentScale.Crop,
            modifier = modifier.clickable { onClick(video) }
        )
    } else {
        Box(modifier.clickable { onClick(video) }, contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.last_recording), color = Color.White, style = MaterialTheme.typography.labelSmall)
        }
    }
}
