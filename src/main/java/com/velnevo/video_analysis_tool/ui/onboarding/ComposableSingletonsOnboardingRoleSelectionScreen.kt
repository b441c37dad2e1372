/*
 * Supplies two reusable Compose lambdas for the role selection screen: a close-glyph icon
 * announced as Skip, and the Continue button label. As vals on an object, each is built once and
 * shared by every caller.
 */
package com.velnevo.video_analysis_tool.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas shared by the role selection onboarding screen:
 * the skip icon and the label of the Continue button.
 */
internal object ComposableSingletonsOnboardingRoleSelectionScreen {
  /**
   * Same Close glyph as the connection code screen, but screen readers announce it as Skip.
   */
  internal val skipIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Skip",
        tint = MaterialTheme.colorScheme.onSurface.copy(
          0.7f
        )
      )
  }

  /**
   * The RowScope receiver fits a Material3 button's content slot, and onPrimary keeps the label
   * readable on the primary fill.
   */
  internal val continueLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Continue", color = MaterialTheme.colorScheme.onPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
  }
}
