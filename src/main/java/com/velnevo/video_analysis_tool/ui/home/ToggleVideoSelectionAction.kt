/*
 * Adapts the view model's per-video selection toggle into a callback taking a video id.
 */
package com.velnevo.video_analysis_tool.ui.home

class ToggleVideoSelectionAction(private val viewModel: HomeViewModel) :
    (Int) -> Unit {
    override fun invoke(videoId: Int) {
        viewModel.toggleVideoSelection(videoId)
    }
}
