/*
 * Shares every given video with every given athlete through the storage repository, one call for
 * each video and athlete pair.
 */
package com.velnevo.video_analysis_tool.ui.editor

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video

internal class SendVideoToAthletesAction(
    private val videos: List<Video>,
    private val athletes: List<Athlete>
) {
    /**
     * Two videos and three athletes give six shareVideo calls, run one after another.
     */
    suspend fun run() {
        // Each video is shared with each athlete individually
        videos.forEach { v ->
            athletes.forEach { a ->
                MyApplication.storageRepository.shareVideo(v, setOf(a))
            }
        }
    }
}
