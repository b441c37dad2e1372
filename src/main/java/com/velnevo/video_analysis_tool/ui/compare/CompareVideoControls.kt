/*
 * Builds one compare pane's playback controls, plus the change-video buttons and the horizontal
 * and upright opacity sliders. The play/pause, speed and mute buttons only forward taps to
 * callbacks. The seek bar and the drag reel each work out a target in milliseconds, keep it in
 * local scrub state and report it through onPositionChange, tagged with its input kind, between
 * onScrubStart and onScrubStop. The reelFrameRate and reelTimeline extensions choose the rate and
 * timeline a caller hands to the reel. OpacitySliderVertical reuses the normal slider by rotating
 * it and swapping its measured size.
 */
package com.velnevo.video_analysis_tool.ui.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome
import kotlin.math.abs
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Constraints
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.editor.FrameTimeline

/** Drag distance that steps the reel by one frame. */
private val REEL_DP_PER_FRAME = 8.dp

/** Speeds the speed button cycles through. */
private val PLAYBACK_SPEEDS = listOf(1f, 0.5f, 0.25f)

/**
 * The attached primary reel drives both videos, so it steps at the faster video's rate; its own
 * timeline only applies while it steps at its own rate.
 */
fun CompareUiState.reelFrameRate(): Float =
    if (isAttached && secondaryFrameRate > primaryFrameRate) secondaryFrameRate else primaryFrameRate

/**
 * Returns null in exactly the case where reelFrameRate picks the secondary's rate. The reel then
 * falls back to fixed steps derived from frameRate instead of the primary's frame boundaries.
 */
fun CompareUiState.reelTimeline(): FrameTimeline? =
    if (isAttached && secondaryFrameRate > primaryFrameRate) null else primaryFrameTimeline

/**
 * Controls of one pane: play/pause, speed, time, a seek bar (absolute positions) and a reel that
 * steps frame by frame as it is dragged. While a scrub runs the controls show the scrub position,
 * because the view model publishes positions only after it.
 */
@Composable
fun CompareVideoControls(
    modifier: Modifier = Modifier,
    position: Long,
    duration: Long,
    isScrubbing: Boolean,
    isPlaying: Boolean,
    playbackSpeed: Float,
    frameRate: Float,
    timeline: FrameTimeline?,
    onPositionChange: (Long, CompareScrubInput) -> Unit,
    onScrubStart: () -> Unit,
    onScrubStop: () -> Unit,
    onPlayPauseClick: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    showControlsCard: Boolean = false,
    isMuted: Boolean = true,
    onMuteClick: () -> Unit = {},
) {
    // Holds the last position this pane scrubbed to. It outlives the scrub but is shown only while
    // active or isScrubbing. Each reel drag start resets it to currentShown.
    var scrubPosition by remember { mutableStateOf<Long?>(null) }
    // Set to true by the first seek-bar change or by a reel drag start, and cleared when that
    // gesture finishes, ends or is cancelled. It makes onScrubStart fire once per gesture.
    var active by remember { mutableStateOf(false) }
    // While scrubbing, the view model's position can still hold the value from before the scrub,
    // so the local scrubPosition wins. If isScrubbing comes from outside and no local scrub has
    // happened yet, scrubPosition is null and position is shown.
    val shown = if (active || isScrubbing) scrubPosition ?: position else position
    // The reel's pointerInput is keyed on Unit and never restarts. Its callbacks therefore read
    // these updated-state holders to see the latest shown position, duration, timeline and frame
    // rate, not the values captured at first composition.
    val currentShown by rememberUpdatedState(shown)
    val currentDuration by rememberUpdatedState(duration)
    val currentTimeline by rememberUpdatedState(timeline)
    val currentFrameRate by rememberUpdatedState(frameRate)

    // The scrim card appears only when showControlsCard is true; the 4 dp padding applies either
    // way.
    Column(
        modifier = modifier
            .then(
                if (showControlsCard) Modifier.background(OverlayChrome.panelScrim, RoundedCornerShape(12.dp))
                else Modifier
            )
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onPlayPauseClick,
                modifier = Modifier.size(36.dp).background(OverlayChrome.iconScrim, CircleShape)
            ) {
                Icon(
                    painterResource(if (isPlaying) R.drawable.baseline_pause_24 else R.drawable.ic_play),
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    tint = OverlayChrome.icon
                )
            }
            // Steps to the next entry in PLAYBACK_SPEEDS. From 0.25f, index 2 gives (2 + 1) % 3 =
            // 0, so it returns to 1f. A speed not in the list has index -1, which also leads to
            // 1f.
            TextButton(onClick = {
                val next = PLAYBACK_SPEEDS[(PLAYBACK_SPEEDS.indexOf(playbackSpeed) + 1) % PLAYBACK_SPEEDS.size]
                onSpeedChange(next)
            }) {
                // The label uses Float's own text form, so 1f shows as "1.0x" and 0.5f as "0.5x".
                Text("${playbackSpeed}x", color = OverlayChrome.icon)
            }
            IconButton(onClick = onMuteClick, modifier = Modifier.size(36.dp)) {
                Icon(
                    painterResource(if (isMuted) R.drawable.baseline_volume_off_24 else R.drawable.ic_volume),
                    contentDescription = if (isMuted) "Unmute" else "Mute",
                    tint = OverlayChrome.icon
                )
            }
            // Shows shown rather than position, so the clock follows the finger during a scrub.
            VideoTimeDisplay(position = shown)
        }
        // The slider works in fractions of duration; for example, 30000 ms of 120000 ms gives
        // 0.25. A duration of 0 or less pins it at 0 and disables it, which also keeps the
        // division below from running by zero.
        Slider(
            value = if (duration > 0) (shown.toFloat() / duration).coerceIn(0f, 1f) else 0f,
            onValueChange = { fraction ->
                if (!active) {
                    // Only the first change of a slider gesture gets here. onValueChangeFinished
                    // clears active again, so the next gesture reports a fresh start.
                    active = true
                    onScrubStart()
                }
                val target = (fraction * duration).toLong()
                scrubPosition = target
                onPositionChange(target, CompareScrubInput.ABSOLUTE)
            },
            onValueChangeFinished = {
                active = false
                onScrubStop()
            },
            enabled = duration > 0,
            modifier = Modifier.fillMaxWidth().height(24.dp).testTag("compareSeekBar")
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .background(OverlayChrome.trackInactive, RoundedCornerShape(6.dp))
                .testTag("compareReel")
                .pointerInput(Unit) {
                    // Carries the part of a drag that falls short of a whole frame into the next
                    // event, so slow drags still add up to frames. It is reset at every drag
                    // start.
                    var carriedPx = 0f
                    // Converted once, with the density current when the pointer block starts,
                    // because the block is never relaunched.
                    val pxPerFrame = REEL_DP_PER_FRAME.toPx()
                    detectHorizontalDragGestures(
                        onDragStart = {
                            carriedPx = 0f
                            scrubPosition = currentShown
                            active = true
                            onScrubStart()
                        },
                        onDragEnd = {
                            active = false
                            onScrubStop()
                        },
                        onDragCancel = {
                            active = false
                            onScrubStop()
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            // Dragging left brings later frames in, as on a film reel.
                            carriedPx -= dragAmount
                            val steps = (carriedPx / pxPerFrame).toLong()
                            if (steps != 0L) {
                                // Removes only the whole frames used. toLong truncates toward
                                // zero, so the remainder keeps its sign and stays under one frame:
                                // with 21 px per frame, 50 px gives 2 steps and leaves 8 px.
                                carriedPx -= steps * pxPerFrame
                                // scrubPosition is set at drag start, so within a drag each step
                                // builds on the previous target rather than on a position the view
                                // model may not have published yet.
                                val from = scrubPosition ?: currentShown
                                // With a timeline, the step follows its frame boundaries. Without
                                // one, each frame counts as 1000 / frameRate ms, with the rate
                                // floored at 1, and the result wraps into the duration. For
                                // example, 2 steps at 30 fps add 66 ms, so 119990 ms in a 120000
                                // ms video wraps to 56 ms.
                                val target = currentTimeline?.advance(from, steps)
                                    ?: CompareScrubPositionMapper.wrap(
                                        from + (steps * 1000f / currentFrameRate.coerceAtLeast(1f)).toLong(),
                                        currentDuration
                                    )
                                scrubPosition = target
                                // Tagged REEL, which CompareScrubInput marks as relative filmstrip
                                // motion rather than an absolute seek-bar value.
                                onPositionChange(target, CompareScrubInput.REEL)
                            }
                        }
                    )
                }
        )
    }
}

/**
 * Change-video mode actions over one pane: replace its video (absent when [onChangeVideo] is
 * null) and flip it.
 */
@Composable
fun ChangeVideoControls(
    onChangeVideo: (() -> Unit)?,
    onFlip: () -> Unit,
    modifier: Modifier = Modifier,
    actionContentDescription: String = "Flip video",
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // With no change callback the swap button is left out, and the flip button stands alone.
        if (onChangeVideo != null) {
            IconButton(
                onClick = onChangeVideo,
                modifier = Modifier.size(48.dp).background(OverlayChrome.iconScrim, CircleShape)
            ) {
                Icon(Icons.Filled.SwapHoriz, contentDescription = "Change video", tint = OverlayChrome.icon)
            }
        }
        IconButton(
            onClick = onFlip,
            modifier = Modifier.size(48.dp).background(OverlayChrome.iconScrim, CircleShape)
        ) {
            // The label defaults to "Flip video", but callers can pass a different accessibility
            // description for the same icon.
            Icon(Icons.Filled.Flip, contentDescription = actionContentDescription, tint = OverlayChrome.icon)
        }
    }
}

/** Opacity of the overlay video, 0 (hidden) to 1 (opaque). */
@Composable
fun OpacitySlider(value: Float, onValueChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // The value is passed through unchanged, so the caller must keep it within 0 to 1.
    Slider(
        value = value,
        onValueChange = onValueChange,
        valueRange = 0f..1f,
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp).testTag("opacitySlider")
    )
}

/** [OpacitySlider] turned upright: the top end is opaque. */
@Composable
fun OpacitySliderVertical(value: Float, onValueChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // A rotation of 270 degrees turns the slider's high end, normally on the right, to the top.
    // graphicsLayer rotation does not change layout size, which is why the layout step below swaps
    // width and height.
    Slider(
        value = value,
        onValueChange = onValueChange,
        valueRange = 0f..1f,
        modifier = modifier
            .graphicsLayer { rotationZ = 270f }
            .layout { measurable, constraints ->
                // Measured with width and height swapped, then placed so the rotation lands in the box.
                val placeable = measurable.measure(
                    Constraints(
                        minWidth = constraints.minHeight,
                        maxWidth = constraints.maxHeight,
                        minHeight = constraints.minWidth,
                        maxHeight = constraints.maxWidth
                    )
                )
                // Reports the swapped size to the parent and shifts the slider so its centre
                // matches the box's centre. For a slider 200 wide and 48 high, the box is 48 by
                // 200 and the offset is (-76, 76), putting the centre at (24, 100) for both.
                layout(placeable.height, placeable.width) {
                    placeable.place(
                        -(placeable.width - placeable.height) / 2,
                        (placeable.width - placeable.height) / 2
                    )
                }
            }
            .testTag("opacitySlider")
    )
}
