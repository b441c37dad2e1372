package com.velnevo.video_analysis_tool.ui.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome
import kotlin.math.abs

/**
 * Bottom controls for compare mode with two video progress bars and time displays.
 *
 * @param modifier Modifier to be applied to the composable
 * @param uiState Current UI state containing playback information
 * @param onAttachClick Callback when attach button is clicked
 * @param onPrimarySeek Callback when seeking in primary video
 * @param onSecondarySeek Callback when seeking in secondary video
 */
@Composable
fun CompareBottomControls(
    modifier: Modifier = Modifier,
    uiState: CompareUiState,
    onAttachClick: () -> Unit,
    onPrimarySeek: (Long) -> Unit,
    onSecondarySeek: (Long) -> Unit
) {
    // The two progress bars use a fixed 154 dp width, which matches the width that
    // VideoProgressBar assumes when placing its handle.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Progress bars row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Primary video progress bar
            VideoProgressBar(
                position = uiState.primaryPosition,
                duration = uiState.primaryDuration,
                onSeek = onPrimarySeek,
                modifier = Modifier.width(154.dp)
            )

            // Secondary video progress bar
            VideoProgressBar(
                position = uiState.secondaryPosition,
                duration = uiState.secondaryDuration,
                onSeek = onSecondarySeek,
                modifier = Modifier.width(154.dp)
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Time displays row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Primary video time
            VideoTimeDisplay(position = uiState.primaryPosition)

            // Attach button
            IconButton(
                onClick = onAttachClick,
                modifier = Modifier.size(24.dp)
            ) {
                // Only the description follows isAttached; the icon and tint stay the same in both
                // states.
                Icon(
                    Icons.Default.Link,
                    contentDescription = if (uiState.isAttached) "Detach" else "Attach",
                    modifier = Modifier.size(24.dp),
                    tint = OverlayChrome.icon
                )
            }

            // Secondary video time
            VideoTimeDisplay(position = uiState.secondaryPosition)
        }
    }
}

/**
 * A draggable progress bar for video seeking.
 *
 * @param position Current playback position in milliseconds
 * @param duration Total video duration in milliseconds
 * @param onSeek Callback when user seeks to a new position
 * @param modifier Modifier to be applied to the composable
 * @param isEnabled Whether the progress bar is interactive
 */
@Composable
fun VideoProgressBar(
    position: Long,
    duration: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true
) {
    // A non-positive duration yields zero progress, which avoids dividing by zero. Progress is not
    // clamped, so a position past the duration gives a value above 1.
    val progress = if (duration > 0) position.toFloat() / duration.toFloat() else 0f
    var isDragging by remember { mutableStateOf(false) }
    // This is reset on drag start, so the first move's velocity is measured from touch-down. Equal
    // timestamps give a timeDelta of 0, which falls back to velocity 0 and MIN_STEP.
    var lastDragTime by remember { mutableStateOf(0L) }
    val currentPosition by rememberUpdatedState(position)

    // Drag velocity thresholds (pixels per millisecond) and seek step bounds (in frames)
    val VELOCITY_THRESHOLD_HIGH = 2f
    // Steps are counted in frames and converted at 33 ms per frame. MIN_STEP 1.5 becomes 49 ms
    // after truncation, and MAX_STEP 16 becomes 528 ms.
    val MAX_STEP = 16f
    val VELOCITY_THRESHOLD_LOW = 0.5f
    val MIN_STEP = 1.5f

    // A drag start jumps straight to the touched fraction of the bar. For example, x=100 on a 400
    // px bar with a 60000 ms duration seeks to 15000. After that, each move steps from position by
    // a speed-based amount rather than following the finger. The step's sign comes only from
    // dragAmount, and a zero amount takes the backward branch. The result is clamped to
    // 0..duration.
    Box(
        modifier = modifier
            .height(20.dp)
            .pointerInput(duration, isEnabled) {
                // The gesture detector is only installed for enabled bars with a positive
                // duration. Keying pointerInput on both values restarts detection when either one
                // changes.
                if (isEnabled && duration > 0) {
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            isDragging = true
                            lastDragTime = System.currentTimeMillis()
                            val newPosition = ((offset.x / size.width).coerceIn(0f, 1f) * duration).toLong()
                            onSeek(newPosition)
                        },
                        onDragEnd = {
                            isDragging = false
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            val currentTime = System.currentTimeMillis()
                            val timeDelta = currentTime - lastDragTime

                            // Calculate drag velocity (pixels per millisecond)
                            val velocity = if (timeDelta > 0) dragAmount / timeDelta else 0f

                            // Step size grows with drag speed: slow drags move by few frames,
                            // fast drags by up to MAX_STEP frames
                            val sensitivityMultiplier = when {
                                // The high threshold is checked first, so any speed above 2 px/ms
                                // always steps the full MAX_STEP. Speeds from 0.5 to 2 px/ms scale
                                // by 5. For example, 1 px/ms gives 5 frames, which is 165 ms.
                                abs(velocity) > VELOCITY_THRESHOLD_HIGH -> MAX_STEP
                                abs(velocity) > VELOCITY_THRESHOLD_LOW ->
                                    (abs(velocity) * 5f).coerceIn(MIN_STEP, MAX_STEP)
                                else -> MIN_STEP
                            }

                            // Convert the step to milliseconds
                            val adjustedDragAmount = if (dragAmount > 0) {
                                (sensitivityMultiplier * 33L).toLong()   // ~30 FPS equivalent forward
                            } else {
                                -(sensitivityMultiplier * 33L).toLong() // ~30 FPS equivalent backward
                            }

                            val newPosition = (currentPosition + adjustedDragAmount).coerceIn(0, duration)
                            onSeek(newPosition)
                            lastDragTime = currentTime
                        }
                    )
                }
            }
    ) {
        // Background bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .align(Alignment.Center)
                .background(
                    MaterialTheme.colorScheme.onBackground,
                    RoundedCornerShape(16.dp)
                )
        )

        // Progress bar (primary button color)
        Box(
            modifier = Modifier
                .fillMaxWidth(progress)
                .height(4.dp)
                .align(Alignment.CenterStart)
                .background(
                    AppTheme.colors.primaryButton,
                    RoundedCornerShape(16.dp)
                )
        )

        // Handle positioned at current progress
        Box(
            modifier = Modifier
                .size(width = 18.5.dp, height = 20.dp)
                .align(Alignment.CenterStart)
                .offset(x = ((154.dp.value - 18.5.dp.value) * progress).dp)
                .background(
                    AppTheme.colors.primaryButton,
                    RoundedCornerShape(16.dp)
                )
        )
    }
}

/**
 * This shows a playback position as a rounded label in the primary button color.
 */
@Composable
fun VideoTimeDisplay(
    position: Long,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(
                AppTheme.colors.primaryButton,
                RoundedCornerShape(16.dp)
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = formatTimeForCSS(position),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Format time for CSS display (seconds with three decimals)
 */
private fun formatTimeForCSS(timeMs: Long): String {
    // 1234 ms becomes "1.234". String.format uses the default locale, so some locales print a
    // decimal comma instead.
    val seconds = timeMs / 1000f
    return "%.3f".format(seconds)
}

/**
 * Format time for detailed display
 */
private fun formatTime(timeMs: Long): String {
    val minutes = timeMs / 1000 / 60
    val seconds = (timeMs / 1000) % 60
    val millis = timeMs % 1000
    return "%d.%03d".format(minutes, millis)
}
