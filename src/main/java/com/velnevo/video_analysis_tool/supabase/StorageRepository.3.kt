package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.VideoUtils
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StorageRepository {

    // Saves the video's metadata to the local database, then uploads the thumbnail and the video
    // when a user is signed in, on a premium tier and has enough storage left.
    suspend fun addVideoToDatabaseWithMetadata(
        videoPath: String,
        context: Context,
        coroutineScope: CoroutineScope,
        athlete: Athlete?,
        tags: List<Tag>,
        callback: (Video) -> Unit //called with the saved video once it is in the database
    ) {
        //Make new path for the video
        val newFilePath: String = "/video/" + videoPath.substringAfterLast("/")


        // --- Step 1: Extract metadata on the IO dispatcher ---
        var duration: String?= ""
        var dateRecorded: Pair<Number, String?>? = null
        var fileSize: Long = 0

        withContext(Dispatchers.IO) {
            //Video metadata
            val metadata = VideoUtils().extractVideoMetadata(
                context = context,
                videoUriString = "$newFilePath"
            )
            println(metadata)
            //get the metadata upon return
            if (metadata != null) {
                duration = metadata.duration.toString()
                dateRecorded = metadata.dateTakenEpochSeconds
                    ?.let { VideoUtils().epochSecondsToLocalDateAndTag(it) }
                // An unknown file size counts as 0 in the storage check below.
                fileSize = metadata.fileSize ?: 0
            }
        }

        // --- Step 2: Build Video object ---
        val current = Date()
        val recorded = dateRecorded!!.second
        val duration_int = (dateRecorded!!.first.toFloat()).toInt()
        // Tags with a null or empty name are dropped, so names "a", null and "" give ["a"].
        val dated_tags = tags.map { it.name ?: "" }.filter { it.isNotEmpty() }.toMutableList()
        val athlete_id = athlete?.id

        // Stays empty when there is no athlete or it has no cloud UUID.
        val cloud_athtletes =
            if (!athlete?.cloudUuid.isNullOrEmpty()) {
                mutableListOf(athlete?.cloudUuid.toString())
            } else {
                mutableListOf()
            }

        val video = Video(
            hashID = "",
            videoPath = newFilePath,
            thumbnail = duration,
            timestamp = current,
            dateTagValue = recorded,
            time = duration_int,
            tags_names = dated_tags,
            athlete_id = athlete_id,
            cloudAthletes = cloud_athtletes,
            uploadedBy = null,
            dateUploaded = Date(),
            lastUpdated = Date(),
            videoSize = fileSize,
            downloaded = false,
            annotationPath = "",
            cloudAnnotationPath= "",
            ifVideoPath = false
        )


        if (athlete!= null) {
            video.athleteObj= athlete
        }

        // Save initial DB record
        val videoDao = MyApplication.db.videoDao()
        // The insert returns the row id, which is set on the video before the callback so the
        // callback sees it.
        val id = videoDao.insert(video)
        video.id = id.toInt()
        callback(video)


        val current_tier = MyApplication.userRepository.currentUser?.userID
        // With no signed-in user the method stops here, after the local save and the callback have
        // already run.
        if (current_tier.isNullOrEmpty()) {
            SentryLogcatAdapter.w(
                "StorageRepository",
                "Not uploading ${video.videoPath}: no signed-in user to upload it for"
            )
            return
        }

        if(MyApplication.userRepository.currentTier().isPremium()){
            val videoUtils = VideoUtils()

            val storage_used = videoUtils.getStorageUsage()
            if (VideoUtils().doesFitInStorage(
                    fileSize,
                    storage_used,
                    MyApplication.userRepository.getStorageLevel()
                )
            ) {
                // --- Step 3: Upload thumbnail & video ---

                try {
                    val thumbUpload =uploadThumbnail(video)

                    // The record is updated after the thumbnail step and before the video upload,
                    // which is passed the thumbnail result.
                    MyApplication.db.videoDao().update(video)

                uploadVideo(
                    video = video,
                    coroutineScope = coroutineScope,
                    context = context,
                    thumbnailUploaded= thumbUpload)

                }catch (e:Exception){
                    // Upload failures are only printed; the local record is kept.
                    e.printStackTrace()
                }

            } else {
                println("Not enough space in plan")
            }

        }

    }

}
