/*
 * Builds the editor's floating control bar: a full-width row with two rounded, scrim-backed
 * groups, followed by a weighted spacer. The first group holds share, playback speed and
 * play/pause, and the second holds mute and delete. The bar keeps no playback state of its own.
 * The caller passes the current speed and the play and mute flags, and gets each tap through a
 * callback, so icons and labels change only when new values come back in. The only local state is
 * the speed selector's flag for opening its dropdown. A vertical scrim gradient brush is also
 * defined here.
 */
package com.velnevo.video_analysis_tool.ui.editor

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome

/**
 * Runs top to bottom from fully transparent black to 55% black at the midpoint and 80% black at
 * the bottom edge.
 */
fun scrubScrimBrush(): Brush = Brush.verticalGradient(
    colors = listOf(
        Color.Black.copy(alpha = 0f),
        Color.Black.copy(alpha = 0.55f),
        Color.Black.copy(alpha = 0.80f)
    )
)

@Composable
fun EditorFloatingControls(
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
    // Bottom padding only, so the bar sits flush against whatever lies above it and keeps a 6dp
    // gap below.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = 12.dp,
                end = 12.dp,
                top = 0.dp,
                bottom = 6.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FloatingControlGroup {
            FloatingIconButton(
                icon = R.drawable.ic_share,
                contentDescription = "Share",
                onClick = onShareClick
            )

            FloatingSpeedSelector(
                selectedSpeed = selectedSpeed,
                onSpeedChange = onSpeedChange
            )

            // The icon and description flip with isPlaying, and the description names the action a
            // tap performs, so a playing video shows "Pause".
            FloatingIconButton(
                icon = if (isPlaying) R.drawable.baseline_pause_24 else R.drawable.ic_play,
                contentDescription = if (isPlaying) "Pause" else "Play",
                onClick = onPlayPauseClick
            )
        }

        FloatingControlGroup {
            // The description names the action a tap performs, so while muted it reads "Unmute".
            FloatingIconButton(
                icon = if (isMuted) R.drawable.baseline_volume_off_24 else R.drawable.ic_volume,
                contentDescription = if (isMuted) "Unmute" else "Mute",
                onClick = onMuteClick
            )

            FloatingIconButton(
                icon = R.drawable.ic_delete,
                contentDescription = "Delete",
                onClick = onDeleteClick
            )
        }

        // The spacer takes all width the two groups leave over, so it is always the last child.
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
fun FloatingControlGroup(
    content: @Composable () -> Unit
) {
    // Clipping comes before the background so the scrim fills only the rounded shape. The border
    // reuses the same 22dp radius so its outline follows the clipped edge. Padding comes last, so
    // the 4dp inset sits inside the border. The height is ACTION_ROW from LandscapeEditorChrome.
    Row(
        modifier = Modifier
            .height(LandscapeEditorChrome.ACTION_ROW)
            .clip(RoundedCornerShape(22.dp))
            .background(scrimColor())
            .border(
                width = 1.dp,
                color = scrimBorderColor(),
                shape = RoundedCornerShape(22.dp)
            )
            .padding(horizontal = 4.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        content()
    }
}

private fun scrimColor(): Color = OverlayChrome.panelScrim

private fun scrimBorderColor(): Color = OverlayChrome.panelBorder

@Composable
fun FloatingIconButton(
    @DrawableRes icon: Int,
    contentDescription: String,
    onClick: () -> Unit
) {
    // The 36dp button gives a touch target larger than the 22dp icon drawn inside it.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(36.dp)
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp),
            tint = OverlayChrome.icon
        )
    }
}

@Composable
private fun FloatingSpeedSelector(
    selectedSpeed: Float,
    onSpeedChange: (Float) -> Unit
) {
    // Remembered per composition. It is set true by tapping the label and false by dismissing the
    // menu or picking a speed.
    var expanded by remember { mutableStateOf(false) }

    // Each pair is a playback rate and its label. List order is the order of the menu items.
    val speeds = listOf(
        0.125f to "1/8x",
        0.25f to "1/4x",
        0.5f to "1/2x",
        0.75f to "3/4x",
        1.0f to "1x",
        1.5f to "1.5x",
        2.0f to "2x"
    )

    // Unknown speeds fall back to the normal-speed label
    val label = speeds.firstOrNull {
        // Matching uses exact Float equality. A speed such as 0.3f matches no entry, shows "1x",
        // and highlights no menu item.
        it.first == selectedSpeed
    }?.second ?: "1x"

    // The Box anchors the DropdownMenu to the label's top-start corner, so the menu opens at the
    // label.
    Box(contentAlignment = Alignment.TopStart) {
        Text(
            text = label,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .clickable { expanded = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = OverlayChrome.icon,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each item reports its speed and closes the menu. The label only changes once the
            // caller passes the new value back as selectedSpeed.
            speeds.forEach { (speed, speedLabel) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = speedLabel,
                            color = if (selectedSpeed == speed) {
                                // The item equal to the current speed is tinted with the theme's
                                // primary color to mark the selection.
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            }
                        )
                    },
                    onClick = {
                        onSpeedChange(speed)
                        expanded = false
                    }
                )
            }
        }
    }
}
