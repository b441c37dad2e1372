/*
 * Forwards a video id unchanged to the wrapped selection toggle callback.
 */
package com.velnevo.video_analysis_tool.ui.home

class VideoSelectionToggleAction(private val onVideoSelectionToggle: (Int) -> Unit) :
    (Int) -> Unit {
    override fun invoke(videoId: Int) {
        onVideoSelectionToggle(videoId)
    }
}
