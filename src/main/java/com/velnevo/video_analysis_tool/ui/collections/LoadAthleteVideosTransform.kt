package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video

/**
 * Transform to join dependent data together for an athlete collection
 *  - filter out deleted videos
 *  - assemble athlete objects in videos
 */
internal class LoadAthleteVideosTransform(private val athleteId: String) :
    (List<Video>, List<Athlete>) -> List<Video> {
    /**
     * A video matches if its local athleteId, as text, equals athleteId, or if its cloud IDs
     * contain it.
     */
    override fun invoke(allVideos: List<Video>, allAthletes: List<Athlete>): List<Video> {
        val videos = mutableListOf<Video>()
        for (video in allVideos) {
            // keep non-deleted videos that belong to the athlete ID
            if (!video.deleted &&
                (video.athleteId.toString() == athleteId || video.cloudAthleteIds.contains(athleteId))
            ) {
                videos.add(video)
            }
        }

        // programmatically join athletes to videos
        for (video in videos) {
            // When a video lists several cloud athletes, the first match in allAthletes wins, even
            // if it is not athleteId.
            val athlete = allAthletes.firstOrNull { video.cloudAthleteIds.contains(it.cloudUuid) }
            video.athleteObj = athlete
        }

        return videos
    }
}
