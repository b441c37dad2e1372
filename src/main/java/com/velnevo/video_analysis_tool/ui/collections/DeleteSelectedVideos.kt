/*
 * Deletes the given videos through the app-wide storage repository, then clears the view model's
 * selection and leaves selection mode. The error callback runs only when the repository reports a
 * nonzero failure count.
 */
package com.velnevo.video_analysis_tool.ui.collections

import android.content.Context

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video

internal class DeleteSelectedVideos(
    private val selectedVideos: List<Video>,
    private val context: Context,
    private val viewModel: VideoListViewModel,
    private val onError: (String) -> Unit
) {
    suspend operator fun invoke() {
        val storageRepository = MyApplication.storageRepository
        // The selection is reset after deletion finishes, even when some videos failed to delete.
        val failedCount = storageRepository.deleteVideos(selectedVideos, context)

        // Reset selection state
        viewModel._selectedVideos.value = emptySet()
        viewModel._isSelectionMode.value = false

        // Show error if needed
        if (failedCount > 0) {
            onError("Some videos couldn't be deleted. Check your connection and try again.")
        }
    }
}
