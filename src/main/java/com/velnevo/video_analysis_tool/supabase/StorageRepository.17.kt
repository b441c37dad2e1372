package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.SharedVideo
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import java.io.File
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StorageRepository {

    suspend fun syncVideos(context: Context, onFirstVideoAdded: () -> Unit) {
        val videoDao = MyApplication.db.videoDao()
        val localVideos = videoDao.getAll()
        // Each lookup needs a signed-in user (!!). All three cloud lists are fetched before any
        // local row is touched.
        val cloudVideos = getAllCloudVideos(MyApplication.userRepository.getCurrentUser()!!.userID)
        val sharedWithVideos = getSharedVideos(MyApplication.userRepository.getCurrentUser()!!.userID)
        val sharedByVideos = getSharedByVideos(MyApplication.userRepository.getCurrentUser()!!.userID)

        val allTags = mutableSetOf<String>()
        var confirmedFirst = false

        // Update or add videos from cloud
        for (cloudVideo in cloudVideos) {
            var video = localVideos.firstOrNull { it.cloudId == cloudVideo.id }
            if (video == null) {
                // Add new video to local DB
                val formatWithColon = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                val formatWithoutColon = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.US)
                val formatWithoutTimeZoneSec = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                // If all three patterns fail, the ParseException escapes and ends the whole sync.
                // parse(String) ignores trailing text, so the last pattern accepts any string that
                // starts with date and seconds. It drops the fraction and the offset and reads the
                // time in the device's default zone.
                val createdAtDate = try {
                    formatWithColon.parse(cloudVideo.createdAt)!!
                } catch (_: ParseException) {
                    try { formatWithoutColon.parse(cloudVideo.createdAt)!! }
                    catch (_: ParseException) {
                        formatWithoutTimeZoneSec.parse(cloudVideo.createdAt)!!
                    }
                }
                val updatedAtDate = try {
                    formatWithColon.parse(cloudVideo.updatedAt)!!
                } catch (_: ParseException) {
                    try { formatWithoutColon.parse(cloudVideo.updatedAt)!! }
                    catch (_: ParseException) {
                        formatWithoutTimeZoneSec.parse(cloudVideo.updatedAt)!!
                    }
                }
                // New rows start with an empty thumbnailPath and notes, and athleteId -1 when the
                // cloud has none. They are marked sharedFromCloud when another user owns them.
                video = com.velnevo.video_analysis_tool.database.Video(
                    title = cloudVideo.title,
                    videoPath = cloudVideo.videoPath,
                    thumbnailPath = "",
                    createdAt = createdAtDate,
                    notes = "",
                    maxResolution = 30,
                    tags = cloudVideo.tags?.toMutableList() ?: mutableListOf(),
                    athleteId = cloudVideo.athleteId ?: -1,
                    cloudAthleteIds = cloudVideo.cloudAthleteIds.toMutableList(),
                    cloudId = cloudVideo.id,
                    uuid = cloudVideo.uuid,
                    updatedAt = updatedAtDate,
                    lastViewed = Date(),
                    size = cloudVideo.fileSize,
                    deleted = cloudVideo.deleted,
                    videoUrl = cloudVideo.videoUrl,
                    thumbnailUrl = cloudVideo.thumbnailUrl,
                    sharedFromCloud = cloudVideo.userId != MyApplication.userRepository.getCurrentUser()!!.userID,
                    videoUploaded = cloudVideo.videoUploaded
                )
                videoDao.insert(video)

                // Collect tags to add after inserting video
                cloudVideo.tags?.let { allTags.addAll(it) }

                // Fires at most once per sync, and only for a newly inserted video, never for
                // updates.
                if (!confirmedFirst) {
                    onFirstVideoAdded()
                    confirmedFirst = true
                }
            } else {
                // Update only if needed
                val needsUpdate = cloudVideo.title != video.title
                        || cloudVideo.tags != video.tags
                        || cloudVideo.athleteId != video.athleteId
                        || cloudVideo.cloudAthleteIds != video.cloudAthleteIds
                        || cloudVideo.deleted != video.deleted
                if (needsUpdate) {
                    video.title = cloudVideo.title
                    video.tags = cloudVideo.tags?.toMutableList() ?: mutableListOf()
                    video.athleteId = cloudVideo.athleteId ?: -1
                    video.cloudAthleteIds = cloudVideo.cloudAthleteIds.toMutableList()
                    video.deleted = cloudVideo.deleted
                    video.videoUrl = cloudVideo.videoUrl
                    video.thumbnailUrl = cloudVideo.thumbnailUrl
                    // This is the device time, not the cloud updatedAt.
                    video.updatedAt = Date()

                    videoDao.update(video)
                    // Collect tags to add after updating video
                    cloudVideo.tags?.let { allTags.addAll(it) }
                }

                // Sync videoUploaded if it has changed
                if (video.videoUploaded != cloudVideo.videoUploaded) {
                    video.videoUploaded = cloudVideo.videoUploaded
                    // This is written on its own and runs whether or not needsUpdate was true.
                    videoDao.updateVideoUploaded(video.id, cloudVideo.videoUploaded)
                }

                // If the video does not have a local thumbnail OR
                // a local video, then we are just missing thumbnails
                // and should set the thumbnailUrl and try to download it to local
                if (video.thumbnailPath.isEmpty() && video.thumbnailUrl.isEmpty() && video.videoPath.isEmpty()) {
                    // Any failure here is printed and skipped, and the sync moves on to the next
                    // video.
                    try {
                        video.thumbnailUrl = cloudVideo.thumbnailUrl
                        video.videoPath = cloudVideo.videoPath
                        video.videoUrl = cloudVideo.videoUrl
                        videoDao.update(video)
                        // The thumbnail is named after the video file. If the call returns "clip",
                        // the file is "clip.webp".
                        val extension = ThumbnailUtils().getFileNameWithoutExtension(video.videoPath)
                        val fileName = "$extension.webp"

                        val localThumbnailPath = downloadThumbFromUrl(context, cloudVideo.thumbnailUrl, fileName)
                        // An empty result leaves thumbnailPath empty, so a later sync can try
                        // again.
                        if (localThumbnailPath.isNotEmpty()) {
                            videoDao.updateThumbnailPath(video.id, localThumbnailPath)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // After this loop, local videos with a cloud ID that are missing from the
        // cloudVideos list or marked deleted there are deleted locally (file and DB entry).
        for (localVideo in localVideos) {
            val cloudId = localVideo.cloudId
            if (cloudId != null) {
                val cloudVideo = cloudVideos.firstOrNull { it.id == cloudId }
                if (cloudVideo == null || cloudVideo.deleted) {
                    // Delete local file
                    val file = File(MyApplication.getRootDir(context), localVideo.videoPath)
                    if (file.exists()) file.delete()
                    // Delete DB entry
                    videoDao.delete(localVideo)
                }
            }
        }

        // Sync Shared Videos
        val sharedVideoDao = MyApplication.db.sharedVideoDao()
        for (cloudSharedVideo in sharedWithVideos) {
            // A share with a null id throws. Existing rows are never updated, and shares missing
            // from the cloud are not removed in this pass.
            val shared = sharedVideoDao.getByCloudId(cloudSharedVideo.id!!)
            if (shared == null) {
                sharedVideoDao.insert(
                    SharedVideo(
                        cloudId = cloudSharedVideo.id,
                        videoId = cloudSharedVideo.videoId,
                        sharedByUserId = cloudSharedVideo.sharedByUserId,
                        sharedWithUserId = cloudSharedVideo.sharedWithUserId,
                        sharedWithGroupId = cloudSharedVideo.sharedWithGroupId
                    )
                )
                val cloudVideo: CloudVideo = getCloudVideoById(cloudSharedVideo.videoId)
                println("sharedVideos cloudVideo: $cloudVideo")

            }
        }

        // Store the users share info so we can know which videos are shared
        // by this user
        for (cloudSharedVideo in sharedByVideos) {
            // Same table and cloudId check as above, so a share present in both lists is stored
            // once.
            val shared = sharedVideoDao.getByCloudId(cloudSharedVideo.id!!)
            if (shared == null) {
                sharedVideoDao.insert(
                    SharedVideo(
                        cloudId = cloudSharedVideo.id,
                        videoId = cloudSharedVideo.videoId,
                        sharedByUserId = cloudSharedVideo.sharedByUserId,
                        sharedWithUserId = cloudSharedVideo.sharedWithUserId,
                        sharedWithGroupId = cloudSharedVideo.sharedWithGroupId
                    )
                )
            }
        }

        // Only tags from inserted or changed videos are passed on. This runs after every video
        // write, and thumbnails are synced last.
        syncTags(allTags.toList())
        syncThumbnails(context)
    }

    /**
     * mayRemoveLocalCopy refuses a video with no cloudId or not yet uploaded, even with
     * clearCache. A lastViewed equal to olderThan keeps the copy.
     */
    companion object {
        /**
         * @param clearCache when true, uploaded videos may be removed regardless of
         *   when they were last viewed
         */
        internal fun mayRemoveLocalCopy(
            video: Video,
            olderThan: Date,
            clearCache: Boolean
        ): Boolean = video.cloudId != null && video.videoUploaded &&
                (clearCache || video.lastViewed.before(olderThan))

        /**
         * From a [SupabaseClient] get the endpoint for resumable uploads to Supabase storage
         */
        fun resumableEndpoint(supabase: SupabaseClient) =
            URL(supabase.storage.resolveUrl("upload/resumable"))
    }
}
