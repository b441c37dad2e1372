/*
 * Packs the query, the videos grouped by string key, the collections, the active filters and the
 * sort option into one FilterState. It does this as a suspend function whose five-argument shape
 * fits a kotlinx combine transform. FilterStateCollector consumes that state.
 */
package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.home.SearchSuggestion
import com.velnevo.video_analysis_tool.utils.VideoSortOption

internal class FilterStateCombiner : suspend (String, Map<String, List<Video>>, List<CollectionItem>, List<SearchSuggestion>, VideoSortOption) -> FilterStateCombiner.FilterState {
    /**
     * A plain data holder whose fields follow the invoke argument order; data class equality makes
     * identical states compare equal.
     */
    data class FilterState(
        val query: String,
        val videos: Map<String, List<Video>>,
        val collections: List<CollectionItem>,
        val filters: List<SearchSuggestion>,
        val sort: VideoSortOption
    )

    override suspend fun invoke(
        query: String,
        videos: Map<String, List<Video>>,
        collections: List<CollectionItem>,
        filters: List<SearchSuggestion>,
        sort: VideoSortOption
    ): FilterState {
        return FilterState(query, videos, collections, filters, sort)
    }
}
