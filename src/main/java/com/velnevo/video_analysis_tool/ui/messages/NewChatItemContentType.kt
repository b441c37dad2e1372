/*
 * Content-type lambda that reads items[index], throwing when the index is out of range, then
 * returns null.
 */
package com.velnevo.video_analysis_tool.ui.messages

class NewChatItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
