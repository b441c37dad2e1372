/*
 * Wraps the view model's selection-mode cancel call as a no-argument callback.
 */
package com.velnevo.video_analysis_tool.ui.home

class CancelSelectionModeAction(private val viewModel: HomeViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.cancelSelectionMode()
    }
}
