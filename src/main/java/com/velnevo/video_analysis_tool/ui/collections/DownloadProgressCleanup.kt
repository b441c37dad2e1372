/*
 * Drops one video's entry, keyed by its id, from the view model's download-progress map; an absent
 * id leaves it unchanged.
 */
package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Video

internal class DownloadProgressCleanup(
    private val viewModel: VideoListViewModel,
    private val video: Video,
) {
    operator fun invoke() {
        viewModel._downloadProgress.value = viewModel._downloadProgress.value - video.id
    }
}
