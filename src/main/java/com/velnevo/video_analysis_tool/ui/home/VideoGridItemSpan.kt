/*
 * Adapts a per-video span function to the grid's index-based span callback by looking up the
 * video.
 */
package com.velnevo.video_analysis_tool.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.velnevo.video_analysis_tool.database.Video

class VideoGridItemSpan(private val span: LazyGridItemSpanScope.(Video) -> GridItemSpan, private val items: List<Video>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * span is an extension lambda, so the scope goes in first.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
