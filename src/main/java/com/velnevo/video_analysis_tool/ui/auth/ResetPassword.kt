package com.velnevo.video_analysis_tool.ui.auth

import com.velnevo.video_analysis_tool.MyApplication

/**
 * Send password reset email to the specified email address.
 */
suspend fun resetPassword(email: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
    try {
        MyApplication.authRepository.sendPasswordResetEmail(email)
        onSuccess()
    } catch (e: Exception) {
        // An exception with no message still reaches onError, with this fixed text in its place.
        onError(e.message ?: "Failed to send reset email")
    }
}
