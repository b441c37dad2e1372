/*
 * Draws the video editor's bottom toolbar and holds no playback state of its own: speed, play and
 * mute state come in as parameters, and every tap is reported through a callback. A Box layers a
 * centered play/pause button over a row split into three equal-weight thirds, with share and speed
 * on the left, an empty middle, and mute and delete on the right. SpeedSelector keeps only its
 * menu-open flag. A chosen speed goes up through onSpeedChange and shows only once the caller
 * passes it back as selectedSpeed.
 */
package com.velnevo.video_analysis_tool.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.R

/**
 * Icons and labels are derived only from isPlaying and isMuted, so the caller must flip those
 * flags after the click callbacks, or the buttons keep their old look.
 */
@Composable
fun EditorBottomBar(
    modifier: Modifier = Modifier,
    onShareClick: () -> Unit,
    selectedSpeed: Float,
    onSpeedChange: (Float) -> Unit,
    isPlaying: Boolean,
    onPlayPauseClick: () -> Unit,
    isMuted: Boolean,
    onMuteClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    // The Box draws the Row first and the play/pause IconButton after it, so the button sits on
    // top of the Row's empty middle third.
    Box (
        modifier = modifier.fillMaxWidth()
            .height(42.dp)
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // Equal-width columns: left side and right side each get the same weight,
        // so the play/pause button (Alignment.Center of the Box) stays centered.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: Share + Speed
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onShareClick, modifier = Modifier.size(40.dp)) {
                    ShareIconContent()
                }
                // This weighted Spacer takes whatever width is left after the 40dp share button
                // and the 65dp selector. That pushes the speed selector toward the center button.
                Spacer(Modifier.weight(1f))
                SpeedSelector(
                    selectedSpeed = selectedSpeed,
                    onSpeedChange = onSpeedChange,
                    modifier = Modifier.width(65.dp)
                )
            }

            // This empty middle third is the space the overlaid play/pause button occupies.
            // Without it, the left and right rows would each take half the width and meet under
            // that button.
            Spacer(modifier = Modifier.weight(1f))

            // Right: Mute + Delete
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both the drawable and the contentDescription switch on isMuted, and the
                // description names the action a tap will perform.
                IconButton(onClick = onMuteClick, modifier = Modifier.size(40.dp)) {
                    Icon(
                        painter = painterResource(
                            if (isMuted) R.drawable.baseline_volume_off_24 else R.drawable.ic_volume
                        ),
                        contentDescription = if (isMuted) "Unmute" else "Mute",
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
                // This Spacer keeps mute at the inner edge of the right third and delete at the
                // outer edge, mirroring the left side.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDeleteClick, modifier = Modifier.size(40.dp)) {
                    DeleteIconContent()
                }
            }
        }

        // Center: Play/Pause
        IconButton(onClick = onPlayPauseClick, modifier = Modifier.size(40.dp)) {
            // Both the drawable and the contentDescription switch on isPlaying, naming what the
            // next tap will do.
            Icon(
                painter = painterResource(
                    if (isPlaying) R.drawable.baseline_pause_24 else R.drawable.ic_play
                ),
                contentDescription = if (isPlaying) "Pause" else "Play",
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}

@Composable
private fun SpeedSelector(
    selectedSpeed: Float,
    onSpeedChange: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // The menu-open flag survives recomposition through remember, but it is not saved across
    // configuration changes.
    var expanded by remember { mutableStateOf(false) }
    // The list order is the order of the menu items, and each speed is paired with the label it
    // displays.
    val speeds = listOf(
        0.125f to "1/8x",
        0.25f to "1/4x",
        0.5f to "1/2x",
        0.75f to "3/4x",
        1.0f to "1x",
        1.5f to "1.5x",
        2.0f to "2x"
    )
    // The lookup uses exact Float equality. For example, 0.5f shows "1/2x", while 3.0f matches no
    // entry, so the button reads "1x" and no menu item is highlighted.
    val label = speeds.find { it.first == selectedSpeed }?.second ?: "1x"
    TextButton(
        onClick = { expanded = true },
        modifier = modifier
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The menu is placed inside the button's content so it is anchored to the button.
        // Dismissing it by an outside tap or back press only clears the flag.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The item equal to selectedSpeed is tinted with the primary color. A tap reports the
            // speed and closes the menu in the same handler.
            speeds.forEach { (speed, name) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            name,
                            color = if (selectedSpeed == speed) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurface
                        )
                    },
                    onClick = { onSpeedChange(speed); expanded = false }
                )
            }
        }
    }
}
