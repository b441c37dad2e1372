package com.velnevo.video_analysis_tool.ui.compare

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.ui.editor.scrubScrimBrush
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome

/**
 * Fixed top offset for the link button inside the controls row, so its vertical position does not
 * depend on how tall the controls card beside it grows.
 */
private val LINK_BUTTON_TOP = 74.dp

// Landscape layout: the two video panes side by side, the shared drawing stage and the
// bottom playback controls with the attach toggle.
@Composable
private fun CompareLandscapePanes(
    model: CompareViewModel,
    state: CompareUiState,
    letterboxColor: Int
) {
    // Children are stacked in declaration order, so the bottom controls bar, declared last, draws
    // above both video panes and the drawing stage.
    Box(modifier = Modifier.fillMaxSize()) {
        // Video panes row (kept under overlays)
        Box(modifier = Modifier.fillMaxSize()) {
            // Both panes use weight 1f with no spacing, so each takes exactly half the width and
            // they meet edge to edge.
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
                                // Transparent when a video is present, so only the player and its
                                // letterbox colour show.
                                Color.Transparent
                            } else {
                                // Dimmed surface behind the empty-pane message.
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (state.primaryVideo != null) {
                        // Player gestures are locked while the drawing tools panel is open, so
                        // strokes are not also read as zoom or pan. Both panes report zoom changes
                        // to the same handler.
                        CompareVideoPlayerContent(
                            modifier = Modifier.fillMaxSize(),
                            model = model,
                            videoItem = state.primaryVideo!!,
                            isPrimary = true,
                            playbackSpeed = state.primaryPlaybackSpeed,
                            isMuted = state.isPrimaryMuted,
                            zoomEnabled = state.isZoomEnabled,
                            lockInteractions = state.showDrawingToolsPanel,
                            isFlipped = state.isPrimaryFlipped,
                            letterboxColor = letterboxColor,
                            onZoomStateChanged = model::onZoomScaleChanged
                        )
                        // In change-video mode these controls sit over the player, centered in the
                        // pane, while the drawing stage and bottom bar are faded out.
                        if (state.isChangeVideoMode) {
                            ChangeVideoControls(
                                onChangeClick = { model.showVideoSelectionForPrimary() },
                                onFlipClick = { model.toggleFlip(true) },
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    } else {
                        // The empty primary pane only shows a label. It has no tap target, unlike
                        // the empty secondary pane.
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
                                Color.Transparent
                            } else {
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (state.secondaryVideo != null) {
                        // Mirrors the primary pane with its own speed, mute and flip state. Zoom
                        // enablement and the interaction lock are shared with the primary pane.
                        CompareVideoPlayerContent(
                            modifier = Modifier.fillMaxSize(),
                            model = model,
                            videoItem = state.secondaryVideo!!,
                            isPrimary = false,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            isMuted = state.isSecondaryMuted,
                            zoomEnabled = state.isZoomEnabled,
                            lockInteractions = state.showDrawingToolsPanel,
                            isFlipped = state.isSecondaryFlipped,
                            letterboxColor = letterboxColor,
                            onZoomStateChanged = model::onZoomScaleChanged
                        )
                        // Same overlay as the primary pane, but it targets the secondary video and
                        // flips only that side.
                        if (state.isChangeVideoMode) {
                            ChangeVideoControls(
                                onChangeClick = { model.showVideoSelectionForSecondary() },
                                onFlipClick = { model.toggleFlip(false) },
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
                            // Icon and two text lines are stacked and centered inside the
                            // full-size tap target, so a tap anywhere in the pane opens video
                            // selection.
                            Column(
                                modifier = Modifier,
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "Add video",
                                    modifier = Modifier.size(48.dp),
                                    tint = MaterialTheme.colorScheme.onSurface
                                )
                                // Fixed 8dp gap between the add icon and the title. The smaller
                                // gap before the hint keeps the two text lines grouped.
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "Select Video to Compare",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Spacer(modifier = Modifier.height(4.dp))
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
            // Shown only once a secondary video exists. The scrim is applied before
            // navigationBarsPadding so it extends behind the navigation bar while the controls sit
            // above it. Alpha hides the bar in change-video mode but keeps it composed and in
            // layout, as the drawing stage is too.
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
                // Each controls column has weight 0.5. When the secondary controls are left out,
                // the primary column is the only weighted child and takes all the width the link
                // button leaves.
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
                        displayPosition = state.primaryPosition,
                        displayDuration = state.primaryDuration,
                        isScrubbing = state.isPrimaryScrubbing,
                        isPlaying = state.isPrimaryPlaying,
                        playbackSpeed = state.primaryPlaybackSpeed,
                        frameRate = reelFrameRate(state),
                        frameTimeline = reelTimeline(state),
                        onSeekBarChange = { progress, input ->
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
                        showControlsCard = true
                    )

                    // Link button at a fixed height
                    Box(
                        modifier = Modifier.padding(top = LINK_BUTTON_TOP)
                    ) {
                        // Attached state uses the secondary theme colour behind a white icon.
                        // Detached state uses the shared overlay chrome colours.
                        IconButton(
                            onClick = { model.toggleAttachment() },
                            modifier = Modifier
                                .size(40.dp)
                                .background(
                                    if (state.isAttached) MaterialTheme.colorScheme.secondary else OverlayChrome.iconScrim,
                                    CircleShape
                                )
                        ) {
                            // The description names the action a tap will perform, not the current
                            // state.
                            val description = when {
                                state.isAttached -> "Detach videos"
                                else -> "Attach videos"
                            }
                            val tint = when {
                                state.isAttached -> Color.White
                                else -> OverlayChrome.icon
                            }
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
                        // Left out while the videos are attached, so only the primary controls and
                        // the link button are shown.
                        CompareVideoControls(
                            modifier = Modifier.weight(0.5f),
                            displayPosition = state.secondaryPosition,
                            displayDuration = state.secondaryDuration,
                            isScrubbing = state.isSecondaryScrubbing,
                            isPlaying = state.isSecondaryPlaying,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            frameRate = state.secondaryFrameRate,
                            frameTimeline = state.secondaryFrameTimeline,
                            onSeekBarChange = { progress, input ->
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
                            showControlsCard = true
                        )
                    }
                }
            }
        }
    }
}
