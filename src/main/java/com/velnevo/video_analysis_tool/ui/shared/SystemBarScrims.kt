package com.velnevo.video_analysis_tool.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Fills the status bar inset at the top of the box with the bar scrim. */
@Composable
fun BoxScope.StatusBarScrim() {
    // The height tracks the status bar's top inset, so it is zero when that bar takes no space.
    // The box is placed last in the parent, so it draws over content.
    Box(
        Modifier
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars)
            .align(Alignment.TopStart)
            .background(OverlayChrome.barScrim),
    )
}

/**
 * Fills the navigation bar inset at the bottom of the box with the
 * scrubber strip's scrim.
 */
@Composable
fun BoxScope.NavigationBarScrim() {
    // Only the bottom inset counts here. A navigation bar placed on a side gives a zero height.
    Box(
        Modifier
            .fillMaxWidth()
            .windowInsetsBottomHeight(WindowInsets.navigationBars)
            .align(Alignment.BottomStart)
            .background(OverlayChrome.scrubStripGround),
    )
}
