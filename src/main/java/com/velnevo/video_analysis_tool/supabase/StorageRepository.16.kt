package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.SharedVideo
import com.velnevo.video_analysis_tool.database.Video
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import java.net.URL
import java.util.Date

class StorageRepository {
    companion object {
        fun resumableEndpoint(supabase: SupabaseClient): URL {
            // Return the resumable upload endpoint
            return URL(supabase.storage.resolveUrl( "upload/resumable"))
        }

        /**
         * clearCache skips the age check but never the cloudId and upload check. before() is
         * strict, so a video last viewed exactly at olderThan is kept.
         */
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean {
            // Must have cloud ID and be uploaded
            val valid = video.cloudId != null && video.videoUploaded
            // Either clearing all cache or old enough
            return valid && (clearCache || (video.lastViewed).before(olderThan))
        }

    }
    suspend fun shareVideo(
        video: Video,
        selectedAthletes: Set<Athlete>
    ): Boolean {
        // Validate video has cloudId
        if (video.cloudId == null) {
            println("Cannot share: video has no cloudId or user not logged in")
            return false
        }

        // Validate user is logged in
        val participantId = MyApplication.userRepository.currentUser?.userID
        if (participantId == null) {
            println("Cannot share: video has no cloudId or user not logged in")
            return false
        }

        var anySuccess = false

        // Each athlete is tried on its own, so one failure does not stop the rest. The result is
        // true if at least one share succeeded or already existed, and false for an empty set.
        for (athlete in selectedAthletes) {
            try {
                println("Attempting to share video ${video.cloudId} with athlete ${athlete.name} (${athlete.userId})")

                // Create shared video object with all required fields
                val sharedVideo = CloudSharedVideo(
                    videoId = video.cloudId!!,
                    sharedByUserId = MyApplication.userRepository.currentUser!!.userID,
                    sharedWithUserId = athlete.userId
                )

                // Post to backend and check response
                val response = MyApplication.supabase
                    .from("shared_videos")
                    .insert(listOf(serializeSharedVideo(sharedVideo))) {
                        select()
                    }

                println("Share response: ${response.data}")

                // only save to local db if success
                val postedSharedVideos = convertStringToCloudSharedVideos(response.data)

                // An empty reply from the insert writes no local row and does not count as success
                // for this athlete.
                if(postedSharedVideos.isNotEmpty()) {
                    val postedSharedVideo = postedSharedVideos.first()

                    // save to local database so we can reference later
                    val sharedVideoEntry = SharedVideo(
                        cloudId = postedSharedVideo.id,
                        videoId = sharedVideo.videoId,
                        sharedByUserId = sharedVideo.sharedByUserId,
                        sharedWithUserId = sharedVideo.sharedWithUserId
                    )

                    MyApplication.db.sharedVideoDao().insert(sharedVideoEntry)

                    println("Successfully shared with ${athlete.name}")
                    anySuccess = true
                }
            } catch (e: Exception) {
                println("Error sharing with ${athlete.name}: ${e.message}")
                e.printStackTrace()

                // A duplicate-key error means this athlete already has the share, so it still
                // counts as success. No local row is written on this path.
                if (e.message?.contains("duplicate key value") == true) {
                    println("Already shared with ${athlete.name}")
                    anySuccess = true
                }
            }
        }
        return anySuccess
    }

    suspend fun getSharedAthletes(video: Video): Map<String, List<Athlete>> {

        val sharedWithAthletes = mutableListOf<Athlete>()
        val privateAthletes = mutableListOf<Athlete>()
        val publicAthletes = mutableListOf<Athlete>()

        try {
            // Fetch this video's share records and the user's athletes from local db
            val sharedVideos = if (video.cloudId == null) {
                emptyList()
            } else {
                MyApplication.db.sharedVideoDao().getByVideoId(video.cloudId!!)
            }

            val athletes = MyApplication.db.athleteDao().getAll()

            athletes.forEach { athlete ->
                when {
                    // Branch order matters: an athlete with a share record is listed as shared
                    // even if linked, and only athletes with an empty userId are not linked.
                    sharedVideos.any { it.sharedWithUserId == athlete.userId } -> {
                        sharedWithAthletes.add(athlete)
                    }
                    athlete.userId.isNotEmpty() -> {
                        privateAthletes.add(athlete)
                    }
                    else -> {
                        publicAthletes.add(athlete)
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return mapOf(
            "sharedWith" to sharedWithAthletes,
            "linkedAthletes" to privateAthletes,
            "notLinkedAthletes" to publicAthletes
        )
    }

}
