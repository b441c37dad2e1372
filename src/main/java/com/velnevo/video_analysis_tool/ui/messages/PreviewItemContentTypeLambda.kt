/*
 * Maps a list index to the content type of the message at that index.
 */
package com.velnevo.video_analysis_tool.ui.messages

class PreviewItemContentTypeLambda<T>(
	private val contentType: (T) -> Any?,
	private val messages: List<T>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
      return contentType(messages.get(index))
    }
}
