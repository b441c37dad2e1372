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
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.R

/**
 * Each lambda is built once and shared, so passing one never allocates a new instance on
 * recomposition.
 */
internal object ComposableSingletonsAddAthleteScreen {
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, stringResource(R.string.close), Modifier.size(24.dp),
        MaterialTheme.colorScheme.onSurface)
  }

  /**
   * Creates its own nav controller, so navigation triggered here reaches nothing outside this
   * lambda.
   */
  val addAthleteScreen: @Composable () -> Unit = {
    AddAthleteScreen(rememberNavController())
  }
}
