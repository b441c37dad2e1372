package com.velnevo.video_analysis_tool.ui.compare

import com.velnevo.video_analysis_tool.database.Video

/**
 * Removes a single video's download-progress entry from [CompareViewModel]'s progress map.
 */
fun clearVideoDownloadProgress(model: CompareViewModel, video: Video) {
    // Builds a new map without this id; an absent id changes nothing.
    model._downloadProgress.value = model._downloadProgress.value - video.id
}
