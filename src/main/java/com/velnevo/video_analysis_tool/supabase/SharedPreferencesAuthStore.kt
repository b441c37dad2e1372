package com.velnevo.video_analysis_tool.supabase

import android.content.SharedPreferences
import io.github.jan.supabase.auth.CodeVerifierCache
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json

/**
 * Keeps the auth session and the PKCE code verifier in the app's own SharedPreferences, as the Android
 * build of the auth client does; its JVM build would keep them in the user's java.util.prefs instead.
 */
class SharedPreferencesAuthStore(private val prefs: SharedPreferences) : SessionManager, CodeVerifierCache {
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun saveSession(session: UserSession) {
        prefs.edit().putString(SESSION_KEY, json.encodeToString(UserSession.serializer(), session)).apply()
    }

    // A stored session that no longer decodes counts as none.
    override suspend fun loadSession(): UserSession? =
        prefs.getString(SESSION_KEY, null)?.let { runCatching { json.decodeFromString(UserSession.serializer(), it) }.getOrNull() }

    override suspend fun deleteSession() {
        prefs.edit().remove(SESSION_KEY).apply()
    }

    override suspend fun saveCodeVerifier(codeVerifier: String) {
        prefs.edit().putString(VERIFIER_KEY, codeVerifier).apply()
    }

    override suspend fun loadCodeVerifier(): String? = prefs.getString(VERIFIER_KEY, null)

    override suspend fun deleteCodeVerifier() {
        prefs.edit().remove(VERIFIER_KEY).apply()
    }

    companion object {
        private const val SESSION_KEY = "session"
        private const val VERIFIER_KEY = "code_verifier"
    }
}
