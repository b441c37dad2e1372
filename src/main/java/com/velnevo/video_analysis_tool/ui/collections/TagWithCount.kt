/*
 * Pairs a tag with its video count, plus the latest video's thumbnail and date, which default to
 * empty and 0.
 */
package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Tag

data class TagWithCount(
    val tag: Tag,
    val videoCount: Int,
    val lastVideoThumbnail: String = "",
    val lastVideoDate: Long = 0L
)
