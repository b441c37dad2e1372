package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video

/**
 * Transform to join dependent data together for a tag collection
 * - filter out deleted videos
 * - assemble athlete objects in videos
 */
internal class LoadTagVideosTransform(private val tagName: String) :
    (List<Video>, List<Athlete>) -> List<Video> {
    /**
     * Keeps the order of allVideos; deleted videos are dropped even if they carry the tag.
     */
    override fun invoke(allVideos: List<Video>, allAthletes: List<Athlete>): List<Video> {
        val videos = mutableListOf<Video>()
        for (video in allVideos) {
            // keep non-deleted videos that carry the tag
            if (!video.deleted && video.tags.contains(tagName)
            ) {
                videos.add(video)
            }
        }

        // programmatically join athletes to videos
        for (video in videos) {
            // Attaches the first athlete whose cloudUuid appears in cloudAthleteIds, or null if
            // none does.
            val athlete = allAthletes.firstOrNull { video.cloudAthleteIds.contains(it.cloudUuid) }
            video.athleteObj = athlete
        }

        return videos
    }
}
