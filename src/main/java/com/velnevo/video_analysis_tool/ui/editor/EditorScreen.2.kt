package com.velnevo.video_analysis_tool.ui.editor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.pose.PoseOverlayController
import com.velnevo.video_analysis_tool.ui.athletes.ConnectionDialogState
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingModeToggle
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingToolsPalette
import com.velnevo.video_analysis_tool.ui.shared.pose.PoseToggleButton
import com.velnevo.video_analysis_tool.utils.DrawingTool

// Top-level helpers of the editor screen: small state readers, the lifecycle
// observer setup, the voice-over and download dialog handlers, and the
// composable pose and drawing toolbar pieces.

private fun boolValue(state: State<Boolean>): Boolean = state.value
private fun connectionDialogState(state: State<ConnectionDialogState>): ConnectionDialogState =
    state.value

private fun editorUiState(state: State<EditorUiState>): EditorUiState = state.value
private fun poseOverlayEnabled(state: State<Boolean>): Boolean = state.value
private fun voiceOverPermissionGranted(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value

private fun setVoiceOverPermissionGranted(
    state: androidx.compose.runtime.MutableState<Boolean>,
    granted: Boolean
) {
    state.value = granted
}

private fun onVoiceOverPermissionResult(
    model: EditorViewModel,
    context: Context,
    permissionGranted: androidx.compose.runtime.MutableState<Boolean>,
    granted: Boolean
) {
    // The result is stored before acting on it, so later clicks start recording directly instead
    // of asking for permission again.
    setVoiceOverPermissionGranted(permissionGranted, granted)
    if (granted) {
        model.onVoiceOverPermissionGranted()
        // The hard cast requires the context to be an Activity and throws ClassCastException
        // otherwise.
        model.startVoiceOverRecordingWithActivity(context as Activity)
    } else {
        model.onVoiceOverPermissionDenied()
    }
}

private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    model: EditorViewModel,
    context: Context
): DisposableEffectResult {
    // Both ON_PAUSE and ON_STOP pause playback. Only ON_RESUME calls back into the model to
    // resume; all other events are ignored.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> model.onScreenResumed()
            Lifecycle.Event.ON_PAUSE -> model.pauseVideo()
            Lifecycle.Event.ON_STOP -> model.pauseVideo()
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // On disposal the observer is removed, the model is told the screen paused, and keep-screen-on
    // is cleared so the flag does not outlive this screen. The safe cast skips the flag when the
    // context is not an Activity.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        model.onScreenPaused()
        (context as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

private fun onVoiceOverButtonClick(
    model: EditorViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    uiState: State<EditorUiState>,
    permissionGranted: androidx.compose.runtime.MutableState<Boolean>
) {
    // A click while recording goes to onVoiceOverClick. Otherwise recording starts at once if
    // permission is known, else RECORD_AUDIO is requested.
    if (editorUiState(uiState).isVoiceOverRecording) {
        model.onVoiceOverClick()
    } else if (voiceOverPermissionGranted(permissionGranted)) {
        model.startVoiceOverRecordingWithActivity(context as Activity)
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

@Composable
private fun PoseAndDrawingToggles(
    poseOverlayController: PoseOverlayController,
    isPlayerError: Boolean,
    model: EditorViewModel,
    poseOverlayEnabled: State<Boolean>,
    uiState: State<EditorUiState>,
    drawingModeLevel: State<Float>
) {
    // On player error the pose toggle stays shown but disabled, while the drawing toggle below is
    // hidden.
    PoseToggleButton(
        isOn = poseOverlayEnabled(poseOverlayEnabled),
        onClick = remember(poseOverlayController) { { poseOverlayController.toggle() } },
        enabled = !isPlayerError
    )
    // The gap is added only when the drawing toggle is visible.
    if (!isPlayerError) Spacer(modifier = Modifier.width(8.dp))
    DrawingModeToggle(
        focused = editorUiState(uiState).isEditingMode,
        onToggle = remember(model) { { model.onToggleEditingMode() } },
        fadeLevel = drawingModeLevel(drawingModeLevel),
        visible = !isPlayerError
    )
}

@Composable
private fun AnimatedVisibilityScope.DrawingToolsColumn(
    model: EditorViewModel,
    uiState: State<EditorUiState>
) = Column(horizontalAlignment = Alignment.End) {
    Spacer(modifier = Modifier.height(4.dp))
    DrawingToolsPalette(
        selectedTool = editorUiState(uiState).selectedDrawingTool,
        toolColors = editorUiState(uiState).toolColors,
        showColorPalette = editorUiState(uiState).showColorPalette,
        selectedColor = editorUiState(uiState).selectedDrawingColor,
        onToolSelected = remember(model) { { tool: DrawingTool -> model.onDrawingToolSelected(tool) } },
        onColorSelected = remember(model) { { color: Int -> model.onColorSelected(color) } },
        onUndo = remember(model) { { model.onUndoDrawing() } },
        onClear = remember(model) { { model.onClearDrawing() } },
        recentTools = editorUiState(uiState).recentDrawingTools
    )
}

private fun onDownloadDialogDismissed(
    model: EditorViewModel,
    navController: NavController,
    uiState: State<EditorUiState>
) {
    // Dismissal is ignored while a download is running. Otherwise the dialog closes and the screen
    // is popped.
    if (!editorUiState(uiState).isDownloading) {
        model.onDownloadDialogDismiss()
        navController.popBackStack()
    }
}

private fun onVoiceOverErrorAction(
    model: EditorViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    uiState: State<EditorUiState>,
    permissionGranted: androidx.compose.runtime.MutableState<Boolean>
) {
    // Retryable errors retry in place. Any other error is dismissed and recording restarts, asking
    // for permission again if it is not granted.
    if (editorUiState(uiState).voiceOverState.canRetry) {
        model.onVoiceOverRetry()
    } else {
        model.onVoiceOverErrorDismiss()
        if (voiceOverPermissionGranted(permissionGranted)) {
            model.startVoiceOverRecordingWithActivity(context as Activity)
        } else {
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}

private fun drawingModeLevel(state: State<Float>): Float = state.value
