/*
 * Looks up both selected videos' durations with CompareViewModel.getVideoDuration, making one call
 * per video.
 */
package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context

import com.velnevo.video_analysis_tool.database.Video

/**
 * Gets video durations for both selected videos.
 */
fun loadVideoDurations(
    model: CompareViewModel,
    context: Context,
    primaryVideo: Video,
    secondaryVideo: Video
): Pair<Long, Long> {
    // The first value is the primary video's duration and the second is the secondary's.
    return Pair(
        model.getVideoDuration(context, primaryVideo),
        model.getVideoDuration(context, secondaryVideo)
    )
}
