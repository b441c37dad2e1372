package com.velnevo.video_analysis_tool.ui.auth

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.services.PushIdentityService

/**
 * Sign out the current user and clear local data.
 */
suspend fun signOut() {
    // One try covers every step, so a failure skips all later steps and is only printed.
    try {
        AnalyticsService.resetUser()
        PushIdentityService.logout()
        MyApplication.authRepository.signOut()
        MyApplication.userRepository.deleteLocalUser()
        MyApplication.sharedPrefsEditor.putBoolean("flutter.skippedSignIn", false).apply()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
