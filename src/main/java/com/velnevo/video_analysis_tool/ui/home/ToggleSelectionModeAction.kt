/*
 * Wraps the view model's selection-mode toggle as a no-argument callback.
 */
package com.velnevo.video_analysis_tool.ui.home

class ToggleSelectionModeAction(private val viewModel: HomeViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.toggleSelectionMode()
    }
}
