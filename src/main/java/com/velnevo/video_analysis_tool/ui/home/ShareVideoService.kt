package com.velnevo.video_analysis_tool.ui.home

import com.velnevo.video_analysis_tool.database.AppDatabase
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.supabase.StorageRepository
import com.velnevo.video_analysis_tool.supabase.UserRepository

/**
 * Shares one video with athletes, each named by the user id of its linked account, and tells per
 * athlete whether it worked.
 */
class ShareVideoService(
    private val storage: StorageRepository,
    private val users: UserRepository,
    private val db: AppDatabase
) {
    suspend fun shareVideoWithAthletes(video: Video, athleteIds: List<String>): ShareOutcome {
        // Without a signed-in user or a cloud copy of the video there is nothing to share.
        val reason = when {
            users.currentUser == null -> "Not signed in"
            video.cloudId == null -> "The video isn't synced yet"
            else -> null
        }
        if (reason != null) return ShareOutcome(failures = athleteIds.associateWith { reason })

        val athletes = db.athleteDao().getAll()
        val succeeded = mutableListOf<String>()
        val failures = mutableMapOf<String, String>()
        for (id in athleteIds) {
            val athlete = athletes.firstOrNull { it.userId.isNotEmpty() && it.userId == id }
            when {
                athlete == null -> failures[id] = "Athlete isn't linked"
                storage.shareVideo(video, setOf(athlete)) -> succeeded += id
                else -> failures[id] = "Sharing failed"
            }
        }
        return ShareOutcome(succeeded, failures)
    }
}
