/*
 * Shows the magic-link error in a snackbar unless a link is marked as sent, suspending until the
 * snackbar is dismissed.
 */
package com.velnevo.video_analysis_tool.ui.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

internal suspend fun showMagicLinkError(snackbarHostState: SnackbarHostState, loginUiState: State<LoginUiState>) {
    val error = loginUiState.value.magicLinkError
    if (error != null && !loginUiState.value.magicLinkSent) {
        snackbarHostState.showSnackbar(error)
    }
}
