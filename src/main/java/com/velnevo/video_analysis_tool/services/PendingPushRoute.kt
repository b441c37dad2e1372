/*
 * Holds one pending push route in a StateFlow: set overwrites any earlier route, and consume
 * resets it to null.
 */
package com.velnevo.video_analysis_tool.services

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PendingPushRoute {
    private val _route = MutableStateFlow<PushRoute?>(null)
    val route: StateFlow<PushRoute?> = _route.asStateFlow()

    fun set(route: PushRoute) {
        _route.value = route
    }

    fun consume() {
        _route.value = null
    }
}
