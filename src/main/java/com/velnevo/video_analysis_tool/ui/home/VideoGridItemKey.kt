/*
 * Maps a grid index to the key derived for the video there.
 */
package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.Video

class VideoGridItemKey(private val key: (Video) -> Any, private val items: List<Video>) :
    (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
