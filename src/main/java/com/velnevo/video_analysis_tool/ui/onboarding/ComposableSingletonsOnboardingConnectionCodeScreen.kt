/*
 * Holds two reusable Compose lambdas for the connection code screen: a close icon tinted with the
 * theme's onSurface colour at 70% alpha, and an explanation block whose AnimatedVisibilityScope
 * receiver means it can only run as AnimatedVisibility content. Because both are vals on an
 * object, each lambda is built once and the same instance is shared by every caller.
 */
package com.velnevo.video_analysis_tool.ui.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas shared by the connection code onboarding screen:
 * the close icon and the explanation shown below the code field.
 */
internal object ComposableSingletonsOnboardingConnectionCodeScreen {
  /**
   * Only the icon is drawn here; no click handler is set, so closing depends on the clickable
   * container that hosts it.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        tint = MaterialTheme.colorScheme.onSurface.copy(
          0.7f
        )
      )
  }

  /**
   * The Column fills the width with 24dp side and 8dp vertical padding, 10dp spacing separates the
   * two paragraphs, and start alignment keeps them flush with the leading edge.
   */
  internal val codeExplanation: @Composable AnimatedVisibilityScope.() -> Unit = {
      Column(
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom =
            8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // Italic sets this purpose statement apart from the instruction below; both use 13sp text
        // in onSurface at 70% alpha.
        Text(text = "VisualEyes uses unique connection codes to let coaches and athletes share and collaborate on videos.",
            color = MaterialTheme.colorScheme.onSurface.copy(0.7f), fontSize =
            13.sp, fontStyle = FontStyle.Italic)
        Text(text = "Ask your coach for their code \u2014 they can find it in their Settings.",
            color = MaterialTheme.colorScheme.onSurface.copy(0.7f), fontSize =
            13.sp)
      }
  }
}
