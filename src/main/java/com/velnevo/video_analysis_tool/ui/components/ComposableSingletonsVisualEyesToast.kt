/*
 * Provides a composable lambda showing VisualEyesToast with fixed text, always visible, whose
 * dismissal does nothing.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.runtime.Composable

val toastAthleteAdded: @Composable () -> Unit =
    {
        VisualEyesToast(
            message = "Athlete Ava has been added.",
            isVisible = true,
            onDismiss = {},
        )
    }
