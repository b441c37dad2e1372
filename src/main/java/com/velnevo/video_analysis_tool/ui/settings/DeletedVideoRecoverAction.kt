/*
 * Callback asking the view model to show the recover sheet for its captured video.
 */
package com.velnevo.video_analysis_tool.ui.settings

class DeletedVideoRecoverAction(
    private val viewModel: DeletedVideosViewModel,
    private val video: DeletedVideoItem,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.showRecoverSheet(video)
    }
}
