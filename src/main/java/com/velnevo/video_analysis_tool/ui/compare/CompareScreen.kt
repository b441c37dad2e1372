/*
 * Shows two videos for comparison, either overlaid with adjustable opacity, stacked in portrait,
 * or side by side in landscape, and draws annotations over them. CompareScreen collects
 * CompareViewModel's uiState, reports orientation, loads the two videos from their ids and
 * forwards lifecycle events. It chooses one of three pane layouts, then layers the top bar,
 * opacity slider, drawing tools, progress overlays, dialogs and toasts on top. Every user action
 * becomes a view model call, and the model's next state drives recomposition. The screen keeps
 * only two pieces of local state: whether recording permission is known to be granted, and whether
 * closing has started. Each layout places one DrawingView through CompareDrawingStage, and that
 * view is handed to the model when it is created.
 */
package com.velnevo.video_analysis_tool.ui.compare

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.components.VisualEyesToast
import com.velnevo.video_analysis_tool.ui.editor.FloatingControlGroup
import com.velnevo.video_analysis_tool.ui.editor.LandscapeEditorChrome
import com.velnevo.video_analysis_tool.ui.editor.scrubScrimBrush
import com.velnevo.video_analysis_tool.ui.shared.NavigationBarScrim
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome
import com.velnevo.video_analysis_tool.ui.shared.StatusBarScrim
import com.velnevo.video_analysis_tool.ui.shared.dialogs.VoiceOverSaveConfirmationDialog
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingModeToggle
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingToolsPalette
import com.velnevo.video_analysis_tool.ui.shared.screens.VideoSelectionScreen
import com.velnevo.video_analysis_tool.utils.DrawingView

// Lays out the overlay panes of the compare screen: the primary and secondary videos,
// the drawing stage, the controls and the attach toggle.
@Composable
private fun CompareOverlayPanes(
    model: CompareViewModel,
    state: CompareUiState,
    letterboxColor: Int
) {
    // The 48dp top padding matches the 48dp height of CompareTopControlBar, which CompareScreen
    // aligns at TopStart. Without it, the top of the video stack would sit under the bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 48.dp)
    ) {
        // weight(1f) gives this box all the height left after the optional control strip below.
        // The two players and the drawing stage share these bounds, and later children draw over
        // earlier ones: first the primary, then the secondary, then the drawing layer.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // The primary player is composed first, so it is the base layer. No alpha is passed,
            // unlike the secondary player.
            CompareVideoPlayerContent(
                modifier = Modifier.fillMaxSize(),
                viewModel = model,
                video = state.primaryVideo,
                isPrimary = true,
                playbackSpeed = state.primaryPlaybackSpeed,
                isMuted = state.isPrimaryMuted,
                isZoomEnabled = state.isZoomEnabled,
                isDrawingToolsActive = state.showDrawingToolsPanel,
                isFlipped = state.isPrimaryFlipped,
                letterboxColor = letterboxColor,
                onZoomScaleChanged = { newScale -> model.onZoomScaleChanged(newScale) }
            )
            // The opacity chosen on the slider is animated instead of applied at once. A slider
            // jump from 0.2 to 0.8 therefore fades across several frames.
            val overlayAlpha by animateFloatAsState(
                targetValue = state.overlayOpacity,
                label = "overlay_alpha"
            )
            // The secondary player sits above the primary and receives the animated opacity as
            // playerAlpha. In this layout it always has a video, because CompareScreen calls
            // CompareOverlayPanes only when secondaryVideo is non-null.
            CompareVideoPlayerContent(
                modifier = Modifier.fillMaxSize(),
                viewModel = model,
                video = state.secondaryVideo,
                isPrimary = false,
                playbackSpeed = state.secondaryPlaybackSpeed,
                isMuted = state.isSecondaryMuted,
                isZoomEnabled = state.isZoomEnabled,
                isDrawingToolsActive = state.showDrawingToolsPanel,
                isFlipped = state.isSecondaryFlipped,
                playerAlpha = overlayAlpha,
                letterboxColor = letterboxColor,
                onZoomScaleChanged = { newScale -> model.onZoomScaleChanged(newScale) }
            )
            // Setting alpha to 0 keeps the stage in composition, so its DrawingView and its
            // strokes survive entering and leaving change-video mode. CompareDrawingStage also
            // turns isEditing off in that mode, so the hidden layer stops editing.
            CompareDrawingStage(
                model = model,
                state = state,
                modifier = Modifier
                    .fillMaxSize()
                    // Hidden while the change-video controls are shown.
                    .alpha(if (state.isChangeVideoMode) 0f else 1f)
            )
            // Change-video mode: flip the base video, and change or flip the overlay video.
            if (state.isChangeVideoMode) {
                // In overlay mode the base video can only be flipped, so onChangeVideo is null.
                // Its controls sit at the bottom centre, and the overlay video's controls sit at
                // the exact centre, so the two sets do not overlap.
                ChangeVideoControls(
                    onChangeVideo = null,
                    onFlip = { model.toggleFlip(true) },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp),
                    actionContentDescription = "Flip base video"
                )
                // Only the overlay video can be swapped from this layout. The picker is opened
                // through the secondary-specific entry point.
                ChangeVideoControls(
                    onChangeVideo = { model.showVideoSelectionForSecondary() },
                    onFlip = { model.toggleFlip(false) },
                    modifier = Modifier
                        .align(Alignment.Center),
                    actionContentDescription = "Flip overlay video"
                )
            }
        }
        // The strip and its 8dp gap are composed only while a secondary video exists. When they
        // are absent, the weighted box above takes the full height.
        if (state.secondaryVideo != null) {
            Spacer(modifier = Modifier.height(8.dp))
            // This horizontal inset applies to the controls row only. The strip's background still
            // spans the full width.
            val dualHorizontalPadding = 8.dp
            // Hiding the strip with alpha instead of removing it keeps its height. The video box
            // above therefore keeps the same size when change-video mode toggles.
            Column(
                // The strip background extends under the navigation bar; only the
                // content is padded past it. The whole stack hides in change-video mode.
                modifier = Modifier
                    .fillMaxWidth()
                    .background(OverlayChrome.scrubStripGround)
                    .navigationBarsPadding()
                    .alpha(if (state.isChangeVideoMode) 0f else 1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Only the two controls carry weights, and the link button keeps its natural 40dp.
                // While attached, only the primary controls are weighted, so they take all the
                // width left after the button and the 4dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = dualHorizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The primary seek bar takes its frame rate and timeline from the state's reel
                    // helpers, while the secondary one reads plain fields. Every callback here
                    // passes true, or calls a primary method, to tell the model which video is
                    // meant.
                    CompareVideoControls(
                        modifier = Modifier.weight(0.5f),
                        position = state.primaryPosition,
                        duration = state.primaryDuration,
                        isScrubbing = state.isPrimaryScrubbing,
                        isPlaying = state.isPrimaryPlaying,
                        playbackSpeed = state.primaryPlaybackSpeed,
                        frameRate = state.reelFrameRate(),
                        timeline = state.reelTimeline(),
                        onPositionChange = { pos, input -> model.onSeekBarChange(pos, true, input) },
                        onScrubStart = { model.onScrubStart(true) },
                        onScrubStop = { model.onScrubStop(true) },
                        onPlayPauseClick = { model.togglePrimaryPlayback() },
                        onSpeedChange = { model.setPrimaryPlaybackSpeed(it) },
                        isMuted = state.isPrimaryMuted,
                        onMuteClick = { model.toggleMute(true) },
                    )
                    // Link toggle: attaches or detaches the two videos.
                    Box(
                        modifier = Modifier.padding(top = 34.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The filled circle marks the attached state: secondary colour when
                        // attached, and the neutral scrim when detached. The model's isAttached
                        // decides both the colour and whether the second controls appear.
                        IconButton(
                            onClick = { model.toggleAttachment() },
                            modifier = Modifier
                                .background(
                                    color = if (state.isAttached) MaterialTheme.colorScheme.secondary else OverlayChrome.iconScrim,
                                    shape = CircleShape
                                )
                                .size(40.dp)
                        ) {
                            // The content description names the action a tap will take, not the
                            // current state.
                            Icon(painterResource(R.drawable.ic_link), contentDescription = if (state.isAttached) "Detach videos" else "Attach videos", modifier = Modifier.size(24.dp), tint = if (state.isAttached) AppTheme.colors.linked else OverlayChrome.icon)
                        }
                    }
                    // The secondary controls only show while the videos are detached.
                    if (!state.isAttached) {
                        // Only composed while detached. All callbacks pass false, or call the
                        // secondary methods, so seeks, speed and mute affect the secondary player
                        // alone.
                        CompareVideoControls(
                            modifier = Modifier.weight(0.5f),
                            position = state.secondaryPosition,
                            duration = state.secondaryDuration,
                            isScrubbing = state.isSecondaryScrubbing,
                            isPlaying = state.isSecondaryPlaying,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            frameRate = state.secondaryFrameRate,
                            timeline = state.secondaryFrameTimeline,
                            onPositionChange = { pos, input -> model.onSeekBarChange(pos, false, input) },
                            onScrubStart = { model.onScrubStart(false) },
                            onScrubStop = { model.onScrubStop(false) },
                            onPlayPauseClick = { model.toggleSecondaryPlayback() },
                            onSpeedChange = { model.setSecondaryPlaybackSpeed(it) },
                            isMuted = state.isSecondaryMuted,
                            onMuteClick = { model.toggleMute(false) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Top offset of the link button in the landscape layout only. The overlay and portrait layouts pad
 * it by 34dp, and the landscape controls are built with showControlsCard = true.
 */
private val LINK_BUTTON_TOP = 74.dp

/**
 * Portrait layout: the two videos stacked in equal halves, one drawing stage spanning both, and a
 * control strip below. While a half has no video it shows a tinted placeholder instead of a
 * player.
 */
@Composable
private fun ComparePortraitPanes(
    model: CompareViewModel,
    state: CompareUiState,
    letterboxColor: Int,
) {
    // Portrait layout: both videos stacked vertically and fill the available space
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(top = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This weighted box holds the stacked halves and the drawing stage in the same bounds. A
        // stroke can therefore cross from the top video into the bottom one.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The inner column splits the box's height between the two halves. The drawing stage
            // is a sibling of this column, so it covers the whole column.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Both halves use weight(1f), so each gets exactly half the height. The background
                // is transparent when a video exists and a 70% surface tint otherwise.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f) // Top video takes half the space
                        .background(
                            if (state.primaryVideo != null)
                                Color.Transparent
                            else
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // With a video, the player fills the half, and change-video controls may sit
                    // over it. Without one, only a centred label is shown.
                    if (state.primaryVideo != null) {
                        // The trailing lambda forwards each zoom scale change to the model, the
                        // same as in the other layouts.
                        CompareVideoPlayerContent(
                            modifier = Modifier.fillMaxSize(),
                            viewModel = model,
                            video = state.primaryVideo,
                            isPrimary = true,
                            playbackSpeed = state.primaryPlaybackSpeed,
                            isMuted = state.isPrimaryMuted,
                            isZoomEnabled = state.isZoomEnabled,
                            isDrawingToolsActive = state.showDrawingToolsPanel,
                            isFlipped = state.isPrimaryFlipped,
                            letterboxColor = letterboxColor
                        ) { scale -> model.onZoomScaleChanged(scale) }
                        
                        // Unlike overlay mode, portrait offers both replacing and flipping the
                        // primary video. The picker is opened through the primary-specific entry
                        // point.
                        if (state.isChangeVideoMode) {
                            ChangeVideoControls(
                                onChangeVideo = { model.showVideoSelectionForPrimary() },
                                onFlip = { model.toggleFlip(true) },
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    } else {
                        // Placeholder shown while primaryVideo is null.
                        Text(
                            "No Primary Video",
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f) // Bottom video takes half the space
                        .background(
                            if (state.secondaryVideo != null)
                                Color.Transparent
                            else
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Mirrors the primary half with isPrimary = false and the secondary's speed,
                    // mute and flip values.
                    if (state.secondaryVideo != null) {
                        // Uses the same drawing-tools and zoom flags as the primary player, so
                        // both players react to the same global modes.
                        CompareVideoPlayerContent(
                            modifier = Modifier.fillMaxSize(),
                            viewModel = model,
                            video = state.secondaryVideo,
                            isPrimary = false,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            isMuted = state.isSecondaryMuted,
                            isZoomEnabled = state.isZoomEnabled,
                            isDrawingToolsActive = state.showDrawingToolsPanel,
                            isFlipped = state.isSecondaryFlipped,
                            letterboxColor = letterboxColor
                        ) { scale -> model.onZoomScaleChanged(scale) }
                        
                        // Both halves show their controls at once in change-video mode, one
                        // centred in each half.
                        if (state.isChangeVideoMode) {
                            // Replacing from here calls the secondary-specific picker entry point.
                            ChangeVideoControls(
                                onChangeVideo = { model.showVideoSelectionForSecondary() },
                                onFlip = { model.toggleFlip(false) },
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    } else {
                        // The whole empty half is tappable and opens the picker through
                        // showVideoSelection, not the secondary-specific call. Where the pick goes
                        // is then decided by onVideoSelected, using isReplacingPrimaryVideo.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .clickable {
                                        model.showVideoSelection()
                                    }
                                    .background(
                                        MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                                    ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Icon and two lines of text, centred in the empty half.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // The same 48dp add icon as the landscape placeholder, so both
                                // orientations read alike.
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "Add video",
                                    tint = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier.size(48.dp),
                                )

                                // 8dp from the icon to the title.
                                Spacer(modifier = Modifier.height(8.dp))

                                // Main prompt of the empty-pane placeholder.
                                Text(
                                    text = "Select Video to Compare",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                )

                                // 4dp from the title to the hint text.
                                Spacer(modifier = Modifier.height(4.dp))

                                // The hint is dimmed to 70% so it reads as secondary to the title.
                                Text(
                                    text = "Tap to choose a video",
                                    color = MaterialTheme.colorScheme.onSurface
                                        .copy(alpha = 0.7f),
                                    fontSize = 14.sp,
                                )
                            }
                        }
                    }
                }
            }

            // One drawing stage over both halves. Like the overlay layout, it is hidden with alpha
            // rather than removed, so strokes persist through change-video mode.
            CompareDrawingStage(
                model = model,
                state = state,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(if (state.isChangeVideoMode) 0f else 1f)
            )
        }

        // Controls sit on a single `OverlayChrome.scrubStripGround` surface with a single
        // `navigationBarsPadding()`.
        // Keep this 8dp separator gap outside the chrome scrim so it does not introduce a
        // second control surface.
        if (state.secondaryVideo != null) {
            // Separator gap between the videos and the control strip, composed only when the strip
            // below is.
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Video Controls Section
        if (state.secondaryVideo != null) {
            // The strip stays in the layout with alpha 0 during change-video mode, so the stacked
            // halves above do not resize.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(OverlayChrome.scrubStripGround)
                    .navigationBarsPadding()
                    .alpha(if (state.isChangeVideoMode) 0f else 1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Controls Row for Primary and Secondary Video + Lock button aligned with secondary
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Primary Video Controls
                    CompareVideoControls(
                        modifier = Modifier.weight(0.5f),
                        position = state.primaryPosition,
                        duration = state.primaryDuration,
                        isScrubbing = state.isPrimaryScrubbing,
                        isPlaying = state.isPrimaryPlaying,
                        playbackSpeed = state.primaryPlaybackSpeed,
                        frameRate = state.reelFrameRate(),
                        timeline = state.reelTimeline(),
                        onPositionChange = { pos, input ->
                            model.onSeekBarChange(pos, true, input)
                        },
                        onScrubStart = { model.onScrubStart(true) },
                        onScrubStop = { model.onScrubStop(true) },
                        onPlayPauseClick = { model.togglePrimaryPlayback() },
                        onSpeedChange = { model.setPrimaryPlaybackSpeed(it) },
                        isMuted = state.isPrimaryMuted,
                        onMuteClick = { model.toggleMute(true) },
                    )

                    // Lock button
                    Box(modifier = Modifier.padding(top = 34.dp), contentAlignment = Alignment.TopStart) {
                        // The link button sits 34dp down, between the two weighted controls. A tap
                        // calls toggleAttachment, and the next state decides the fill colour.
                        IconButton(
                            onClick = { model.toggleAttachment() },
                            // Secondary fill when attached, neutral icon scrim when detached.
                            modifier = Modifier
                                .background(
                                    if (state.isAttached)
                                        MaterialTheme.colorScheme.secondary
                                    else
                                        OverlayChrome.iconScrim,
                                    CircleShape,
                                )
                                .size(40.dp),
                        ) {
                            // Tinted with the theme's linked colour when attached, and with the
                            // neutral overlay icon colour otherwise.
                            Icon(
                                painter = painterResource(id = R.drawable.ic_link),
                                contentDescription =
                                    if (state.isAttached) "Detach videos" else "Attach videos",
                                tint =
                                    if (state.isAttached)
                                        AppTheme.colors.linked
                                    else
                                        OverlayChrome.icon,
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }

                    // Secondary Video Controls - shown only while the videos are detached
                    if (!state.isAttached) {
                        // When attached this is not composed, and the primary controls widen to
                        // fill the row.
                        CompareVideoControls(
                            modifier = Modifier.weight(0.5f),
                            position = state.secondaryPosition,
                            duration = state.secondaryDuration,
                            isScrubbing = state.isSecondaryScrubbing,
                            isPlaying = state.isSecondaryPlaying,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            frameRate = state.secondaryFrameRate,
                            timeline = state.secondaryFrameTimeline,
                            onPositionChange = { pos, input ->
                                model.onSeekBarChange(pos, false, input)
                            },
                            onScrubStart = { model.onScrubStart(false) },
                            onScrubStop = { model.onScrubStop(false) },
                            onPlayPauseClick = { model.toggleSecondaryPlayback() },
                            onSpeedChange = { model.setSecondaryPlaybackSpeed(it) },
                            isMuted = state.isSecondaryMuted,
                            onMuteClick = { model.toggleMute(false) },
                        )
                    }
                }
            }
        }
    }
}

// Landscape layout: the two video panes side by side, the shared drawing stage and the
// bottom playback controls with the attach toggle.
@Composable
private fun CompareLandscapePanes(
    model: CompareViewModel,
    state: CompareUiState,
    letterboxColor: Int
) {
    // In landscape, the controls overlay the bottom of the video panes instead of taking height
    // from them. The outer Box lets the strip align to BottomStart over the panes.
    Box(modifier = Modifier.fillMaxSize()) {
        // Video panes row (kept under overlays)
        Box(modifier = Modifier.fillMaxSize()) {
            // The two panes each take weight(1f) with no spacing, so each gets exactly half the
            // width and the panes meet edge to edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Primary video pane
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(
                            if (state.primaryVideo != null) {
                                // Transparent when a primary video is set, so the player's own
                                // letterbox colour shows.
                                Color.Transparent
                            } else {
                                // A 70% surface tint marks the empty pane.
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // With a video, the player fills the pane; otherwise a label is shown.
                    if (state.primaryVideo != null) {
                        // Passes model::onZoomScaleChanged as a reference. It behaves the same as
                        // the lambdas in the other layouts.
                        CompareVideoPlayerContent(
                            modifier = Modifier.fillMaxSize(),
                            viewModel = model,
                            video = state.primaryVideo,
                            isPrimary = true,
                            playbackSpeed = state.primaryPlaybackSpeed,
                            isMuted = state.isPrimaryMuted,
                            isZoomEnabled = state.isZoomEnabled,
                            isDrawingToolsActive = state.showDrawingToolsPanel,
                            isFlipped = state.isPrimaryFlipped,
                            letterboxColor = letterboxColor,
                            onZoomScaleChanged = model::onZoomScaleChanged
                        )
                        // In change-video mode, the replace and flip controls are centred over the
                        // primary pane.
                        if (state.isChangeVideoMode) {
                            // Replacing here uses the primary-specific picker entry point.
                            ChangeVideoControls(
                                onChangeVideo = { model.showVideoSelectionForPrimary() },
                                onFlip = { model.toggleFlip(true) },
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    } else {
                        // Label for a pane without a primary video.
                        Text(
                            text = "No Primary Video",
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                }

                // Secondary video pane
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(
                            if (state.secondaryVideo != null) {
                                // Transparent when the secondary video is set.
                                Color.Transparent
                            } else {
                                // The same 70% tint as the empty primary pane.
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the secondary player, or a tappable placeholder that opens the picker.
                    if (state.secondaryVideo != null) {
                        // The same arguments as the primary player, but with isPrimary = false and
                        // the secondary's values.
                        CompareVideoPlayerContent(
                            modifier = Modifier.fillMaxSize(),
                            viewModel = model,
                            video = state.secondaryVideo,
                            isPrimary = false,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            isMuted = state.isSecondaryMuted,
                            isZoomEnabled = state.isZoomEnabled,
                            isDrawingToolsActive = state.showDrawingToolsPanel,
                            isFlipped = state.isSecondaryFlipped,
                            letterboxColor = letterboxColor,
                            onZoomScaleChanged = model::onZoomScaleChanged
                        )
                        // Secondary change-video controls, centred in the right pane.
                        if (state.isChangeVideoMode) {
                            // Replacing here uses the secondary-specific picker entry point, and
                            // flipping passes false.
                            ChangeVideoControls(
                                onChangeVideo = { model.showVideoSelectionForSecondary() },
                                onFlip = { model.toggleFlip(false) },
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    } else {
                        // Placeholder to load secondary video
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable { model.showVideoSelection() }
                                .background(
                                    MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // Icon and text, centred in the empty right pane.
                            Column(
                                modifier = Modifier,
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                // 48dp add icon, the same as in portrait.
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "Add video",
                                    modifier = Modifier.size(48.dp),
                                    tint = MaterialTheme.colorScheme.onSurface
                                )
                                // 8dp under the icon.
                                Spacer(modifier = Modifier.height(8.dp))
                                // Main prompt of the placeholder.
                                Text(
                                    text = "Select Video to Compare",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                // 4dp before the hint.
                                Spacer(modifier = Modifier.height(4.dp))
                                // Hint dimmed to 70% alpha.
                                Text(
                                    text = "Tap to choose a video",
                                    color = MaterialTheme.colorScheme.onSurface.copy(
                                        alpha = 0.7f
                                    ),
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                }
            }

            // Drawing stage shared over both video panes
            CompareDrawingStage(
                model = model,
                state = state,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(if (state.isChangeVideoMode) 0f else 1f)
            )
        }

        // Bottom info bar content for compare mode
        if (state.secondaryVideo != null) {
            // The strip pads itself for the navigation bar, because CompareScreen adds
            // navigationBarsPadding only in portrait; landscape content runs under that bar. A
            // gradient brush replaces the flat strip background used by the other two layouts.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomStart)
                    .background(brush = scrubScrimBrush())
                    .navigationBarsPadding()
                    .alpha(if (state.isChangeVideoMode) 0f else 1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The same three-slot row as the other layouts: primary controls, the link button,
                // and the secondary controls only while detached.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Primary info
                    CompareVideoControls(
                        modifier = Modifier.weight(0.5f),
                        position = state.primaryPosition,
                        duration = state.primaryDuration,
                        isScrubbing = state.isPrimaryScrubbing,
                        isPlaying = state.isPrimaryPlaying,
                        playbackSpeed = state.primaryPlaybackSpeed,
                        frameRate = state.reelFrameRate(),
                        timeline = state.reelTimeline(),
                        onPositionChange = { progress, input ->
                            model.onSeekBarChange(
                                progress,
                                true,
                                input
                            )
                        },
                        onScrubStart = { model.onScrubStart(true) },
                        onScrubStop = { model.onScrubStop(true) },
                        onPlayPauseClick = { model.togglePrimaryPlayback() },
                        onSpeedChange = { model.setPrimaryPlaybackSpeed(it) },
                        isMuted = state.isPrimaryMuted,
                        onMuteClick = { model.toggleMute(true) },
                        showControlsCard = true
                    )

                    // Link button at a fixed height
                    Box(
                        modifier = Modifier.padding(top = LINK_BUTTON_TOP)
                    ) {
                        // Here size is applied before background, the reverse of the other
                        // layouts. The drawn circle is still bounded by the 40dp size.
                        IconButton(
                            onClick = { model.toggleAttachment() },
                            modifier = Modifier
                                .size(40.dp)
                                .background(
                                    if (state.isAttached) MaterialTheme.colorScheme.secondary else OverlayChrome.iconScrim,
                                    CircleShape
                                )
                        ) {
                            // The description names the action the tap will perform.
                            val description = when {
                                state.isAttached -> "Detach videos"
                                else -> "Attach videos"
                            }
                            // When attached, the icon is plain white in landscape. The overlay and
                            // portrait layouts use AppTheme.colors.linked instead.
                            val tint = when {
                                state.isAttached -> Color.White
                                else -> OverlayChrome.icon
                            }
                            // The resource is referenced by its full package path here, and it
                            // resolves to the same R class imported above.
                            Icon(
                                painter = painterResource(com.velnevo.video_analysis_tool.R.drawable.ic_link),
                                contentDescription = description,
                                modifier = Modifier.size(24.dp),
                                tint = tint
                            )
                        }
                    }

                    // Secondary info
                    if (!state.isAttached) {
                        // Secondary controls, composed only while detached. They are built with
                        // showControlsCard = true like the primary ones.
                        CompareVideoControls(
                            modifier = Modifier.weight(0.5f),
                            position = state.secondaryPosition,
                            duration = state.secondaryDuration,
                            isScrubbing = state.isSecondaryScrubbing,
                            isPlaying = state.isSecondaryPlaying,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            frameRate = state.secondaryFrameRate,
                            timeline = state.secondaryFrameTimeline,
                            onPositionChange = { progress, input ->
                                model.onSeekBarChange(
                                    progress,
                                    false,
                                    input
                                )
                            },
                            onScrubStart = { model.onScrubStart(false) },
                            onScrubStop = { model.onScrubStop(false) },
                            onPlayPauseClick = { model.toggleSecondaryPlayback() },
                            onSpeedChange = { model.setSecondaryPlaybackSpeed(it) },
                            isMuted = state.isSecondaryMuted,
                            onMuteClick = { model.toggleMute(false) },
                            showControlsCard = true
                        )
                    }
                }
            }
        }
    }
}

/**
 * Entry composable for the comparison. It starts loading from the two video ids, wires lifecycle,
 * back and permission handling, and chooses a layout from the state and the orientation. A layout
 * is composed only after loading has finished and both videos are present. Until then, only the
 * top bar, the spinner and any dialogs or toasts can appear.
 */
@Composable
fun CompareScreen(
    navController: NavController,
    primaryVideoId: Int,
    secondaryVideoId: Int,
    viewModel: CompareViewModel = viewModel()
) {
    // Both the permission check and video loading use this context, which is read once per
    // composition.
    val context: Context = LocalContext.current
    // Two forms of the state are kept. stateHolder is passed to the helpers, which read .value
    // only when a click fires, so they act on the newest state. The delegated state is read during
    // composition.
    val stateHolder = viewModel.uiState.collectAsState()
    val state by stateHolder
    // Orientation is re-read on each configuration change. It selects the layout, the slider form,
    // the system-bar padding and the tools panel placement.
    val configuration = LocalConfiguration.current
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    // The background colour as ARGB is passed to every player as its letterbox colour, so bars
    // around the video match the screen.
    val backgroundArgb = MaterialTheme.colorScheme.background.toArgb()

    // Keyed on isPortrait, so the model is told once on entry and again on every rotation, not on
    // every recomposition.
    LaunchedEffect(isPortrait) {
        viewModel.setOrientation(isPortrait)
    }
    // Seeded once from checkSelfPermission and not re-checked while the screen stays composed.
    // After that, only the launcher result changes it.
    val hasAudioPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The permission dialog's result is handled by onRecordAudioPermissionResult, which records
    // the answer and starts recording as soon as it is granted.
    val audioPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onRecordAudioPermissionResult(viewModel, hasAudioPermission, granted)
        }

    // Restarts whenever either id changes, so a new pair of ids loads again. Rotation alone does
    // not restart it, because the keys stay the same.
    LaunchedEffect(primaryVideoId, secondaryVideoId) {
        viewModel.initializeVideos(primaryVideoId, secondaryVideoId, context)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-registers the observer if the lifecycle owner or the model changes. Disposal removes it
    // and also pauses playback.
    DisposableEffect(lifecycleOwner, viewModel) {
        observeScreenLifecycle(lifecycleOwner, viewModel)
    }

    // Shared by both close paths, the system back and the top bar's close button, so only one pop
    // happens.
    val isClosing = remember { mutableStateOf(false) }

    // Always enabled, so system back never skips closeScreen and its single-pop guard.
    BackHandler(enabled = true) {
        closeScreen(navController, isClosing)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Status bar padding always applies. Navigation bar padding applies only in portrait, so
        // in landscape the panes run under the navigation bar and the landscape strip pads itself.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .statusBarsPadding()
                .then(if (isPortrait) Modifier.navigationBarsPadding() else Modifier)
        ) {
            // No layout is composed while loading, or until both videos exist. The top bar and
            // overlays below are still drawn.
            if (!state.isLoading && state.primaryVideo != null && state.secondaryVideo != null) {
                if (state.isOverlayMode && state.secondaryVideo != null) {
                    // Overlay mode wins over orientation. In both portrait and landscape, it draws
                    // the secondary video over the primary.
                    CompareOverlayPanes(
                        model = viewModel,
                        state = state,
                        letterboxColor = backgroundArgb
                    )
                } else {
                    // When not overlaid, the orientation chooses between the stacked and the
                    // side-by-side layout.
                    if (isPortrait) {
                        ComparePortraitPanes(
                            model = viewModel,
                            state = state,
                            letterboxColor = backgroundArgb
                        )
                    } else {
                        CompareLandscapePanes(
                            model = viewModel,
                            state = state,
                            letterboxColor = backgroundArgb
                        )
                    }
                }
            }

            // Composed after the panes, so it draws above them at the top edge. The voice-over
            // button goes through onVoiceOverClicked, which either stops, starts, or first asks
            // for permission. Replace and cancel enter and leave change-video mode.
            CompareTopControlBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .align(Alignment.TopStart),
                isOverlayMode = state.isOverlayMode,
                isVoiceOverRecording = state.isVoiceOverRecording,
                voiceOverDuration = state.voiceOverState.recordingDuration,
                isChangeVideoMode = state.isChangeVideoMode,
                onCloseClick = { closeScreen(navController, isClosing) },
                onOverlayClick = { viewModel.toggleOverlayMode() },
                onVoiceOverClick = {
                    onVoiceOverClicked(viewModel, audioPermissionLauncher, stateHolder, hasAudioPermission)
                },
                onReplaceClick = { viewModel.enterChangeVideoMode() },
                onCancelClick = { viewModel.exitChangeVideoMode() },
            )

            // The opacity slider appears only in overlay mode, because it drives the overlay
            // player's alpha.
            if (state.isOverlayMode && state.secondaryVideo != null) {
                if (isPortrait) {
                    // In portrait the slider sits 60dp from the top, just below the 48dp bar.
                    OpacitySlider(
                        value = state.overlayOpacity,
                        onValueChange = { viewModel.setOverlayOpacity(it) },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(top = 60.dp)
                    )
                } else {
                    // In landscape the slider runs vertically along the left edge. The 48dp top
                    // and 100dp bottom padding keep it between the bar and the bottom strip.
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
                // In portrait overlay mode the tools start at 112dp, which keeps them below the
                // horizontal slider placed at 60dp. Otherwise 54dp leaves a 6dp gap under the 48dp
                // top bar.
                val drawingToolsTopPadding = if (state.isOverlayMode && state.secondaryVideo != null && isPortrait) {
                    112.dp
                } else {
                    54.dp
                }
                // Aligned to the top-right. In landscape the column fills the height between the
                // system bars and reserves LandscapeEditorChrome.TOOLS_BOTTOM_RESERVE at the
                // bottom, so its weighted panel has a bounded height.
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
                    // Turns the toggle from 0 to 180 degrees over 400ms as the panel opens, and
                    // back as it closes. The State itself is passed on, so the value is read
                    // inside the child.
                    val rotationState = animateFloatAsState(
                        targetValue = if (state.showDrawingToolsPanel) 180f else 0f,
                        animationSpec = tween(durationMillis = 400),
                        label = "toggleRotation"
                    )

                    // Landscape wraps the toggle in a FloatingControlGroup through
                    // DrawingModeToggleContent. Portrait calls DrawingModeToggle directly and
                    // reads the rotation value here.
                    if (!isPortrait) {
                        FloatingControlGroup {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                DrawingModeToggleContent(viewModel, stateHolder, rotationState)
                            }
                        }
                    } else {
                        DrawingModeToggle(
                            isEditingMode = state.showDrawingToolsPanel,
                            onToggleClick = { viewModel.toggleDrawingToolsPanel() },
                            rotationAngle = rotationState.value
                        )
                    }

                    // weight(1f, fill = false) caps the panel at the column's remaining height
                    // without stretching it. This matters in landscape, where the column has a
                    // bounded height. Portrait expands and collapses from the top, while landscape
                    // only fades.
                    AnimatedVisibility(
                        visible = state.showDrawingToolsPanel,
                        modifier = Modifier.weight(1f, fill = false),
                        enter = if (isPortrait) expandVertically(expandFrom = Alignment.Top) else fadeIn(),
                        exit = if (isPortrait) shrinkVertically(shrinkTowards = Alignment.Top) else fadeOut()
                    ) {
                        // The palette is built from the state holder, so every field it reads is
                        // current when it recomposes.
                        DrawingToolsPanelContent(viewModel, stateHolder)
                    }
                }
            }

            // Loading indicator
            if (state.isLoading) {
                // Centred spinner shown while the model reports loading, usually with no pane
                // composed underneath.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            // Voice-over processing indicator
            if (state.voiceOverState.isProcessing) {
                // Covers everything inside the padded box with a 90% opaque background while a
                // recording is being processed.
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
                    // Spinner and message, stacked and centred.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Larger 48dp spinner for the processing state.
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        // 16dp between the spinner and its message.
                        Spacer(modifier = Modifier.height(16.dp))
                        // Processing message, medium weight.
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
            // Scrims are composed after the padded content, so they draw over it in portrait,
            // where the content is inset from both system bars.
            StatusBarScrim()
            NavigationBarScrim()
        }
    }

    // Video selection screen
    if (state.showVideoSelectionSheet) {
        // Emitted after the main Box, so the picker draws above the comparison. Picks go through
        // onVideoSelected, which routes them to the primary or secondary slot and then closes the
        // picker.
        VideoSelectionScreen(
            onVideoSelected = { video ->
                onVideoSelected(viewModel, context, stateHolder, video)
            },
            onDismiss = { viewModel.hideVideoSelection() },
            viewModel = viewModel
        )
    }

    // Voice Over Save Confirmation Dialog
    if (state.voiceOverState.showSaveConfirmationDialog) {
        // Dismissing the dialog without choosing is treated the same as discarding the recording.
        VoiceOverSaveConfirmationDialog(
            onConfirmSave = { viewModel.saveVoiceOverRecording() },
            onDiscard = { viewModel.discardVoiceOverRecording() },
            onDismiss = { viewModel.discardVoiceOverRecording() }
        )
    }

    // Voice Over Success Toast
    if (state.voiceOverState.showSuccessToast) {
        // A full-size box centres the success toast on the screen.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Shown for 3000ms. onDismiss clears the flag in the model, which removes this branch
            // on the next state.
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
    // Copying the value to a local first lets the null check smart-cast it, which the delegated
    // state property does not allow. The toast stays until clearError removes the message.
    if (errorMessage != null) {
        VisualEyesToast(
            message = errorMessage,
            isVisible = true,
            onDismiss = { viewModel.clearError() }
        )
    }
}

// Stores the permission result and starts recording as soon as it is granted.
private fun onRecordAudioPermissionResult(
    model: CompareViewModel,
    hasAudioPermission: MutableState<Boolean>,
    granted: Boolean,
) {
    // The answer is stored so later taps can skip the permission request when it was granted.
    hasAudioPermission.value = granted
    // A denial only updates the flag. The next voice-over tap launches the request again.
    if (granted) {
        model.startVoiceOverRecording()
    }
}

// Forwards resume/pause/stop of the screen's lifecycle to the view model.
private fun DisposableEffectScope.observeScreenLifecycle(
    owner: LifecycleOwner,
    model: CompareViewModel,
): DisposableEffectResult {
    // ON_PAUSE and ON_STOP both call onCompareScreenPaused, and disposal calls it again. The pause
    // handler can therefore run several times in a row. Only ON_RESUME resumes.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> model.onScreenResumed()
            Lifecycle.Event.ON_PAUSE -> model.onCompareScreenPaused()
            Lifecycle.Event.ON_STOP -> model.onCompareScreenPaused()
            else -> Unit
        }
    }
    // The observer is added when the effect starts.
    owner.lifecycle.addObserver(observer)
    // On leaving composition, or when the owner or model changes, the observer is removed and
    // playback is paused. The model is left paused even if no lifecycle event arrived.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        model.onCompareScreenPaused()
    }
}

// Pops the back stack only once, even if close is requested repeatedly.
private fun closeScreen(controller: NavController, isClosing: MutableState<Boolean>) {
    // The flag is never reset, so back presses or close taps after the first return here without
    // popping again.
    if (isClosing.value) {
        return
    }
    isClosing.value = true
    // The flag is set before popping, so a second request made during the transition is ignored.
    controller.popBackStack()
}

/**
 * Handles a voice-over tap in three ways: stop if already recording, start if permission is known,
 * otherwise request permission. When the request is granted, onRecordAudioPermissionResult starts
 * recording.
 */
private fun onVoiceOverClicked(
    model: CompareViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: State<CompareUiState>,
    hasAudioPermission: MutableState<Boolean>,
) {
    // The state is read at click time, so the decision uses the latest recording flag.
    if (uiStateOf(state).isVoiceOverRecording) {
        model.stopVoiceOverRecording()
    } else if (hasAudioPermission.value) {
        model.startVoiceOverRecording()
    } else {
        // The literal is the same permission string as Manifest.permission.RECORD_AUDIO, which was
        // checked when hasAudioPermission was seeded.
        launcher.launch("android.permission.RECORD_AUDIO")
    }
}

/**
 * Landscape form of the drawing toggle, called inside FloatingControlGroup. CompareScreen passes
 * its rotation animation state as drawingViewAlpha. The value is read through strokeWidthOf and
 * passed positionally as the fourth argument, the slot the portrait call fills with rotationAngle.
 */
@Composable
private fun DrawingModeToggleContent(
    model: CompareViewModel,
    state: State<CompareUiState>,
    drawingViewAlpha: State<Float>,
) {
    // The arguments are positional: modifier, whether the panel is open, the toggle callback, the
    // current rotation value, and a final false.
    DrawingModeToggle(
        Modifier,
        uiStateOf(state).showDrawingToolsPanel,
        model::toggleDrawingToolsPanel,
        strokeWidthOf(drawingViewAlpha),
        false,
    )
}

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from AnimatedVisibility content,
 * as CompareScreen does.
 */
@Composable
private fun AnimatedVisibilityScope.DrawingToolsPanelContent(
    model: CompareViewModel,
    state: State<CompareUiState>,
) {
    // Right-aligned, so the palette lines up under the toggle in the TopEnd column.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        // 8dp gap between the toggle and the palette.
        Spacer(Modifier.height(8.dp))
        // Every field is read from the holder's current value. Tool, colour, undo and clear
        // actions go straight to the model's methods.
        DrawingToolsPalette(
            selectedTool = uiStateOf(state).selectedDrawingTool,
            toolColors = uiStateOf(state).toolColors,
            showColorPalette = uiStateOf(state).showColorPalette,
            selectedColor = uiStateOf(state).selectedDrawingColor,
            onToolSelected = model::selectDrawingTool,
            onColorSelected = model::selectDrawingColor,
            onUndoClick = model::undoDrawing,
            onClearClick = model::clearDrawing,
            recentTools = uiStateOf(state).recentDrawingTools,
        )
    }
}

/**
 * isReplacingPrimaryVideo, read at pick time, decides whether the chosen video replaces the
 * primary. Any other pick goes to the secondary slot.
 */
private fun onVideoSelected(model: CompareViewModel, context: Context, state: State<CompareUiState>, video: Video) {
    if (uiStateOf(state).isReplacingPrimaryVideo) {
        model.setPrimaryVideo(video, context)
    } else {
        model.setSecondaryVideo(video, context)
    }
    // A pick closes the picker.
    model.hideVideoSelection()
}

/**
 * Hosts one DrawingView over the video area. The view is created once, handed to the model, and
 * then kept in sync with the state on each recomposition.
 */
@Composable
private fun CompareDrawingStage(
    model: CompareViewModel,
    state: CompareUiState,
    modifier: Modifier = Modifier,
) {
    // factory runs once per composed AndroidView. update re-applies tool, colour, position, zoom
    // and editing on each recomposition, but not visibility, zoomTargetResolver or the model
    // registration, which are set only here.
    AndroidView(
        factory = { context ->
            DrawingView(context).apply {
                // currentTool and tool both receive the selected tool, here and again in update.
                currentTool = state.selectedDrawingTool
                visibility = View.VISIBLE
                // The stroke colour starts from the selected colour, and update keeps it in step.
                color = state.selectedDrawingColor
                tool = state.selectedDrawingTool
                // Only the primary video's position is passed, so strokes are tied to the primary
                // timeline even in overlay mode.
                currentVideoPosition = state.primaryPosition
                // The view gets the mean of the two axis scales. For example, scaleX 2.0 and
                // scaleY 1.0 give (2.0 + 1.0) / 2 = 1.5.
                zoomScale = (state.drawingViewScaleX + state.drawingViewScaleY) / 2f
                // Editing needs both conditions. An open tools panel does not enable drawing while
                // change-video mode is on.
                isEditing = state.showDrawingToolsPanel && !state.isChangeVideoMode
                // For a touch point, asks the model which zoom layer lies under it. The view keeps
                // this resolver for its whole life.
                zoomTargetResolver = { touchX, touchY -> model.zoomLayerAt(touchX, touchY) }
                // Registration happens only in factory. If the AndroidView is recreated, for
                // example when switching layouts, the new view registers itself.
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

/**
 * Reads the current value of a float State.
 */
private fun panelAlphaOf(state: State<Float>): Float = state.value
/**
 * Reading .value inside a composable subscribes it to changes. Called from a click handler, it
 * returns the latest state.
 */
private fun uiStateOf(state: State<CompareUiState>): CompareUiState = state.value
/**
 * Returns the current value of the float State passed in, here the toggle's rotation animation.
 */
private fun strokeWidthOf(state: State<Float>): Float = state.value
