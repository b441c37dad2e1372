/*
 * Wraps video opening as a (String) -> Unit callback that forwards each video UUID, along with the
 * view model, NavController and context, to the openVideo extension on the held CoroutineScope.
 */
package com.velnevo.video_analysis_tool.ui.messages

import android.content.Context

import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope

internal class OpenVideoHandler(
	private val coroutineScope: CoroutineScope,
	private val viewModel: ChatViewModel,
	private val navController: NavController,
	private val context: Context
) : (String) -> Unit {
	private fun openVideo(videoUuid: String) {
		coroutineScope.openVideo(viewModel, navController, context, videoUuid)
	}
	override fun invoke(videoUuid: String) {
		openVideo(videoUuid)
	}
}
