/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.velnevo.video_analysis_tool.ui.messages

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws here.
        val item = items[index]
        return key(item)
    }
}
