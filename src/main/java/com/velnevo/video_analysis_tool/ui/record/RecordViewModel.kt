package com.velnevo.video_analysis_tool.ui.record

import androidx.camera.video.Quality

internal fun String.frameRateFromDisplayName(): Int {
    // Frame rate is drawn from the "60 fps" part of the label. Fall back to 30
    // on unknown formats rather than throwing.
    val match = Regex("""(\d+)\s*fps""").find(this)
    // "1080p 60fps" gives 60. A missing match or a number too large for Int gives 30.
    return match?.groupValues?.get(1)?.toIntOrNull() ?: 30
}

/** Maps a display name to the matching CameraX [Quality]. */
internal fun String.qualityFromDisplayName(): Quality =
    when {
        // The prefix test is case-sensitive, and any other label yields FHD.
        startsWith("4K") -> Quality.UHD
        startsWith("SD") -> Quality.HD
        else -> Quality.FHD
    }
