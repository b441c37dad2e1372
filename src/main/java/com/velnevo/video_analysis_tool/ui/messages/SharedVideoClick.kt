package com.velnevo.video_analysis_tool.ui.messages

// Click callback for a shared video item.
internal class SharedVideoClick(
    private val onVideoClick: (SharedVideo) -> Unit,
    private val video: SharedVideo
) : Function0<Unit> {
    /**
     * Always passes the video given at construction, not one chosen at click time.
     */
    override operator fun invoke() = onVideoClick(video)
}
