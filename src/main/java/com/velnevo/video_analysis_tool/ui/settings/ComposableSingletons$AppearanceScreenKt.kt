/*
 * Holds the fixed composables for the Appearance settings top bar: a bold 14sp title, a back-arrow
 * icon and a 48dp spacer for the actions slot. Each is a lambda stored once in an object, so the
 * same instance is reused on every recomposition. Colors and type styles are read from
 * MaterialTheme when the lambda runs.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AppearanceScreenSingletons {
  /**
   * Copies titleMedium and overrides only size, weight and style, so every other attribute still
   * follows the theme's titleMedium.
   */
  internal val title: @Composable () -> Unit = {
    Text(
      text = "Appearance",
      style = MaterialTheme.typography.titleMedium.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontStyle = FontStyle.Normal
      ),
      color = MaterialTheme.colorScheme.onSurface
    )
  }

  /**
   * AutoMirrored flips the arrow in right-to-left layouts; the content description is what screen
   * readers announce.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onSurface)
  }

  // Spacer that balances the navigation icon in the centered top bar
  internal val actionsSpacer: @Composable RowScope.() -> Unit = {
    Box(modifier = Modifier.width(48.dp))
  }
}
