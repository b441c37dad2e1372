/*
 * Supplies the fixed composables for the Edit Profile screen: a top-bar title and back arrow,
 * labels for restore, delete and cancel actions, and the title and warning text of a
 * delete-account dialog. Each is a lambda stored once in an object, so the same instance is reused
 * across recompositions, with colors and type styles read from MaterialTheme at composition.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object EditProfileScreenSingletons {
  internal val title: @Composable () -> Unit = {
    Text(text = "Edit Profile", style = MaterialTheme.typography.titleMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Normal), color = MaterialTheme.colorScheme.onSurface)
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onSurface)
  }

  /**
   * The RowScope receiver means these labels fit only slots whose content runs in a row scope;
   * medium weight over bodyMedium sets them apart from body text.
   */
  internal val restorePurchasesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Restore Purchases", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
  }

  /**
   * The theme's error color marks deletion as destructive, unlike the neutral restore label.
   */
  internal val deleteAccountLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Delete Account", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.error)
  }

  /**
   * With no style given, Cancel uses the surrounding default text style and only overrides the
   * color.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel", color = MaterialTheme.colorScheme.onSurface)
  }

  internal val deleteAccountDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Delete Account",
      color = MaterialTheme.colorScheme.onSurface,
      style = MaterialTheme.typography.headlineSmall
    )
  }

  internal val deleteAccountDialogText: @Composable () -> Unit = {
    Text(
      text = "Are you sure you want to delete your account? This action cannot be undone.",
      color = MaterialTheme.colorScheme.onSurface,
      style = MaterialTheme.typography.bodyMedium
    )
  }
}
