package com.velnevo.video_analysis_tool.ui.auth

import com.velnevo.video_analysis_tool.MyApplication

/**
 * Verifies the token emailed to the user for a password reset.
 * Does NOT set the user's new password.
 */
internal suspend fun AuthViewModel.verifyPasswordResetTokenFlow(
    email: String,
    token: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val result = MyApplication.authRepository.verifyPasswordResetToken(email, token)
        // Any result other than exactly "Success" is passed to onError as the message.
        if (result == "Success") {
            onSuccess()
        } else {
            onError(result)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Used when the exception has no message.
        onError(e.message ?: "Failed to verify reset token")
    }
}
