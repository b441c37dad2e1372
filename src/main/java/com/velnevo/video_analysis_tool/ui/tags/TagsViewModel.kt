/*
 * Keeps a name-sorted tag list read from the app database and exposes it through filteredTags,
 * narrowed by the search query. Callers set or clear a separate selected-filter list. Adding or
 * deleting a tag writes to the database and then re-reads the whole list; deleting also drops that
 * tag from the selection.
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

class TagsViewModel : ViewModel() {

    private val _tags = MutableStateFlow<List<Tag>>(emptyList())

    private val _searchQuery = MutableStateFlow("")

    private val _selectedFilterTags = MutableStateFlow<List<Tag>>(emptyList())
    val selectedFilterTags: StateFlow<List<Tag>> = _selectedFilterTags

    /**
     * Reruns when either the tags or the query changes. A non-blank query keeps names containing
     * it in any case, so "ed" matches "Edited". Collection stays active 5 seconds after the last
     * subscriber leaves.
     */
    val filteredTags: StateFlow<List<Tag>> = combine(_tags, _searchQuery) { tags, query ->
        if (query.isBlank()) {
            tags
        } else {
            tags.filter { it.name.contains(query, ignoreCase = true) }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        loadTags()
    }

    private fun loadTags() {
        viewModelScope.launch {
            val tags = MyApplication.db.tagDao().getAll()
            // filteredTags keeps this order. Plain string order puts uppercase first: "Zebra"
            // comes before "apple".
            _tags.value = tags.sortedBy { it.name }
        }
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setSelectedFilterTags(tags: List<Tag>) {
        _selectedFilterTags.value = tags
    }

    fun clearSelectedFilterTags() {
        _selectedFilterTags.value = emptyList()
    }

    fun addTag(tagName: String) {
        if (tagName.isBlank()) return
        viewModelScope.launch {
            // Check if the tag name already exists
            val existingTag = MyApplication.db.tagDao().getByName(tagName)
            if (existingTag == null) {
                // If the tag name does not exist, insert the new tag
                val newTag = Tag(id = null, name = tagName)
                MyApplication.db.tagDao().insert(newTag)
                loadTags() // Reload tags after insertion
            }
        }
    }

    fun deleteTag(tag: Tag) {
        viewModelScope.launch {
            MyApplication.db.tagDao().delete(tag)
            // loadTags starts its own coroutine, so the selection update below does not wait for
            // the reload.
            loadTags() // Reload tags after deletion
            // Also remove from selected if it was selected
            val selected = _selectedFilterTags.value.toMutableList()
            // Matches by id, and reassigns the flow only when a tag was actually removed.
            if (selected.removeIf { it.id == tag.id }) {
                _selectedFilterTags.value = selected
            }
        }
    }
}
