package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingModeToggle
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingToolsPalette
import com.velnevo.video_analysis_tool.utils.DrawingView

// Stores the permission result and starts recording as soon as it is granted.
private fun onRecordAudioPermissionResult(
    model: CompareViewModel,
    hasAudioPermission: MutableState<Boolean>,
    granted: Boolean,
) {
    // Stored first so later taps skip the permission request.
    hasAudioPermission.value = granted
    if (granted) {
        model.startVoiceOverRecording()
    }
}

// Forwards resume/pause/stop of the screen's lifecycle to the view model.
private fun DisposableEffectScope.observeScreenLifecycle(
    owner: LifecycleOwner,
    model: CompareViewModel,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> model.onScreenResumed()
            Lifecycle.Event.ON_PAUSE -> model.onCompareScreenPaused()
            Lifecycle.Event.ON_STOP -> model.onCompareScreenPaused()
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        // Disposal also pauses, so leaving the composition without a pause or stop event still
        // pauses the screen. Together with pause then stop, the view model can see this call
        // several times in a row.
        model.onCompareScreenPaused()
    }
}

// Pops the back stack only once, even if close is requested repeatedly.
private fun closeScreen(controller: NavController, isClosing: MutableState<Boolean>) {
    if (isClosing.value) {
        return
    }
    // The flag is set before popping, so a second close request during the exit transition cannot
    // pop a further destination.
    isClosing.value = true
    controller.popBackStack()
}

private fun onVoiceOverClicked(
    model: CompareViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: State<CompareUiState>,
    hasAudioPermission: MutableState<Boolean>,
) {
    // A tap stops an active recording. Otherwise it starts one if permission was already granted,
    // and only then asks for the permission.
    if (uiStateOf(state).isVoiceOverRecording) {
        model.stopVoiceOverRecording()
    } else if (hasAudioPermission.value) {
        model.startVoiceOverRecording()
    } else {
        launcher.launch("android.permission.RECORD_AUDIO")
    }
}

@Composable
private fun DrawingModeToggleContent(
    model: CompareViewModel,
    state: State<CompareUiState>,
    drawingViewAlpha: State<Float>,
) {
    DrawingModeToggle(
        Modifier,
        uiStateOf(state).showDrawingToolsPanel,
        model::toggleDrawingToolsPanel,
        strokeWidthOf(drawingViewAlpha),
        false,
    )
}

@Composable
private fun AnimatedVisibilityScope.DrawingToolsPanelContent(
    model: CompareViewModel,
    state: State<CompareUiState>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        Spacer(Modifier.height(8.dp))
        DrawingToolsPalette(
            selectedTool = uiStateOf(state).selectedDrawingTool,
            toolColors = uiStateOf(state).toolColors,
            showColorPalette = uiStateOf(state).showColorPalette,
            selectedColor = uiStateOf(state).selectedDrawingColor,
            onToolSelected = model::selectDrawingTool,
            onColorSelected = model::selectDrawingColor,
            onUndo = model::undoDrawing,
            onClear = model::clearDrawing,
            recentTools = uiStateOf(state).recentDrawingTools,
        )
    }
}

private fun onVideoSelected(model: CompareViewModel, context: Context, state: State<CompareUiState>, video: Video) {
    // When the flag is false, the selection always replaces the secondary video.
    if (uiStateOf(state).isReplacingPrimaryVideo) {
        model.setPrimaryVideo(video, context)
    } else {
        model.setSecondaryVideo(video, context)
    }
}

@Composable
private fun CompareDrawingStage(
    model: CompareViewModel,
    state: CompareUiState,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { context ->
            DrawingView(context).apply {
                currentTool = state.selectedDrawingTool
                visibility = View.VISIBLE
                color = state.selectedDrawingColor
                tool = state.selectedDrawingTool
                currentVideoPosition = state.primaryPosition
                // The zoom is the mean of both axes, so scale X 1.0 and Y 2.0 gives 1.5.
                zoomScale = (state.drawingViewScaleX + state.drawingViewScaleY) / 2f
                // Drawing input is accepted only while the tools panel is open and the screen is
                // not in change-video mode.
                isEditing = state.showDrawingToolsPanel && !state.isChangeVideoMode
                // The resolver and the model's view reference are set only once, when the view is
                // created; update re-applies the remaining fields on each recomposition.
                zoomTargetResolver = { touchX, touchY -> model.zoomLayerAt(touchX, touchY) }
                model.setDrawingView(this)
            }
        },
        modifier = modifier,
        update = { view ->
            view.currentTool = state.selectedDrawingTool
            view.color = state.selectedDrawingColor
            view.tool = state.selectedDrawingTool
            view.currentVideoPosition = state.primaryPosition
            view.zoomScale = (state.drawingViewScaleX + state.drawingViewScaleY) / 2f
            view.isEditing = state.showDrawingToolsPanel && !state.isChangeVideoMode
        },
    )
}

private fun panelAlphaOf(state: State<Float>): Float = state.value
/**
 * Taking State instead of a value means callbacks read the current state at the moment they run,
 * not a stale copy.
 */
private fun uiStateOf(state: State<CompareUiState>): CompareUiState = state.value
private fun strokeWidthOf(state: State<Float>): Float = state.value
