package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.R

internal object ComposableSingletonsEditAthleteScreen {
  /**
   * Built once and reused; the description comes from a string resource, so it follows the device
   * locale.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, stringResource(R.string.close), Modifier.size(24.dp),
        MaterialTheme.colorScheme.onSurface)
  }
}
