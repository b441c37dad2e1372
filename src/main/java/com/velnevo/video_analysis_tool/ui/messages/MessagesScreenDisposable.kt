/*
 * Cleanup returned from a DisposableEffect. When the effect leaves composition or restarts, it
 * first removes the lifecycle observer and then ends the view model's realtime subscription.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MessagesScreenDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver, private val viewModel: MessagesViewModel) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.unsubscribeFromRealtime()
    }
}
