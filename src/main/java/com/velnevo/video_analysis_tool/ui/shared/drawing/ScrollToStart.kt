package com.velnevo.video_analysis_tool.ui.shared.drawing

import androidx.compose.foundation.ScrollState

/**
 * Animates a scroll container back to its start.
 */
suspend fun scrollToStart(scrollState: ScrollState) {
    // Suspends until the animation ends or the calling coroutine is cancelled.
    scrollState.animateScrollTo(0)
}
