/*
 * Provides a reusable composable lambda that draws the Material clear icon for a search field.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The tint copies onSurface with alpha 0.6f, so the icon follows the active theme but stays dimmer
 * than full-strength text.
 */
val searchClearIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear search",
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
    }
