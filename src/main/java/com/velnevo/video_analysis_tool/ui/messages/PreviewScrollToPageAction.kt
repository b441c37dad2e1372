/*
 * Animates the pager to the page index fixed at construction and suspends until the animation
 * ends; the CoroutineScope argument is not used.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

internal class PreviewScrollToPageAction(
	private val pagerState: PagerState,
	private val index: Int
) : suspend (CoroutineScope) -> Unit {
	private suspend fun scrollToPage(index: Int) {
		pagerState.animateScrollToPage(index)
	}
	override suspend fun invoke(scope: CoroutineScope) {
		scrollToPage(index)
	}
}
