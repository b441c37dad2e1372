/*
 * Pairs an athlete with its video count and details of the latest video.
 */
package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Athlete

data class AthleteWithCount(
    val athlete: Athlete,
    val videoCount: Int,
    val lastVideoThumbnail: String = "",
    val lastVideoDate: Long = 0
)
