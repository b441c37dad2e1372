/*
 * Shows a toast whose visibility the caller owns: it fades in and out with isVisible and asks to
 * be hidden after a delay.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** How long a toast stays before it dismisses itself, unless the caller says otherwise. */
const val TOAST_DURATION_MS = 2500L

/**
 * A short message with an icon in a rounded box. [duration] ms after it turns visible it calls
 * [onDismiss]; the caller hides it by setting [isVisible] to false.
 */
@Composable
fun VisualEyesToast(
    message: String,
    isVisible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Outlined.Info,
    iconTint: Color = MaterialTheme.colorScheme.inverseOnSurface,
    backgroundColor: Color = MaterialTheme.colorScheme.inverseSurface,
    textColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
    duration: Long = TOAST_DURATION_MS
) {
    // The effect restarts whenever isVisible or message changes, so a new message while the toast
    // is shown starts a full new delay. Turning isVisible off cancels the pending delay, so
    // onDismiss is not called for it. With the default 2500 ms, a toast shown at time 0 asks to
    // close at 2.5 s.
    LaunchedEffect(isVisible, message) {
        if (isVisible) {
            delay(duration)
            onDismiss()
        }
    }
    // The fade-out keeps the last content on screen until the animation ends, after isVisible has
    // already turned false.
    AnimatedVisibility(visible = isVisible, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        Row(
            modifier = Modifier
                .padding(24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(backgroundColor)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no description, so only the message text is read out.
            Icon(imageVector = icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Text(text = message, color = textColor, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
