/*
 * Adapts a span function of scope, index and tool to the grid's (scope, index) form by looking up
 * the tool in items, so that spans can depend on the tool.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.velnevo.video_analysis_tool.utils.DrawingTool

internal class DrawingToolSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, DrawingTool) -> GridItemSpan,
    private val items: List<DrawingTool>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
