/*
 * Takes video Uris out of share intents and publishes them through a StateFlow until they are
 * consumed. setFromIntent tags each intent it handles with an extra, so a later call with the same
 * Intent object returns false, and consume empties the list.
 */
package com.velnevo.video_analysis_tool.services

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the most recent share intent's video Uris until they are consumed.
 */
object PendingSharedVideos {
    // Marks an intent whose Uris were already taken, so the same intent isn't handled twice.
    private const val EXTRA_TAKEN = "com.example.video_analysis_tool.SHARE_TAKEN"

    private val _uris = MutableStateFlow<List<Uri>>(emptyList())
    val uris: StateFlow<List<Uri>> = _uris.asStateFlow()

    /**
     * Returns true only when new Uris were published; a null intent, an already-taken intent or
     * one without Uris leaves the current list unchanged.
     */
    fun setFromIntent(intent: Intent?): Boolean {
        if (intent == null) return false

        if (intent.getBooleanExtra(EXTRA_TAKEN, false)) {
            return false
        }

        val videoUris = extractVideoUris(intent)
        if (videoUris.isEmpty()) return false

        intent.putExtra(EXTRA_TAKEN, true)
        _uris.value = videoUris
        return true
    }

    fun consume() {
        _uris.value = emptyList()
    }

    private fun extractVideoUris(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()

        // SEND_MULTIPLE reads a Uri list and drops null entries, SEND wraps its single Uri, and
        // any other action gives an empty list, which makes setFromIntent return false.
        return when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    ?.filterNotNull()
                    ?: emptyList()

            Intent.ACTION_SEND ->
                listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))

            else -> emptyList()
        }
    }
}
