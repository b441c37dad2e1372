/*
 * Builds the home screen's video list: drops deleted videos, attaches a matching athlete,
 * publishes the full list to _allVideosFlat, narrows it by selected athlete and tag chips, derives
 * counted search suggestions, then applies the free-text query.
 */
package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video

internal suspend fun HomeViewModel.combineLoadedVideos(
    vids: List<Video>,
    athletes: List<Athlete>,
    query: String,
    selected: List<SearchSuggestion>
): List<Video> {
    // Attach Athlete objects locally
    val hydrated = vids.filter { !it.deleted }.map {
        // Only the first athlete in the list whose cloudUuid the video contains is attached; apply
        // mutates and returns the same Video.
        val match = athletes.firstOrNull { ath -> it.cloudAthleteIds.contains(ath.cloudUuid) }
        it.apply { athleteObj = match }
    }
    _allVideosFlat.value = hydrated

    val selectedAthleteNames = selected.filter { it.type == SuggestionType.ATHLETE }.map { it.name }
    val selectedTags = selected.filter { it.type == SuggestionType.TAG }.map { it.name }

    var filtered = hydrated
    if (selectedAthleteNames.isNotEmpty()) {
        // Within athletes or within tags any one match passes; the two steps combine as AND, so
        // athlete Ana plus tag sprint keeps only Ana's sprint videos.
        filtered = filtered.filter { v -> athletes.any { a -> a.name in selectedAthleteNames && a.cloudUuid in v.cloudAthleteIds } }
    }
    if (selectedTags.isNotEmpty()) {
        filtered = filtered.filter { v -> v.tags.any { it in selectedTags } }
    }

    val selectedKeys = selected.map { it.name to it.type }.toSet()

    val athleteSuggestions = athletes.mapNotNull { a ->
        val c = filtered.count { v -> a.cloudUuid in v.cloudAthleteIds }
        if (c > 0) SearchSuggestion(a.name, SuggestionType.ATHLETE, c) else null
    }.filter { (it.name to it.type) !in selectedKeys } // exclude already-selected athletes

    val tagCounts = filtered.flatMap { it.tags }
        .groupingBy { it }.eachCount()
        .map { (t, c) -> SearchSuggestion(t, SuggestionType.TAG, c) }
        .filter { (it.name to it.type) !in selectedKeys } // exclude already-selected tags

    val combined = (athleteSuggestions + tagCounts)
    // Counts come from the chip-filtered list before the query narrows it; a blank query clears
    // suggestions.
    _searchSuggestions.value = if (query.isBlank()) emptyList() else combined.filter {
        it.name.contains(query, ignoreCase = true)
    }

    // Final in-memory filtering by free-text query
    if (query.isNotBlank()) {
        // Matches the title or any tag, case-insensitively.
        filtered = filtered.filter { v ->
            v.title.contains(query, ignoreCase = true) || v.tags.any { it.contains(query, ignoreCase = true) }
        }
    }

    return filtered
}
