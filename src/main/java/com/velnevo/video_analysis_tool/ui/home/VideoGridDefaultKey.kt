package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.Video

object VideoGridDefaultKey :
    Function1<Video, Any?> {
    /**
     * The grid's default content type: null for every video, so all cells share one type. It is
     * no key (a key must be unique per video).
     */
    override fun invoke(video: Video) = null
}
