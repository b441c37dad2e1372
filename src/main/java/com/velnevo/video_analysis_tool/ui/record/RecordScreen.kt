/*
 * Shows the recording screen. It checks camera and microphone permission, asks once on entry, and
 * shows only a prompt until both are granted. With permission it draws CameraPreview from
 * RecordViewModel's state, with a focus marker, zoom buttons, the newest video's thumbnail, the
 * record toggle and a flip button on top. Stopped recordings go to the view model, and once it
 * puts a stored video in videoToOpen the screen reports this and navigates to the editor. The
 * thumbnail opens the editor directly.
 */
package com.velnevo.video_analysis_tool.ui.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.Screen
import java.io.File

/**
 * One array serves both the check and the request, so they always cover the same two permissions.
 */
private val RECORD_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

/** Zoom ratios offered as quick buttons. */
private val ZOOM_STEPS = listOf(1f, 2f, 5f)

/**
 * True only when every entry is granted; it seeds the granted flag on first composition.
 */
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
    // remember keeps the flag across recompositions; after that only the launcher result changes
    // it.
    var granted by remember { mutableStateOf(hasRecordPermissions(context)) }
    // The last tap point reported by the preview, held only in this screen; null until the first
    // tap.
    var focusPoint by remember { mutableStateOf<Offset?>(null) }
    // The flag becomes true only if every requested permission comes back granted, so denying
    // either one keeps the prompt.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> granted = results.values.all { it } }

    // Keyed on Unit, so this asks at most once each time the screen enters composition; later
    // requests come from the button.
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(RECORD_PERMISSIONS)
    }

    // The stored recording opens once in the editor.
    LaunchedEffect(state.videoToOpen) {
        // The effect restarts only when videoToOpen changes. The view model is told before
        // navigating, and a null value does nothing.
        val video = state.videoToOpen ?: return@LaunchedEffect
        viewModel.onEditorOpened()
        openEditor(navController, video)
    }

    // Early return, so the camera UI below is never composed without both permissions.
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
        // The selector is rebuilt from isFrontCamera on every composition. A stopped recording's
        // path goes to the view model with this screen's context, and errors go to onError.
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
        // Drawn after the preview, so it sits above it inside the Box.
        FocusRectangle(focusPoint = focusPoint)

        Row(
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One button per step, and the label drops the fraction, so 2f shows "2x". The
            // highlight needs zoomRatio to equal a step exactly, so a ratio set between steps,
            // such as 1.5, highlights none.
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
            // Opens the editor directly, without going through videoToOpen.
            LastRecordingThumbnail(state.lastRecording) { openEditor(navController, it) }
            // Disabled while isSaving is true, so recording can't be toggled during a save.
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
            // Switching cameras is blocked while recording.
            IconButton(onClick = viewModel::flipCamera, enabled = !state.isRecording) {
                Icon(Icons.Filled.Cameraswitch, contentDescription = stringResource(R.string.flip_camera), tint = Color.White)
            }
        }

        if (state.isSaving) CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        // Shown centred over the preview until tapped; a tap asks the view model to clear it.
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
    // The editor route is built from both the video's id and its path.
    navController.navigate(Screen.VideoEditor.createRoute(video.id, video.videoPath))
}

/** The newest video's thumbnail; tapping it opens that video. */
@Composable
private fun LastRecordingThumbnail(video: Video?, onClick: (Video) -> Unit) {
    val context = LocalContext.current
    // Decoded again only when the thumbnail path changes. An empty path, a path that is not a file
    // under the root directory, or a file that fails to decode gives null.
    val bitmap = remember(video?.thumbnailPath) {
        video?.thumbnailPath?.takeIf { it.isNotEmpty() }
            ?.let { File(MyApplication.getRootDir(context), it) }
            ?.takeIf { it.isFile }
            ?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }
    val modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray)
    // Three cases: no video shows a placeholder that can't be tapped, a decoded bitmap shows the
    // image, and a video without a bitmap shows a text tile that still opens it.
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
