/*
 * Cleans up the editor screen when its Compose effect is disposed. It detaches the lifecycle
 * observer and pauses playback. Unless the activity is only being recreated, it may then record a
 * finished video view and let ReviewPrompter decide whether to prompt.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.velnevo.video_analysis_tool.services.ReviewPrompter

class EditorScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: EditorViewModel,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.pauseVideo()
        // A recreation due to a configuration change does not count as a finished view.
        val activity = context as? Activity
        if (activity?.isChangingConfigurations == true) {
            return
        }

        // Only a true result from consumeVideoView reaches ReviewPrompter, so a false result skips
        // recording altogether.
        if (viewModel.consumeVideoView()) {
            ReviewPrompter.recordVideoViewAndPromptIfEligible(context)
        }
    }
}
