/*
 * Maps a list index to the key of the item at that index.
 */
package com.velnevo.video_analysis_tool.ui.messages

class ChatItemKeyLambda<T>(
	private val key: (T) -> Any,
	private val items: List<T>
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
      return key(items.get(index))
    }
}
