/*
 * Renders a round 44dp button that toggles drawing mode. A circular Card, rotated by the caller's
 * angle and clickable, holds a centered icon that crossfades between a draw glyph and a close
 * glyph as isEditingMode changes. The caller owns the mode state, and the button only reports taps
 * through onToggleClick.
 */
package com.velnevo.video_analysis_tool.ui.shared.drawing

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome

// Drawing Mode Toggle Button
@Composable
fun DrawingModeToggle(
    modifier: Modifier = Modifier,
    isEditingMode: Boolean,
    onToggleClick: () -> Unit,
    rotationAngle: Float,
    showBackground: Boolean = true
) {
    // With showBackground false, the card keeps its shape and click area but draws no scrim behind
    // the icon.
    val containerColor = if (showBackground) OverlayChrome.toggleScrim else Color.Transparent
    // Elevation is set to zero so the card casts no shadow.
    Card(
        modifier = modifier
            .size(44.dp)
            .rotate(rotationAngle)
            .clickable { onToggleClick() },
        shape = CircleShape,
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        Box(
            modifier = Modifier.size(44.dp),
            contentAlignment = Alignment.Center
        ) {
            // Keyed on isEditingMode, so each change fades to the close icon while editing and
            // back to the draw icon otherwise.
            Crossfade(targetState = isEditingMode, label = "toggleIcon") { editing ->
                Icon(
                    painter = painterResource(
                        id = if (editing) R.drawable.baseline_close_24 else R.drawable.ic_draw
                    ),
                    contentDescription = "Toggle Drawing Mode",
                    modifier = Modifier.size(24.dp),
                    tint = OverlayChrome.icon
                )
            }
        }
    }
}
