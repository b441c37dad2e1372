package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video

/**
 * Transform to filter out deleted videos and assemble athlete objects in videos
 */
internal class LoadAllVideosTransform : (List<Video>, List<Athlete>) -> List<Video> {
    /**
     * Sets athleteObj on the same Video instances it receives; they are not copied.
     */
    override fun invoke(allVideos: List<Video>, allAthletes: List<Athlete>): List<Video> {
        // filter out deleted videos
        val filteredVideos = allVideos.filter { video -> !video.deleted }

        // programmatically join athletes to videos
        for (video in filteredVideos) {
            // The first athlete whose cloudUuid is in cloudAthleteIds wins; no match sets
            // athleteObj to null.
            val athlete = allAthletes.firstOrNull { video.cloudAthleteIds.contains(it.cloudUuid) }
            video.athleteObj = athlete
        }

        return filteredVideos
    }
}
