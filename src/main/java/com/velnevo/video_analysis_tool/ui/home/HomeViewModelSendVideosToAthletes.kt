/*
 * Shares each video with each athlete in turn, calling shareVideo once per pair with a
 * single-athlete set.
 */
package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video

suspend fun sendVideosToAthletes(videos: List<Video>, athletes: List<Athlete>) {
    for (video in videos) {
        for (athlete in athletes) {
            // Two videos and three athletes give six calls.
            MyApplication.storageRepository.shareVideo(video, setOf(athlete))
        }
    }
}
