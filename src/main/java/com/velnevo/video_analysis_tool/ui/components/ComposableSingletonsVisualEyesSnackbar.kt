/*
 * Defines top-level composable lambdas that each render VisualEyesSnackbar with a fixed message,
 * isVisible set to true and its own SnackbarType, so a caller can place a ready-made snackbar of
 * that kind.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.runtime.Composable

import com.velnevo.video_analysis_tool.ui.home.SnackbarType

/**
 * One fixed-text instance per SnackbarType. onDismiss is a no-op in each, so the timed
 * dismissal changes no state here.
 */
val snackbarSuccess: @Composable () -> Unit =
    {
        VisualEyesSnackbar(
            message = "Videos shared with: John, Sarah, and Mike",
            isVisible = true,
            onDismiss = {},
            type = SnackbarType.SUCCESS
        )
    }

val snackbarWarning: @Composable () -> Unit =
    {
        VisualEyesSnackbar(
            message = "Shared with: John, Sarah \u2022 Partial share: Mike, Alex",
            isVisible = true,
            onDismiss = {},
            type = SnackbarType.WARNING
        )
    }

/**
 * Because isVisible is constant and onDismiss does nothing, this snackbar is never hidden by its
 * own callback.
 */
val snackbarError: @Composable () -> Unit =
    {
        VisualEyesSnackbar(
            message = "Failed to share: Network error",
            isVisible = true,
            onDismiss = {},
            type = SnackbarType.ERROR
        )
    }

/**
 * The INFO variant carries a longer, two-sentence message.
 */
val snackbarInfo: @Composable () -> Unit =
    {
        VisualEyesSnackbar(
            message = "Video not synced to cloud yet. Please wait and try again.",
            isVisible = true,
            onDismiss = {},
            type = SnackbarType.INFO
        )
    }
