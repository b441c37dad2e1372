/*
 * Changes the user's password only after refreshing the current user succeeds, reporting results
 * through the success or error callback.
 */
package com.velnevo.video_analysis_tool.ui.auth

import com.velnevo.video_analysis_tool.MyApplication

/**
 * Update the user's password.
 */
suspend fun updatePassword(newPassword: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
    try {
        // First validate the session
        try {
            MyApplication.authRepository.updateCurrentUser()
        } catch (e: Exception) {
            onError(e.message ?: "Session validation failed")
            // Returning here skips the password change, so a failed session check reports only its
            // own message.
            return
        }

        // Update the password
        MyApplication.authRepository.updatePassword(newPassword)
        onSuccess()
    } catch (e: Exception) {
        e.printStackTrace()
        onError(e.message ?: "Failed to update password")
    }
}
