/*
 * Cleans up a disposable effect by detaching the lifecycle observer and ending the view model's
 * realtime subscription, so that neither outlives the composition.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ChatObserverDisposable(
	private val lifecycleOwner: LifecycleOwner,
	private val observer: LifecycleEventObserver,
	private val viewModel: ChatViewModel
) : DisposableEffectResult {
	override fun dispose() {
		lifecycleOwner.lifecycle.removeObserver(observer)
		viewModel.unsubscribeFromRealtime()
	}
}
