package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsConfirmLinkCodeDialog {
  /**
   * The content description is a fixed English string rather than a string resource, so it is not
   * localized.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close", Modifier.size(20.dp),
        MaterialTheme.colorScheme.onSurface)
  }

  /**
   * The RowScope receiver means this content can only fill a Row-based slot, such as a button's
   * content.
   */
  val declineButtonText: @Composable RowScope.() -> Unit = {
    Text("Decline", color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold, lineHeight = 18.sp))
  }

  val dialogWithEmail: @Composable () -> Unit = {
    ConfirmLinkCodeDialog(
        coachDisplayName = "Coach Smith",
        coachEmail = "coach@example.com",
        onConfirm = {},
        onDecline = {},
        onDismiss = {},
    )
  }

  /**
   * Same dialog with coachEmail set to null, exercising the no-email case.
   */
  val dialogWithoutEmail: @Composable () -> Unit = {
    ConfirmLinkCodeDialog(
        coachDisplayName = "Coach Smith",
        coachEmail = null,
        onConfirm = {},
        onDecline = {},
        onDismiss = {},
    )
  }
}
