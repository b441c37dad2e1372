package com.velnevo.video_analysis_tool.ui.auth

import com.velnevo.video_analysis_tool.MyApplication

suspend fun AuthViewModel.sendMagicLink(email: String) {
    val result = MyApplication.authRepository.sendMagicLink(email)
    // Only the exact string "Success" counts as sent; any other result becomes the shown error.
    if (result == "Success") {
        _loginUiState.value = _loginUiState.value.copy(
            magicLinkSent = true,
            magicLinkEmail = email,
            isLoading = false,
        )
    } else {
        _loginUiState.value = _loginUiState.value.copy(
            isLoading = false,
            error = result,
        )
    }
}
