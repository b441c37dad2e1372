/*
 * Merges the tag names into each video's tags without duplicates and saves every video, with one
 * update call per video.
 */
package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.database.Video

suspend fun addTagsToVideos(tags: List<Tag>, videos: List<Video>) {
    val tagsString = tags.map { it.name }
    for (video in videos) {
        // Existing order is kept and repeats are dropped: [a, b] plus [b, c] gives [a, b, c].
        video.tags = (video.tags.plus(tagsString)).distinct().toMutableList()
        MyApplication.db.videoDao().update(video)
    }
}
