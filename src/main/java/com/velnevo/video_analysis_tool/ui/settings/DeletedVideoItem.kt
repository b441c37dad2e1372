/*
 * Data record for one deleted video: ids, paths, deletion date, remaining-day count and a
 * relative-time string.
 */
package com.velnevo.video_analysis_tool.ui.settings

import java.util.Date

data class DeletedVideoItem(
    val cloudId: Int,
    val title: String,
    val thumbnailUrl: String,
    val videoPath: String,
    val userId: String,
    val localThumbnailPath: String,
    val deletedAt: Date,
    val daysLeft: Int,
    val relativeDeletedTime: String
)
