package com.velnevo.video_analysis_tool.ui.compare

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video

/**
 * Fetches the two [Video] entities for the given ids. Either element may be null.
 */
suspend fun loadVideoPair(primaryVideoId: Int, secondaryVideoId: Int): Pair<Video?, Video?> {
    // The two lookups run one after another, so equal ids are looked up twice.
    val primaryVideo = MyApplication.db.videoDao().findById(primaryVideoId)
    val secondaryVideo = MyApplication.db.videoDao().findById(secondaryVideoId)
    return Pair(primaryVideo, secondaryVideo)
}
