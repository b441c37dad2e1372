/*
 * Draws one filter chip inside a lazy list: the index picks a filter and label pair, the chip is
 * marked selected when that filter equals the current selection, and a click passes that filter to
 * the callback.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class VideoFilterChipItem(
    items: List<Pair<VideoFilter, String>>,
    selectedFilter: VideoFilter,
    onFilterSelected: (VideoFilter) -> Unit
)
{
    private val items = items
    private val selectedFilter = selectedFilter
    private val onFilterSelected = onFilterSelected

    @Composable
    fun LazyItemScope.Content(index: Int) {

        // The index must lie within items, or List.get throws.
        val (filter, label) = items[index]


        // If two entries share one filter, both show as selected.
        val selected = selectedFilter == filter


        val onClick = onFilterSelected
        // Click handler is kept across recompositions while the callback and filter stay the same
        val onClickKey = remember(onClick, filter.ordinal) {
            { onClick(filter) }
        }

        FilterChip(selected, label, onClickKey)
    }
}
