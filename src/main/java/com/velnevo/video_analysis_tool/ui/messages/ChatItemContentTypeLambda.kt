/*
 * Maps a list index to the content type of the item at that index.
 */
package com.velnevo.video_analysis_tool.ui.messages

class ChatItemContentTypeLambda<T>(
	private val contentType: (T) -> Any?,
	private val items: List<T>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
      return contentType(items.get(index))
    }
}
