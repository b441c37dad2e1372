package com.velnevo.video_analysis_tool.supabase

import android.content.SharedPreferences
import io.tus.java.client.TusURLStore
import java.net.URL

/** Persists tus fingerprint → upload URL mappings, so an interrupted resumable upload can be resumed. */
class SharedPreferencesTusUrlStore(private val prefs: SharedPreferences) : TusURLStore {
    /**
     * apply() writes in the background, so the mapping may be lost if the process dies right away.
     */
    override fun set(fingerprint: String, url: URL) =
        prefs.edit().putString(fingerprint, url.toString()).apply()

    /**
     * A null result means there is no upload to resume.
     */
    override fun get(fingerprint: String): URL? =
        prefs.getString(fingerprint, null)?.let { URL(it) }

    override fun remove(fingerprint: String) =
        prefs.edit().remove(fingerprint).apply()
}
