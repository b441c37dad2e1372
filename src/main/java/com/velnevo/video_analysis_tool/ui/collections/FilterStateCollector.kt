/*
 * Turns each combined filter state into the view model's filtered videos, flat video list, search
 * suggestions and collections. Athlete and tag filters narrow the videos first. Suggestions are
 * counted from that narrowed list. The query then narrows the videos further, and sorting comes
 * last. Every emission overwrites all four outputs, so the latest state always wins.
 */
package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.ui.home.SearchSuggestion
import com.velnevo.video_analysis_tool.ui.home.SuggestionType
import com.velnevo.video_analysis_tool.utils.VideoSorting

import kotlinx.coroutines.flow.FlowCollector

internal class FilterStateCollector(private val viewModel: VideoListViewModel) : FlowCollector<FilterStateCombiner.FilterState> {
        override suspend fun emit(value: FilterStateCombiner.FilterState) {
            val query = value.query
            val videos = value.videos
            val collections = value.collections
            val filters = value.filters
            val sort = value.sort
            // Flatten all videos for filtering
            val allVideos = videos.values.flatten()
            // Active athlete and tag filters
            val athleteNames = filters.filter { it.type == SuggestionType.ATHLETE }.map { it.name }
            val tagNames = filters.filter { it.type == SuggestionType.TAG }.map { it.name }
            var filteredVideos = allVideos
            if (athleteNames.isNotEmpty()) {
                // A video with no athlete is dropped while any athlete filter is active. Several
                // chosen athletes act as alternatives.
                filteredVideos = filteredVideos.filter { athleteNames.contains(it.athleteObj?.name) }
            }
            if (tagNames.isNotEmpty()) {
                // A video is kept if any of its tags is active. When both kinds of filter are set,
                // a video must pass both.
                filteredVideos = filteredVideos.filter { video ->
                    video.tags.any { tagNames.contains(it) }
                }
            }
            // Filtering suggestions for video search bar
            val suggestionSet = filters.map { Pair(it.name, it.type) }.toSet()
            // Suggestions come from the list before the query is applied. Any name and type pair
            // that is already an active filter is left out.
            val allSuggestions = mutableListOf<SearchSuggestion>()
            // Athlete suggestions (in current filtered video list)
            val athleteSuggestionList = filteredVideos
                .mapNotNull { it.athleteObj }
                .distinctBy { it.name }
                .map { a ->
                    SearchSuggestion(a.name, SuggestionType.ATHLETE, filteredVideos.count { v -> v.athleteObj?.name == a.name })
                }
                .filter { suggestion -> (suggestion.name to suggestion.type) !in suggestionSet }
            // Counts are per athlete name among the filtered videos, e.g. two of three videos with
            // athlete X give X a count of 2. Athlete suggestions are listed before tag
            // suggestions.
            allSuggestions.addAll(athleteSuggestionList)
            // Tag suggestions (in current filtered video list)
            val tagSuggestionList = filteredVideos
                .flatMap { it.tags }
                .groupingBy { it }
                .eachCount()
                .map { entry ->
                    SearchSuggestion(entry.key, SuggestionType.TAG, entry.value)
                }
                .filter { suggestion -> (suggestion.name to suggestion.type) !in suggestionSet }
            // Tag counts add up across videos, e.g. tags [run, jump] and [run] give run 2 and jump
            // 1. With a blank query, the suggestions published next are empty.
            allSuggestions.addAll(tagSuggestionList)
            // Apply query filter to suggestions
            viewModel._searchSuggestions.value = if (query.isBlank()) emptyList() else allSuggestions.filter { it.name.contains(query, ignoreCase = true) }
            // Apply query filter to videos
            if (!query.isBlank()) {
                // A case-insensitive substring match on the title, any tag or the athlete name. It
                // runs after the suggestions are built, so the query never changes their counts.
                filteredVideos = filteredVideos.filter { video ->
                    video.title.contains(query, ignoreCase = true) ||
                    video.tags.any { it.contains(query, ignoreCase = true) } ||
                    (video.athleteObj?.name?.contains(query, ignoreCase = true) == true)
                }
            }
            // Apply sorting
            val sorted = VideoSorting.applySortOption(sort, filteredVideos)
            viewModel._filteredVideos.value = sorted
            // Update the flat list for the totals UI
            viewModel._allVideosFlat.value = sorted.values.flatten()
            // Filter collections
            if (query.isBlank()) {
                viewModel._filteredCollections.value = collections
            } else {
                // Collections ignore the athlete and tag filters and are matched only by title.
                viewModel._filteredCollections.value = collections.filter { it.title.contains(query, ignoreCase = true) }
            }
        }
    }
