/*
 * Reports for each of two videos whether its stored path points to an existing file under the app
 * root directory.
 */
package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video

/**
 * Checks if video files exist in the filesystem for the two selected videos.
 */
fun checkVideoFilesExist(
    primaryVideo: Video,
    context: Context,
    secondaryVideo: Video
): Pair<Boolean, Boolean> {
    // An empty path counts as missing without touching the filesystem; otherwise the path is
    // resolved relative to the root directory.
    val primaryVideoExists = if (primaryVideo.videoPath.isNotEmpty()) {
        val rootDir = MyApplication.getRootDir(context)
        val videoFile = java.io.File(rootDir, primaryVideo.videoPath)
        videoFile.exists()
    } else false

    val secondaryVideoExists = if (secondaryVideo.videoPath.isNotEmpty()) {
        val rootDir = MyApplication.getRootDir(context)
        val videoFile = java.io.File(rootDir, secondaryVideo.videoPath)
        videoFile.exists()
    } else false

    // The first value is the primary video's result and the second the secondary's, although
    // context sits between them in the parameter list.
    return Pair(primaryVideoExists, secondaryVideoExists)
}
