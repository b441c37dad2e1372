package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Video
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector to assign videos returned from DB call to the displayable variable
 */
internal class LoadTagVideosCollector(private val model: VideoListViewModel) :
    FlowCollector<Map<String, List<Video>>> {
    /**
     * Each emission overwrites model._videos entirely; nothing is merged with the previous map.
     */
    override suspend fun emit(value: Map<String, List<Video>>) {
        model._videos.value = value
    }
}
