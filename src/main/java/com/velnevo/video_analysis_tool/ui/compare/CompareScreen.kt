package com.velnevo.video_analysis_tool.ui.compare

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome

// Lays out the overlay panes of the compare screen: the primary and secondary videos,
// the drawing stage, the controls and the attach toggle.
@Composable
private fun CompareOverlayPanes(
    model: CompareViewModel,
    state: CompareUiState,
    letterboxColor: Int
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 48.dp)
    ) {
        // The weight gives the players whatever height the controls strip leaves.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            CompareVideoPlayerContent(
                modifier = Modifier.fillMaxSize(),
                viewModel = model,
                video = state.primaryVideo,
                isPrimary = true,
                playbackSpeed = state.primaryPlaybackSpeed,
                isMuted = state.isPrimaryMuted,
                isZoomEnabled = state.isZoomEnabled,
                showDrawingToolsPanel = state.showDrawingToolsPanel,
                isFlipped = state.isPrimaryFlipped,
                handleContentResize = true,
                letterboxColor = letterboxColor,
                onZoomScaleChanged = { newScale -> model.onZoomScaleChanged(newScale) }
            )
            // Animating the opacity makes overlay changes fade instead of jumping. This is a state
            // value, not a layout child, so it adds nothing to the Box.
            val overlayAlpha by animateFloatAsState(
                targetValue = state.overlayOpacity,
                label = "overlay_alpha"
            )
            // Box draws children in order, so this overlay is painted over the primary video and
            // the drawing stage is painted over both. Swapping the two players would put the base
            // video on top.
            CompareVideoPlayerContent(
                modifier = Modifier.fillMaxSize(),
                viewModel = model,
                video = state.secondaryVideo,
                isPrimary = false,
                playbackSpeed = state.secondaryPlaybackSpeed,
                isMuted = state.isSecondaryMuted,
                isZoomEnabled = state.isZoomEnabled,
                showDrawingToolsPanel = state.showDrawingToolsPanel,
                isFlipped = state.isSecondaryFlipped,
                alpha = overlayAlpha,
                handleContentResize = true,
                letterboxColor = letterboxColor,
                onZoomScaleChanged = { newScale -> model.onZoomScaleChanged(newScale) }
            )
            // Zero alpha keeps the stage in the composition, so its state survives while the
            // change-video controls are shown. Leaving it out would discard that state.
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
                // The base video gets only a flip action, with no change option. It sits at the
                // bottom so it does not overlap the overlay's centred controls.
                ChangeVideoControls(
                    onChangeVideo = null,
                    onAction = { model.toggleFlip(true) },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp),
                    actionContentDescription = "Flip base video"
                )
                // The boolean passed to toggleFlip follows the isPrimary convention of the
                // players: false targets the overlay.
                ChangeVideoControls(
                    onChangeVideo = { model.showVideoSelectionForSecondary() },
                    onAction = { model.toggleFlip(false) },
                    modifier = Modifier
                        .align(Alignment.Center),
                    actionContentDescription = "Flip overlay video"
                )
            }
        }
        // Without a secondary video the controls strip is not laid out, and the video box takes
        // the full height below the top padding.
        if (state.secondaryVideo != null) {
            Spacer(modifier = Modifier.height(8.dp))
            val dualHorizontalPadding = 8.dp
            // The strip is hidden with zero alpha rather than left out of the composition, so it
            // keeps its height. The weighted video box above therefore keeps the same size when
            // change-video mode starts or ends.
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
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = dualHorizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The primary side takes its frame rate and timeline from the reel helpers,
                    // while the secondary side reads its own fields directly.
                    CompareVideoControls(
                        modifier = Modifier.weight(0.5f),
                        currentPosition = state.primaryPosition,
                        duration = state.primaryDuration,
                        isScrubbing = state.isPrimaryScrubbing,
                        isPlaying = state.isPrimaryPlaying,
                        playbackSpeed = state.primaryPlaybackSpeed,
                        frameRate = state.reelFrameRate(),
                        frameTimeline = state.reelTimeline(),
                        onSeek = { pos, scrubbing -> model.onSeekBarChange(pos, true, scrubbing) },
                        onScrubStart = { model.onScrubStart(true) },
                        onScrubStop = { model.onScrubStop(true) },
                        onPlayPauseClick = { model.togglePrimaryPlayback() },
                        onSpeedChange = { model.setPrimaryPlaybackSpeed(it) }
                    )
                    // Link toggle: attaches or detaches the two videos.
                    Box(
                        modifier = Modifier.padding(top = 34.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The filled circle shows the attached state. The same flag picks the icon
                        // tint and the spoken label below.
                        IconButton(
                            onClick = { model.toggleAttachment() },
                            modifier = Modifier
                                .background(
                                    color = if (state.isAttached) MaterialTheme.colorScheme.secondary else OverlayChrome.iconScrim,
                                    shape = CircleShape
                                )
                                .size(40.dp)
                        ) {
                            Icon(painterResource(R.drawable.ic_link), contentDescription = if (state.isAttached) "Detach videos" else "Attach videos", modifier = Modifier.size(24.dp), tint = if (state.isAttached) AppTheme.colors.linked else OverlayChrome.icon)
                        }
                    }
                    // The secondary controls only show while the videos are detached.
                    if (!state.isAttached) {
                        // Row weights only share space among weighted children. While attached
                        // this is absent, so the primary controls' 0.5 weight still takes all
                        // width left after the link button. While detached, the two controls split
                        // it evenly.
                        CompareVideoControls(
                            modifier = Modifier.weight(0.5f),
                            currentPosition = state.secondaryPosition,
                            duration = state.secondaryDuration,
                            isScrubbing = state.isSecondaryScrubbing,
                            isPlaying = state.isSecondaryPlaying,
                            playbackSpeed = state.secondaryPlaybackSpeed,
                            frameRate = state.secondaryFrameRate,
                            frameTimeline = state.secondaryFrameTimeline,
                            onSeek = { pos, scrubbing -> model.onSeekBarChange(pos, false, scrubbing) },
                            onScrubStart = { model.onScrubStart(false) },
                            onScrubStop = { model.onScrubStop(false) },
                            onPlayPauseClick = { model.toggleSecondaryPlayback() },
                            onSpeedChange = { model.setSecondaryPlaybackSpeed(it) }
                        )
                    }
                }
            }
        }
    }
}

private val LINK_BUTTON_TOP = 74.dp
