package com.velnevo.video_analysis_tool.ui.compare

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video

/** Loads every video in the collection, most recently viewed/created first. */
suspend fun loadVideosNewestFirst(): List<Video> {
    // Videos never viewed are ordered by their creation time instead.
    return MyApplication.db.videoDao().getAll()
        .sortedByDescending { it.lastViewed ?: it.created }
}
