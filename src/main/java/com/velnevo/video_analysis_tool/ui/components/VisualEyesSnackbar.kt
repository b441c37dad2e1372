/*
 * Renders a bottom-anchored notification bar that dismisses itself after a delay, with its color
 * and icon chosen by a SnackbarType. The caller owns visibility: VisualEyesSnackbar shows the bar
 * while isVisible is true, runs a timer keyed on that flag, and calls onDismiss when the timer
 * ends, leaving the caller to turn the flag off. ShowSnackbar derives the flag from whether a
 * message exists, and the previews render each type on a dark background.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.home.SnackbarType

import kotlinx.coroutines.delay

/**
 * Shows message with type-specific styling and calls onDismiss durationMs milliseconds after
 * isVisible turns true; it never hides itself, so the bar stays up until the caller passes
 * isVisible false.
 */
@Composable
fun VisualEyesSnackbar(
    message: String,
    isVisible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    type: SnackbarType = SnackbarType.INFO,
    durationMs: Long = 4000L
) {
    // Because when is used here as an expression over the enum, it must cover every SnackbarType;
    // only the background and icon differ, since every branch uses white for the text and icon.
    val (backgroundColor, contentColor, icon) = when (type) {
        SnackbarType.SUCCESS -> Triple(
            Color(0xFF10B981), // Success green
            Color.White,
            Icons.Outlined.CheckCircle
        )
        SnackbarType.WARNING -> Triple(
            Color(0xFFF59E0B), // Warning amber
            Color.White,
            Icons.Outlined.Warning
        )
        SnackbarType.ERROR -> Triple(
            Color(0xFFEF4444), // Error red
            Color.White,
            Icons.Outlined.Error
        )
        SnackbarType.INFO -> Triple(
            Color(0xFF3B82F6), // Info blue
            Color.White,
            Icons.Outlined.Info
        )
    }

    // Keyed only on isVisible, so the timer starts when the bar appears, and its coroutine is
    // cancelled if the flag turns false first, which drops the pending onDismiss; a new message or
    // durationMs while the bar is still visible does not restart it, and a durationMs of zero or
    // less dismisses at once.
    LaunchedEffect(isVisible) {
        if (isVisible) {
            delay(durationMs)
            onDismiss()
        }
    }

    // The slide lambdas return the full height, so the bar enters from one height below its slot
    // and leaves the same way while fading.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it },
        exit = fadeOut() + slideOutVertically { it }
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Modifier order matters: the 32dp bottom gap comes before clip and background so it
            // stays transparent, and the inner padding comes after so it sits inside the rounded
            // colored area; with 400dp available, the bar is 360dp wide.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(bottom = 32.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(backgroundColor)
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null, // Decorative icon, message is what matters
                    tint = contentColor,
                    modifier = Modifier.size(24.dp)
                )
                
                Spacer(modifier = Modifier.width(12.dp))
                
                // The weight gives the text whatever width the icon and spacer leave, so long
                // messages wrap: in a 360dp bar, 40dp of horizontal padding and 36dp for the icon
                // and spacer leave 284dp.
                Text(
                    text = message,
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

// Visible only while a message is present
@Composable
fun ShowSnackbar(message: String?, type: SnackbarType, onDismiss: () -> Unit) {
    // A non-null message shows the bar and null hides it, which also cancels the timer; the elvis
    // fallback fills the non-null parameter while hidden, and the default 4000 ms duration
    // applies.
    VisualEyesSnackbar(
        message = message ?: "",
        isVisible = message != null,
        onDismiss = onDismiss,
        type = type
    )
}
// Preview implementation with all snackbar types
@Preview(showBackground = true, backgroundColor = 0xFF121212)
@Composable
fun SuccessSnackbarPreview() {
    // isVisible is true from the first composition, so the bar appears at once; the no-op
    // onDismiss means the timer firing changes nothing and the bar stays on screen.
    VisualEyesTheme(darkTheme = true) {
        VisualEyesSnackbar(
            message = "Media assets saved successfully",
            isVisible = true,
            onDismiss = {},
            type = SnackbarType.SUCCESS
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF121212)
@Composable
fun WarningSnackbarPreview() {
    VisualEyesTheme(darkTheme = true) {
        VisualEyesSnackbar(
            message = "Some media assets couldn't be loaded. Please try again.",
            isVisible = true,
            onDismiss = {},
            type = SnackbarType.WARNING
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF121212)
@Composable
fun ErrorSnackbarPreview() {
    VisualEyesTheme(darkTheme = true) {
        VisualEyesSnackbar(
            message = "Failed to save media assets. Please try again later.",
            isVisible = true,
            onDismiss = {},
            type = SnackbarType.ERROR
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF121212)
@Composable
fun InfoSnackbarPreview() {
    VisualEyesTheme(darkTheme = true) {
        VisualEyesSnackbar(
            message = "Tap on any segment to edit its details",
            isVisible = true,
            onDismiss = {},
            type = SnackbarType.INFO
        )
    }
}
