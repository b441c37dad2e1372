/*
 * Renders one chat row of a lazy list by looking up the message at the given index and passing it
 * to MessageBubble, with callbacks that open a video or accept a team invite.
 */
package com.velnevo.video_analysis_tool.ui.messages

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope

class ChatItemContent(
	private val messages: List<ChatMessage>,
	private val coroutineScope: CoroutineScope,
	private val viewModel: ChatViewModel,
	private val navController: NavController,
	private val context: Context
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int
	) {
		// The index comes from the lazy list and must lie within messages, or get throws.
		val message = messages.get(index)
		// Keyed remember keeps one handler instance across recompositions and builds a new one
		// only when the scope, view model, NavController or context changes.
		val openHandler = remember<(String) -> Unit>(
			coroutineScope,
			viewModel,
			navController,
			context
		) { OpenVideoHandler(
            coroutineScope,
            viewModel,
            navController,
            context
        ) }
		val acceptHandler = remember<(String) -> Unit>(navController) { AcceptInviteNavigator(
            navController
        ) }
		MessageBubble(
			message = message,
			onOpenVideo = openHandler,
			onAcceptInvite = acceptHandler
		)
	}
}
