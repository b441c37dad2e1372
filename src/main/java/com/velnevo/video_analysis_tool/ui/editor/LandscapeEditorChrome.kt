package com.velnevo.video_analysis_tool.ui.editor

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared owner for fullscreen chrome measurements.
 *
 * The scrub band is the seekbar plus the filmstrip; the tools' bottom reserve is that band
 * minus a 16 dp gap.
 */
object LandscapeEditorChrome {
    val SEEKBAR = 40.dp
    val FILMSTRIP = 60.dp
    val SCRUB_BAND: Dp = SEEKBAR + FILMSTRIP
    /**
     * 100 dp scrub band minus 16 dp gives 84 dp.
     */
    val TOOLS_BOTTOM_RESERVE: Dp = SCRUB_BAND - 16.dp
    val ACTION_ROW = 44.dp
}
