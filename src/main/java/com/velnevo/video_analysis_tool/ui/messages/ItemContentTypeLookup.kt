/*
 * Maps a list index to its item's content type through the supplied function.
 */
package com.velnevo.video_analysis_tool.ui.messages

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from List.get.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
