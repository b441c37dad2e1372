package com.velnevo.video_analysis_tool.ui.messages

// Default content type of a list item: none.
class PreviewItemNullKey : (Any?) -> Nothing? {
	/**
	 * Ignores the item, so every preview item shares one null content type.
	 */
	override fun invoke(item: Any?): Nothing? {
      return null
    }

	companion object {
		@JvmField
		val INSTANCE = PreviewItemNullKey()
	}
}
