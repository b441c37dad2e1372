package com.velnevo.video_analysis_tool.ui.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome

/**
 * Portrait layout with the two panes stacked top to bottom and the drawing stage laid over both.
 * The control strip appears only once a secondary video is loaded; until then the panes take the
 * full height below the 48dp top padding.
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
        // Takes all height the control strip leaves over. The pane column and the drawing stage
        // are both children of this Box, so the stage covers both videos at once.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Both panes use weight 1f, so they split the height evenly. For example, 800dp of
                // space gives 400dp to each pane. Without a video, the pane gets a dimmed surface
                // background in place of the player.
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
                    if (state.primaryVideo != null) {
                        // Both players report zoom changes through the same onZoomScaleChanged
                        // handler, with no flag for which pane the change came from. The zoom and
                        // drawing-tool flags also come from shared state.
                        CompareVideoPlayerContent(
                            modifier = Modifier.fillMaxSize(),
                            model = model,
                            video = state.primaryVideo,
                            isPrimary = true,
                            playbackSpeed = state.primaryPlaybackSpeed,
                            isMuted = state.isPrimaryMuted,
                            isZoomEnabled = state.isZoomEnabled,
                            showDrawingTools = state.showDrawingToolsPanel,
                            isFlipped = state.isPrimaryFlipped,
                            backgroundColor = letterboxColor
                        ) { scale -> model.onZoomScaleChanged(scale) }
                        
                        // Change-video controls are layered over a pane only when that pane has a
                        // video. The Boolean passed to toggleFlip selects the pane, with true
                        // meaning primary.
                        if (state.isChangeVideoMode) {
                            ChangeVideoControls(
                                onChangeVideo = { model.showVideoSelectionForPrimary() },
                                onFlip = { model.toggleFlip(true) },
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    } else {
                        // Shown when there is no primary video. There is no tap action here,
                        // unlike the empty secondary pane.
                        Text(
                            "No Primary Video",
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }

                // Bottom pane, the mirror of the top one with the same 1f weight.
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
                    if (state.secondaryVideo != null) {
                        CompareVideoPlayerContent(
                            modifier = Modifier.fillMaxSize(),
                            model = model,
                            video = state.secondaryVideo,
                            isPrimary = false,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            isMuted = state.isSecondaryMuted,
                            isZoomEnabled = state.isZoomEnabled,
                            showDrawingTools = state.showDrawingToolsPanel,
                            isFlipped = state.isSecondaryFlipped,
                            backgroundColor = letterboxColor
                        ) { scale -> model.onZoomScaleChanged(scale) }
                        
                        // Same overlay as the top pane, with false selecting the secondary video
                        // for selection and flip.
                        if (state.isChangeVideoMode) {
                            ChangeVideoControls(
                                onChangeVideo = { model.showVideoSelectionForSecondary() },
                                onFlip = { model.toggleFlip(false) },
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    } else {
                        // The empty secondary pane is the tap target for adding a video. The empty
                        // primary pane only shows text and has no click handler.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .clickable {
                                        // This calls the general selection entry, not
                                        // showVideoSelectionForSecondary, which is used once a
                                        // secondary video is loaded.
                                        model.showVideoSelection()
                                    }
                                    .background(
                                        MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                                    ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "Add video",
                                    tint = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier.size(48.dp),
                                )

                                Spacer(modifier = Modifier.height(8.dp))

                                Text(
                                    text = "Select Video to Compare",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                )

                                Spacer(modifier = Modifier.height(4.dp))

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

            // Declared after the pane column so it draws on top of both panes. In change-video
            // mode it is hidden with alpha rather than removed, so it stays composed and keeps its
            // size and state when the mode is toggled.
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
            // Added only together with the control strip, so a primary-only layout has no stray
            // gap at the bottom.
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Video Controls Section
        if (state.secondaryVideo != null) {
            // Hidden with alpha in change-video mode instead of being removed. The strip keeps its
            // height, so the panes above do not resize when the mode is toggled.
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
                        frameRate = reelFrameRate(state),
                        timeline = reelTimeline(state),
                        onPositionChange = { pos, input ->
                            model.onSeekBarChange(pos, true, input)
                        },
                        onScrubStart = { model.onScrubStart(true) },
                        onScrubStop = { model.onScrubStop(true) },
                        onPlayPauseClick = { model.togglePrimaryPlayback() },
                        onSpeedChange = { model.setPrimaryPlaybackSpeed(it) },
                    )

                    // Lock button
                    Box(modifier = Modifier.padding(top = 34.dp), contentAlignment = Alignment.TopStart) {
                        // Toggling attachment also decides whether the secondary controls exist at
                        // all.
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
                            // The description names the action a tap will perform, so it changes
                            // with the attached state.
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
                        // Present only while detached, and then it splits the row with the primary
                        // controls at 0.5 weight each. When attached, the primary controls are the
                        // only weighted child and fill all width left beside the lock button.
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
                        )
                    }
                }
            }
        }
    }
}
