package com.velnevo.video_analysis_tool.ui.messages

// Default content type of a list item: none.
class ChatItemNullKey : (Any?) -> Nothing? {
	/**
	 * Ignores the item, so every item shares the same null content type.
	 */
	override fun invoke(item: Any?): Nothing? {
      return null
    }

	companion object {
		@JvmField
		val INSTANCE = ChatItemNullKey()
	}
}
