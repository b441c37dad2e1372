/*
 * Sends a magic-link email via the auth repository and records the outcome in the login UI state.
 */
package com.velnevo.video_analysis_tool.ui.auth

import com.velnevo.video_analysis_tool.MyApplication

internal suspend fun AuthViewModel.sendMagicLinkFlow(email: String) {
    val result = MyApplication.authRepository.sendMagicLink(email)
    // Only an exact "Success" marks the link sent; any other string becomes the shown error.
    if (result == "Success") {
        _loginUiState.value = _loginUiState.value.copy(
            magicLinkSent = true,
            magicLinkEmail = email,
            isMagicLinkLoading = false,
        )
    } else {
        _loginUiState.value = _loginUiState.value.copy(
            isMagicLinkLoading = false,
            magicLinkError = result,
        )
    }
}
