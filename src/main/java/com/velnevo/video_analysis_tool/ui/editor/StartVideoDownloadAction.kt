/*
 * Downloads the editor's current video through the storage repository and mirrors the progress
 * into the ViewModel's state. At 100 % or more it clears the download flags and the dialog, then
 * reloads the video row from the database into the state. An exception ends the download with an
 * error message and both flags cleared. It writes EditorViewModel's internal _uiState directly and
 * uses its viewModelScope for the reload.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.launch

internal class StartVideoDownloadAction(
    private val video: Video,
    private val context: Context,
    private val model: EditorViewModel
) {
    suspend fun run() {
        try {
            MyApplication.storageRepository.downloadVideo(video, context) { progress ->
                Log.d("EditorViewModel", "Download progress: $progress%")
                // Progress is truncated to an Int, so 99.6 shows as 99; only a value of 100 or
                // more counts as done.
                model._uiState.value = model._uiState.value.copy(downloadProgress = progress.toInt())

                // When download completes, reload the video
                if (progress >= 100f) {
                    Log.d("EditorViewModel", "Download completed, reloading video")
                    model._uiState.value = model._uiState.value.copy(
                        isDownloading = false,
                        downloadProgress = 0,
                        showDownloadDialog = false
                    )

                    // Reload the video from database
                    model.viewModelScope.launch {
                        val updatedVideo = MyApplication.db.videoDao().findById(video.id)
                        model._uiState.value =
                            model._uiState.value.copy(video = updatedVideo)
                    }
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("EditorViewModel", "Error downloading video", e)
            model._uiState.value =
                model._uiState.value.copy(
                    errorMessage = "Failed to download video: ${e.message}",
                    isDownloading = false,
                    showDownloadDialog = false
                )
        }
    }
}
