/*
 * Holds the tag-picking state: it mirrors the tag table sorted by name, treats the first six as
 * the "most used" row, and narrows both lists with one shared case-insensitive search query.
 * filteredTags drops every tag already present in mostUsedTags, so no tag shows in both lists. The
 * selection is kept apart from these lists, matched by tag id, and can be toggled, replaced or
 * cleared.
 */
package com.velnevo.video_analysis_tool.ui.tags

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Tag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SelectTagViewModel : ViewModel() {
    private val _tags = MutableStateFlow<List<Tag>>(emptyList())
    private val _searchQuery = MutableStateFlow("")
    private val _mostUsedTags = MutableStateFlow<List<Tag>>(emptyList())
    /**
     * Each derived flow starts as an empty list and keeps running for five seconds after its last
     * collector leaves.
     */
    val mostUsedTags: StateFlow<List<Tag>> = combine(_mostUsedTags, _searchQuery) { tags, query ->
        if (query.isNotBlank()) {
            tags.filter { tag -> tag.name.contains(query, ignoreCase = true) }
        } else {
            tags
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedTags = MutableStateFlow<List<Tag>>(emptyList())
    val selectedTags: StateFlow<List<Tag>> = _selectedTags

    /**
     * mostUsedTags is already query-filtered, so a top-six tag that misses the query is absent
     * from both lists.
     */
    val filteredTags: StateFlow<List<Tag>> = combine(_tags, _searchQuery, mostUsedTags) { tags, query, mostUsed ->
        val list = if (query.isNotBlank()) {
            tags.filter { it.name.contains(query, ignoreCase = true) }
        } else {
            tags
        }

        list.filterNot { tag -> mostUsed.any { it.id == tag.id } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        // Keep all tags sorted by name; the first six are shown as most used
        viewModelScope.launch {
            MyApplication.db.tagDao().getAllAsFlow().collect { list ->
                val sortedTags = list.sortedBy { it.name }
                _tags.value = sortedTags
                // With fewer than six tags, all of them become the most-used row.
                _mostUsedTags.value = sortedTags.take(6)
            }
        }
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun toggleTagSelection(tag: Tag) {
        val currentSelected = _selectedTags.value.toMutableList()
        // Matching is by id, so a selected tag whose name has since changed still counts as
        // selected and is removed.
        if (currentSelected.any { it.id == tag.id }) {
            currentSelected.removeIf { it.id == tag.id }
        } else {
            currentSelected.add(tag)
        }
        _selectedTags.value = currentSelected
    }

    fun isTagSelected(tag: Tag): Boolean {
        return _selectedTags.value.any { it.id == tag.id }
    }

    fun clearSelectedTags() {
        _selectedTags.value = emptyList()
    }

    fun setSelectedTags(tags: List<Tag>) {
        // The given list is stored as is, in its order and with any duplicates.
        _selectedTags.value = tags
    }

    fun getTagDisplayText(): String {
        val selectedTags = _selectedTags.value
        // Example: three selected tags give "3 tags", and none gives an empty string.
        return when {
            selectedTags.isEmpty() -> ""
            selectedTags.size == 1 -> selectedTags[0].name
            else -> "${selectedTags.size} tags"
        }
    }
}
