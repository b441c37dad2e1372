package com.velnevo.video_analysis_tool.ui.home

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video

/**
 * Deletes the currently selected videos and clears selection state.
 *
 * Reports an error through [onError] if any video could not be deleted.
 */
suspend fun deleteSelectedVideos(
    videosToDelete: List<Video>,
    context: Context,
    model: HomeViewModel,
    onError: (String) -> Unit
) {
    val failedCount = MyApplication.storageRepository.deleteVideos(videosToDelete, context)
    // Selection is cleared even when some deletions fail, so the screen leaves selection mode
    // either way.
    model._selectedVideos.value = emptySet()
    model._isSelectionMode.value = false
    if (failedCount > 0) {
        onError("Some videos couldn't be deleted. Check your connection and try again.")
    }
}
