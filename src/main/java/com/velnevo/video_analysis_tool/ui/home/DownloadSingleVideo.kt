package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.Video

/** Clears the download progress entry of the given video. */
fun downloadSingleVideo(model: HomeViewModel, video: Video) {
    // Only this video's entry is removed; other videos' progress entries stay as they were.
    model._downloadProgress.value = model._downloadProgress.value.minus(video.id)
}
