package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.VideoUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ends the loading state of a newly chosen video whose file is on the device; a cloud-only video
 * is downloaded first, and a video with neither is reported missing.
 */
suspend fun checkAvailability(video: Video, context: Context, model: CompareViewModel) {
    val exists = withContext(Dispatchers.IO) { VideoUtils.videoFileExists(context, video) }
    when {
        exists -> model._uiState.value = model._uiState.value.copy(isLoading = false)
        video.cloudId != null -> model.downloadSingleVideo(context, video)
        else -> model._uiState.value = model._uiState.value.copy(
            isLoading = false,
            errorMessage = "Video file not found: ${video.title}"
        )
    }
}
