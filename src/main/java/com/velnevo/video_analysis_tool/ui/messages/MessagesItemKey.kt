/*
 * Key lambda for a lazy list that looks up the item at the index and passes both to the supplied
 * key function.
 */
package com.velnevo.video_analysis_tool.ui.messages

class MessagesItemKey<T>(private val key: (index: Int, item: T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
