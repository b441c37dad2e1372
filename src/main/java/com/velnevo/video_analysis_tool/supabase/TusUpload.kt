/*
 * Token provider for TUS uploads: throws IllegalStateException unless uploaderId is still the
 * signed-in user, optionally refreshes the session first, then returns the current access token or
 * null.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth

internal suspend fun tusUpload(
    uploaderId: String,
    supabase: SupabaseClient,
    refreshSession: Boolean,
): String? {
    val currentUserId = MyApplication.userRepository.currentUser?.userID
    check(currentUserId == uploaderId) { "Signed out while uploading for $uploaderId" }

    // A failed refresh is ignored; whatever token is current gets returned.
    if (refreshSession) {
        runCatching { supabase.auth.refreshCurrentSession() }
    }

    return supabase.auth.currentAccessTokenOrNull()
}
