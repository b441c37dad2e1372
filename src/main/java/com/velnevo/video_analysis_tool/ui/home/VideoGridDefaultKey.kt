package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.Video

object VideoGridDefaultKey :
    Function1<Video, Any?> {
    /**
     * Returns null for every video, so no video gets its own key.
     */
    override fun invoke(video: Video) = null
}
