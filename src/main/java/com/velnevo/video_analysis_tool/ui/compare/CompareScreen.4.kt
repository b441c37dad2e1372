package com.velnevo.video_analysis_tool.ui.compare

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.components.VisualEyesToast
import com.velnevo.video_analysis_tool.ui.editor.FloatingControlGroup
import com.velnevo.video_analysis_tool.ui.editor.LandscapeEditorChrome
import com.velnevo.video_analysis_tool.ui.shared.NavigationBarScrim
import com.velnevo.video_analysis_tool.ui.shared.StatusBarScrim
import com.velnevo.video_analysis_tool.ui.shared.dialogs.VoiceOverSaveConfirmationDialog
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingModeToggle
import com.velnevo.video_analysis_tool.ui.shared.screens.VideoSelectionScreen

@Composable
fun CompareScreen(
    navController: NavController,
    primaryVideoId: Int,
    secondaryVideoId: Int,
    viewModel: CompareViewModel = viewModel()
) {
    val context: Context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    val configuration = LocalConfiguration.current
    // Any orientation other than portrait, including an undefined one, is laid out as landscape.
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    val backgroundArgb = MaterialTheme.colorScheme.background.toArgb()

    // Runs on first composition and again on every orientation change, so the view model always
    // knows the current layout.
    LaunchedEffect(isPortrait) {
        viewModel.setOrientation(isPortrait)
    }
    // Read once on first composition and never re-checked here; it only changes if the launcher
    // callback updates this holder.
    val hasAudioPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }
    val audioPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onPermissionResult(viewModel, hasAudioPermission, granted)
        }

    // Keyed on both ids, so changing either one reloads the pair.
    LaunchedEffect(primaryVideoId, secondaryVideoId) {
        viewModel.initializeVideos(primaryVideoId, secondaryVideoId, context)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect must end with the disposal result, so observeLifecycle supplies it. It
    // re-registers whenever the owner or the view model changes.
    DisposableEffect(lifecycleOwner, viewModel) {
        observeLifecycle(lifecycleOwner, viewModel)
    }

    // Shared by the system back handler and the top bar's back button, so both exit through the
    // same closeScreen path.
    val isClosing = remember { mutableStateOf(false) }

    // Always enabled, so system back never skips closeScreen.
    BackHandler(enabled = true) {
        closeScreen(navController, isClosing)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Navigation bar padding applies only in portrait. In landscape, content runs under the
        // navigation bar and the tools column pads itself.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .statusBarsPadding()
                .then(if (isPortrait) Modifier.navigationBarsPadding() else Modifier)
        ) {
            // Panes are drawn only once loading has finished and both videos are present;
            // otherwise only the controls and indicators show.
            if (!state.isLoading && state.primaryVideo != null && state.secondaryVideo != null) {
                if (state.isOverlayMode && state.secondaryVideo != null) {
                    CompareOverlayPanes(
                        viewModel = viewModel,
                        state = state,
                        backgroundArgb = backgroundArgb
                    )
                } else {
                    if (isPortrait) {
                        ComparePortraitPanes(
                            viewModel = viewModel,
                            state = state,
                            backgroundArgb = backgroundArgb
                        )
                    } else {
                        CompareLandscapePanes(
                            viewModel = viewModel,
                            state = state,
                            backgroundArgb = backgroundArgb
                        )
                    }
                }
            }

            // Drawn after the panes so it sits above them. Video selection controls appear only in
            // landscape.
            CompareTopControlBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .align(Alignment.TopStart),
                showVideoSelectionControls = !isPortrait,
                overlayMode = state.isOverlayMode,
                voiceOverRecording = state.isVoiceOverRecording,
                recordingDuration = state.voiceOverState.recordingDuration,
                changeVideoMode = state.isChangeVideoMode,
                onBack = { closeScreen(navController, isClosing) },
                onToggleOverlay = { viewModel.toggleOverlayMode() },
                onVoiceOver = {
                    toggleVoiceOver(viewModel, audioPermissionLauncher, state, hasAudioPermission)
                },
                onEnterChangeVideo = { viewModel.enterChangeVideoMode() },
                onExitChangeVideo = { viewModel.exitChangeVideoMode() },
            )

            // Portrait places a horizontal slider 60dp down, just below the 48dp bar. Landscape
            // uses a vertical slider on the left edge, clearing the bar at the top and 100dp at
            // the bottom.
            if (state.isOverlayMode && state.secondaryVideo != null) {
                if (isPortrait) {
                    OpacitySlider(
                        value = state.overlayOpacity,
                        onValueChange = { viewModel.setOverlayOpacity(it) },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(top = 60.dp)
                    )
                } else {
                    OpacitySliderVertical(
                        value = state.overlayOpacity,
                        onValueChange = { viewModel.setOverlayOpacity(it) },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 16.dp, top = 48.dp, bottom = 100.dp)
                            .fillMaxHeight()
                    )
                }
            }

            // Drawing tools panel - only show when not in change video mode
            if (!state.isLoading && state.primaryVideo != null && state.secondaryVideo != null && !state.isChangeVideoMode) {
                // 54dp leaves 6dp below the 48dp top bar. In portrait overlay mode the opacity
                // slider starts at 60dp, so the tools drop to 112dp, leaving 52dp for the slider.
                val drawingToolsTopPadding = if (state.isOverlayMode && state.secondaryVideo != null && isPortrait) {
                    112.dp
                } else {
                    54.dp
                }
                // In landscape the outer box skips navigation bar padding, so this column applies
                // the system bar insets itself and keeps TOOLS_BOTTOM_RESERVE free at the bottom.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .then(
                            if (!isPortrait) {
                                Modifier
                                    .fillMaxHeight()
                                    .statusBarsPadding()
                                    .navigationBarsPadding()
                                    .padding(bottom = LandscapeEditorChrome.TOOLS_BOTTOM_RESERVE)
                            } else {
                                Modifier
                            }
                        )
                        .padding(top = drawingToolsTopPadding, end = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    // Turns 0° to 180° over 400 ms as the panel opens; both toggle variants share
                    // this value.
                    val rotation by animateFloatAsState(
                        targetValue = if (state.showDrawingToolsPanel) 180f else 0f,
                        animationSpec = tween(durationMillis = 400),
                        label = "toggleRotation"
                    )

                    if (!isPortrait) {
                        FloatingControlGroup {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CompareScreenTools(
                                    viewModel = viewModel,
                                    state = state,
                                    drawingToolsButtonRotation = rotation
                                )
                            }
                        }
                    } else {
                        DrawingModeToggle(
                            showDrawingToolsPanel = state.showDrawingToolsPanel,
                            onToggle = { viewModel.toggleDrawingToolsPanel() },
                            rotation = rotation
                        )
                    }

                    // weight(1f, fill = false) lets the panel take at most the height left in the
                    // column, so in landscape it shrinks to fit above the bottom reserve instead
                    // of overflowing. Portrait grows down from the toggle; landscape fades.
                    AnimatedVisibility(
                        visible = state.showDrawingToolsPanel,
                        modifier = Modifier.weight(1f, fill = false),
                        enter = if (isPortrait) expandVertically(expandFrom = Alignment.Top) else fadeIn(),
                        exit = if (isPortrait) shrinkVertically(shrinkTowards = Alignment.Top) else fadeOut()
                    ) {
                        CompareScreenDrawingPanel(
                            viewModel = viewModel,
                            state = state
                        )
                    }
                }
            }

            // Loading indicator
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            // Voice-over processing indicator
            if (state.voiceOverState.isProcessing) {
                // Drawn last in this box, so the 90%-opaque layer covers the panes and controls
                // while processing runs.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            MaterialTheme.colorScheme.background.copy(
                                alpha = 0.9f
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "Processing voice over recording...",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }

        // System bar scrims in portrait
        if (isPortrait) {
            // Placed in the outer box, outside the inset padding, so they can cover the system bar
            // areas.
            StatusBarScrim()
            NavigationBarScrim()
        }
    }

    // Video selection screen
    if (state.showVideoSelectionSheet) {
        VideoSelectionScreen(
            onVideoSelected = { video ->
                onVideoSelected(viewModel, context, state, video)
            },
            onDismiss = { viewModel.hideVideoSelection() },
            viewModel = viewModel
        )
    }

    // Voice Over Save Confirmation Dialog
    if (state.voiceOverState.showSaveConfirmationDialog) {
        // Cancelling is handled the same as discarding: the recording is dropped.
        VoiceOverSaveConfirmationDialog(
            onSave = { viewModel.saveVoiceOverRecording() },
            onDiscard = { viewModel.discardVoiceOverRecording() },
            onCancel = { viewModel.discardVoiceOverRecording() }
        )
    }

    // Voice Over Success Toast
    if (state.voiceOverState.showSuccessToast) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Stays visible until onDismiss clears the flag, after 3000 ms.
            VisualEyesToast(
                message = "Voice-over saved successfully!",
                isVisible = state.voiceOverState.showSuccessToast,
                onDismiss = { viewModel.onVoiceOverSuccessToastDismiss() },
                icon = Icons.Outlined.CheckCircle,
                duration = 3000L,
                backgroundColor = AppTheme.colors.primaryButton,
                textColor = MaterialTheme.colorScheme.onSurface,
                iconTint = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    // Error Toast
    val errorMessage = state.errorMessage
    // The message is copied into a local first so this null check can smart-cast it; `state` is a
    // delegated property, which Kotlin cannot smart-cast.
    if (errorMessage != null) {
        // Always visible while an error is set; it goes away only when onDismiss clears the error.
        VisualEyesToast(
            message = errorMessage,
            isVisible = true,
            onDismiss = { viewModel.clearError() }
        )
    }
}
