/*
 * Adds a typed tag to the video open in the editor, reusing an existing tag row matched
 * case-insensitively or inserting a new one. It then saves the video locally, and also to the
 * cloud when it has a cloud id. Every exit path closes the add-tag sheet.
 */
package com.velnevo.video_analysis_tool.ui.editor

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.services.AnalyticsEvent

internal suspend fun EditorViewModel.addTag(tagName: String) {
    val trimmed = tagName.trim()
    if (trimmed.isBlank()) { _uiState.value = _uiState.value.copy(showAddTagSheet = false); return }
    val video = _uiState.value.video ?: run { _uiState.value = _uiState.value.copy(showAddTagSheet = false); return }
    val currentTags = video.tags ?: emptyList()
    // The duplicate check ignores case, so typing "Drill" when the video already has "drill" only
    // closes the sheet.
    if (currentTags.any { it.equals(trimmed, ignoreCase = true) }) { _uiState.value = _uiState.value.copy(showAddTagSheet = false); return }

    var tag = MyApplication.db.tagDao().getByNameIgnoreCase(trimmed)
    if (tag == null) {
        val newId = MyApplication.db.tagDao().insert(Tag(id = null, name = trimmed)).toInt()
        tag = Tag(id = newId, name = trimmed)
    }
    // The stored row's name is appended, so an existing tag keeps its saved spelling rather than
    // the typed one.
    val updated = video.copy(tags = ((video.tags ?: emptyList()) + tag.name).toMutableList())
    MyApplication.db.videoDao().update(updated)
    if (updated.cloudId != null) MyApplication.storageRepository.updateCloudVideo(updated)
    _uiState.value = _uiState.value.copy(
        video = updated,
        currentTags = _uiState.value.currentTags + tag,
        showAddTagSheet = false
    )
    MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoTagsEdited)
}
