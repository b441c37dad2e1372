/*
 * Shares one pending deep-link Intent across the app through a StateFlow: set replaces any earlier
 * intent and collectors see the new value, while consume resets it to null.
 */
package com.velnevo.video_analysis_tool.services

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the most recent deep-link [Intent] until it is consumed.
 */
object PendingDeepLinkIntent {
    private val _intent = MutableStateFlow<Intent?>(null)
    val intent: StateFlow<Intent?> = _intent.asStateFlow()

    fun set(intent: Intent) {
        _intent.value = intent
    }

    fun consume() {
        _intent.value = null
    }
}
