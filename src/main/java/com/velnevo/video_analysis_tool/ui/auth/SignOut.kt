package com.velnevo.video_analysis_tool.ui.auth

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.services.PushIdentityService

/**
 * Sign out the current user and clear local data.
 */
suspend fun signOut() {
    // Analytics and push identity steps run on their own, so a failure there does not skip sign-out and local data removal.
    try {
        AnalyticsService.resetUser()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    try {
        PushIdentityService.logout()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    try {
        MyApplication.authRepository.signOut()
        MyApplication.userRepository.deleteLocalUser()
        MyApplication.sharedPrefsEditor.putBoolean("flutter.skippedSignIn", false).apply()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
