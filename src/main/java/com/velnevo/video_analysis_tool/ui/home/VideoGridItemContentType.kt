/*
 * Maps a grid index to the content type of the video at that index.
 */
package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.Video

class VideoGridItemContentType(private val contentType: (Video) -> Any?, private val items: List<Video>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
