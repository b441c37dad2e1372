/*
 * Collects the grouped-video map emitted by a flow and writes each emission straight into the view
 * model's _videos state, replacing the previous value.
 */
package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.Video

import kotlinx.coroutines.flow.FlowCollector

// FlowCollector for loadVideos() that publishes the grouped videos
internal class LoadVideosCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<Map<String, List<Video>>> {
    override suspend fun emit(value: Map<String, List<Video>>) {
        viewModel._videos.value = value
    }
}
