package com.velnevo.video_analysis_tool.ui.settings

import com.velnevo.video_analysis_tool.utils.DrawingTool

// All items share the default (null) content type; the lookup keeps the index bounds check.
internal class DrawingToolContentTypeFunction(
    private val items: List<DrawingTool>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Null puts every tool in one shared content-type group for reuse.
        return null
    }
}
