/*
 * Draws the 48dp top bar of the compare screen, placing each child by alignment inside one Box so
 * the left button, the centre group and the right button keep fixed anchors whatever their widths.
 * The bar holds no state. The caller passes in the overlay, recording and change-video flags and
 * the elapsed voice-over text, and gets every tap back through a lambda. Change-video mode swaps
 * all buttons for a single Cancel label. Scrim and icon colours come from the shared overlay
 * chrome through the two private helpers at the end.
 */
package com.velnevo.video_analysis_tool.ui.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome

/**
 * Only isOverlayMode, isVoiceOverRecording and the four main click lambdas have no defaults.
 * onCancelClick defaults to a no-op, so a caller that sets isChangeVideoMode without passing it
 * gets a Cancel label that does nothing when tapped.
 */
@Composable
fun CompareTopControlBar(
    modifier: Modifier = Modifier,
    transparent: Boolean = false,
    isOverlayMode: Boolean,
    isVoiceOverRecording: Boolean,
    voiceOverDuration: String = "00:00",
    isChangeVideoMode: Boolean = false,
    onCloseClick: () -> Unit,
    onOverlayClick: () -> Unit,
    onVoiceOverClick: () -> Unit,
    onReplaceClick: () -> Unit,
    onCancelClick: () -> Unit = {}
) {
    // The height is fixed at 48dp, so the 42dp recording column below fits without resizing the
    // bar. With transparent set, the scrim is dropped and the content behind shows through.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(if (transparent) Color.Transparent else topBarBackgroundColor())
    ) {
        // This branch and the else branch exclude each other. In change-video mode the close,
        // overlay, voice-over and replace buttons are not composed at all, so none of their
        // callbacks can fire.
        if (isChangeVideoMode) {
            // Cancel is anchored at CenterEnd with the same 16dp end padding as the replace
            // button, so it takes that button's place.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp)
                    .clickable(onClick = onCancelClick),
                contentAlignment = Alignment.Center
            ) {
                // With no scrim behind it in transparent mode, the label uses the theme's
                // onSurface colour instead of the chrome icon colour so it stays readable on the
                // surface.
                Text(
                    text = "Cancel",
                    color = if (transparent) MaterialTheme.colorScheme.onSurface else OverlayChrome.icon,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        } else {
        // The modifier order matters here. Padding comes first, so the circular background is
        // drawn inside it and size then limits the button to 36dp, leaving a 36dp circle 16dp in
        // from the start edge.
        IconButton(
            onClick = onCloseClick,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp)
                .background(
                    iconBackgroundColor(),
                    CircleShape
                )
                .size(36.dp)
        ) {
            // The 24dp icon inside the 36dp button leaves a 6dp ring of scrim on each side.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(24.dp),
                tint = OverlayChrome.icon
            )
        }

        // Center Icon Buttons
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Overlay/Side by Side Toggle
            IconButton(
                onClick = onOverlayClick,
                modifier = Modifier
                    .background(
                        iconBackgroundColor(),
                        CircleShape
                    )
                    .size(36.dp)
            ) {
                // The icon and its description name the mode a tap switches to. With isOverlayMode
                // true, it shows the compare drawable and reads "Switch to Side by Side".
                Icon(
                    painter = painterResource(if (isOverlayMode) R.drawable.baseline_compare_24 else R.drawable.ic_overlay),
                    contentDescription = if (isOverlayMode) "Switch to Side by Side" else "Switch to Overlay",
                    modifier = Modifier.size(24.dp),
                    tint = OverlayChrome.icon
                )
            }

            // VoiceOver Recording Button with Timer
            if (isVoiceOverRecording) {
                // Recording state - red button with timer displayed BELOW
                Column(
                    modifier = Modifier.size(30.dp, 42.dp), // 28dp button + 2dp gap + 12dp text = 42dp total
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The same onVoiceOverClick handles both start and stop, so the caller must
                    // choose the action from its own recording state. The 28dp red circle is
                    // smaller than the usual 36dp so the timer fits below it.
                    IconButton(
                        onClick = onVoiceOverClick,
                        modifier = Modifier
                            .background(
                                MaterialTheme.colorScheme.error,
                                CircleShape
                            )
                            .size(28.dp)
                    ) {
                        // The 18dp stop glyph keeps the same 5dp margin ratio inside the smaller
                        // 28dp button.
                        Icon(
                            imageVector = Icons.Default.Stop,
                            contentDescription = "Stop Recording",
                            modifier = Modifier.size(18.dp),
                            tint = OverlayChrome.icon
                        )
                    }
                    // voiceOverDuration is shown exactly as passed, with "00:00" as the default,
                    // so formatting the elapsed time is the caller's job.
                    Text(
                        text = voiceOverDuration,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        ),
                        color = AppTheme.colors.pending,
                        modifier = Modifier
                            .height(12.dp) // Fixed height for timer text
                    )
                }
            } else {
                // Normal state - microphone button
                IconButton(
                    onClick = onVoiceOverClick,
                    modifier = Modifier
                        .background(
                            iconBackgroundColor(),
                            CircleShape
                        )
                        .size(36.dp)
                ) {
                    // Not recording: the standard 36dp scrimmed button, so the centre row changes
                    // size when recording starts or stops.
                    Icon(
                        imageVector = Icons.Default.Mic,
                        contentDescription = "VoiceOver",
                        modifier = Modifier.size(24.dp),
                        tint = OverlayChrome.icon
                    )
                }
            }
        }

        // Right side - Replace Video
        IconButton(
            onClick = onReplaceClick,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp)
                .background(
                    iconBackgroundColor(),
                    CircleShape
                )
                .size(36.dp)
        ) {
            // Replace sits at CenterEnd, the slot Cancel fills in change-video mode, so the right
            // edge always holds exactly one control.
            Icon(
                imageVector = Icons.Default.Cameraswitch,
                contentDescription = "Replace Video",
                modifier = Modifier.size(24.dp),
                tint = OverlayChrome.icon
            )
        }
        }
    }
}

/** Scrim for the top bar, taken from the overlay chrome. */
private fun topBarBackgroundColor(): Color = OverlayChrome.barScrim

/** Scrim behind each icon button for contrast. */
private fun iconBackgroundColor(): Color = OverlayChrome.iconScrim
