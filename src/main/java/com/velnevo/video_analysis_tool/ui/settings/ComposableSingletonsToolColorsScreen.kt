/*
 * Holds three reusable composable lambdas for a tool colors settings screen: a title, a close icon
 * and a save label. Because they are vals in an object, each lambda is created once and callers
 * share the same instance. The title and icon take onSurface from the current MaterialTheme, so
 * they follow the theme; the label is always white.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ToolColorsScreenSingletons {
    /**
     * Starts from the theme's titleMedium and overrides size and weight, so font family and other
     * settings still come from the theme.
     */
    internal val title: @Composable () -> Unit = {
        Text(
            text = "Set Default Tool Colors",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontStyle = FontStyle.Normal,
            ),
        )
    }

    /**
     * The icon handles no clicks itself, so a caller must place it inside something clickable,
     * such as an IconButton.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * The RowScope receiver lets it fill slots that expect row content, such as a Material3
     * Button's content.
     */
    internal val saveColorDefaultLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save color default",
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}
