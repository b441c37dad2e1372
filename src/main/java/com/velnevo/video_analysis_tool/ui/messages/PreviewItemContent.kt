/*
 * Renders the message at an index as a MessageBubble without open-video or accept-invite
 * callbacks, for preview lists.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PreviewItemContent(
	private val messages: List<ChatMessage>
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int
	) {
		val message = messages.get(index)
		MessageBubble(
			message = message
		)
	}
}
