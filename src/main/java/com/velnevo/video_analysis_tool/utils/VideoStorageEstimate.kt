package com.velnevo.video_analysis_tool.utils

import java.text.NumberFormat

/**
 * Turns a storage quota into the number of recorded clips it holds, for the paywall's plan cards.
 */
object VideoStorageEstimate {
    /** A typical clip: about 30 seconds of 1080p video at 8 Mbit/s. */
    const val TYPICAL_CLIP_MB = 30

    /** "≈ 1,700 clips" for 50 GB: whole hundreds below the exact count, or the count under 100. */
    fun clipEstimateLabel(gb: Int): String {
        val clips = gb.toLong() * 1024 / TYPICAL_CLIP_MB
        val shown = if (clips >= 100) clips / 100 * 100 else clips
        return "≈ ${NumberFormat.getIntegerInstance().format(shown)} clips"
    }
}
