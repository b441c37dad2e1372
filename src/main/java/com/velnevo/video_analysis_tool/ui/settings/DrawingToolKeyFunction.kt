/*
 * Turns an (index, tool) key function into an index-only one by looking up the tool in items.
 */
package com.velnevo.video_analysis_tool.ui.settings

import com.velnevo.video_analysis_tool.utils.DrawingTool

internal class DrawingToolKeyFunction(
    private val key: (Int, DrawingTool) -> Any,
    private val items: List<DrawingTool>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
