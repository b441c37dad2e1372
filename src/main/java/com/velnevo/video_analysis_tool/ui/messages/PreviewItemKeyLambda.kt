/*
 * Maps a list index to the key of the message at that index.
 */
package com.velnevo.video_analysis_tool.ui.messages

class PreviewItemKeyLambda<T>(
	private val key: (T) -> Any,
	private val messages: List<T>
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
      return key(messages.get(index))
    }
}
