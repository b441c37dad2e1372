/*
 * Brings the local video database in line with the cloud for the signed-in user: cloud videos are
 * inserted or patched locally, share rows are stored, and thumbnails are fetched for records that
 * need them. The three cloud reads start together. The owned list is processed first, then the
 * videos shared with the user, then the rows the user shared, and last the collected tags. Both
 * video passes work in fixed-size chunks and hand each chunk's local ids to the repository's
 * thumbnail sync, and both read one snapshot of local records taken before any insert. Deletion,
 * the owned-pass thumbnail jobs and the final queue are launched in the caller's scope, so invoke
 * can return before they finish.
 */
package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.SharedVideo
import com.velnevo.video_analysis_tool.database.Video
import io.sentry.android.core.SentryLogcatAdapter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * onFirstVideoAdded fires at most once per run, and only when the owned pass inserts a record;
 * inserts from the shared pass never trigger it. context is only passed on to the repository's
 * thumbnail sync.
 */
class SyncVideosAndThumbnails(private val onFirstVideoAdded: () -> Unit, private val repository: StorageRepository, private val context: Context) {
    /**
     * scope runs both the parallel fetches and the fire-and-forget jobs, so cancelling it also
     * cancels pending deletions and thumbnail downloads.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // With no signed-in user or no user id, nothing is synced and no callback fires.
        val currentUser = MyApplication.userRepository.currentUser ?: return
        val userId = currentUser.userID ?: return

        // This snapshot is read once. Later lookups, change checks and the deletion job all use
        // it, so they never see records inserted during this run.
        val localVideos = MyApplication.db.videoDao().getAll()
        // This set grows with each insert, so the shared pass can tell which cloud ids this run
        // has already added.
        val localCloudIds = localVideos.mapNotNull { it.cloudId }.toMutableSet()

        // The shared lists are awaited only after the owned pass, so their fetch overlaps that
        // work.
        val cloudVideosDeferred = scope.async(Dispatchers.IO) { repository.getAllCloudVideos(userId) }
        val sharedDeferred = scope.async(Dispatchers.IO) { repository.getSharedVideos(userId) }
        val sharedByDeferred = scope.async(Dispatchers.IO) { repository.getSharedByVideos(userId) }

        val cloudVideos = cloudVideosDeferred.await()
        // thumbnailQueue gathers every id queued in the owned pass for one final combined sync.
        // uploadTags keeps tags in first-seen order without duplicates.
        val thumbnailQueue = mutableListOf<Int>()
        val uploadTags = linkedSetOf<String>()
        var newVideosInserted = false
        var firstVideoNotified = false

        // Chunks hold 10 videos each: 23 cloud videos give chunks of 10, 10 and 3. Each chunk that
        // queues at least one id starts its own thumbnail job.
        cloudVideos.chunked(10).forEachIndexed { chunkIndex, chunk ->
            val batchThumbnailIds = mutableListOf<Int>()
            for (dto in chunk) {
                // Deleted cloud videos are neither inserted nor updated. Their ids still count in
                // the deletion job's cloudIds, so a local copy is kept.
                if (dto.deleted) {
                    Log.d("SyncManager", "Skipping deleted video: ${dto.id}")
                    continue
                }
                val existing = localVideos.find { it.cloudId == dto.id }
                if (existing == null) {
                    // The record is marked shared when the cloud owner differs from the signed-in
                    // user. A null athlete id is stored as -1 and null tags as an empty list.
                    val newVideo = Video(
                        0,
                        dto.title,
                        dto.videoPath,
                        "",
                        parseDateString(dto.createdAt),
                        "",
                        30,
                        dto.tags?.toMutableList() ?: mutableListOf(),
                        dto.athleteId ?: -1,
                        dto.cloudAthleteIds.toMutableList(),
                        dto.id,
                        dto.uuid,
                        parseDateString(dto.updatedAt),
                        Date(),
                        dto.fileSize,
                        dto.deleted,
                        dto.videoUrl,
                        dto.thumbnailUrl,
                        dto.userId != userId,
                        dto.userId,
                        videoUploaded = dto.videoUploaded,
                    )
                    // The row id returned by the DAO becomes the local id used for thumbnail
                    // lookups.
                    val newId = MyApplication.db.videoDao().insert(newVideo).toInt()
                    batchThumbnailIds.add(newId)
                    thumbnailQueue.add(newId)
                    dto.id?.let { localCloudIds.add(it) }
                    dto.tags?.let { uploadTags.addAll(it) }
                    newVideosInserted = true
                } else {
                    // Only these five fields trigger a full update. A URL difference alone does
                    // not, although the update copies both URLs.
                    val hasChanged = existing.title != dto.title ||
                        existing.tags != dto.tags ||
                        existing.athleteId != dto.athleteId ||
                        existing.cloudAthleteIds != dto.cloudAthleteIds ||
                        existing.deleted != dto.deleted
                    if (hasChanged) {
                        existing.title = dto.title
                        existing.tags = dto.tags?.toMutableList() ?: mutableListOf()
                        existing.athleteId = dto.athleteId ?: -1
                        existing.cloudAthleteIds = dto.cloudAthleteIds.toMutableList()
                        existing.deleted = dto.deleted
                        existing.videoUrl = dto.videoUrl
                        existing.thumbnailUrl = dto.thumbnailUrl
                        // updatedAt takes the local clock, not the cloud's updatedAt.
                        existing.updatedAt = Date()
                        MyApplication.db.videoDao().update(existing)
                        batchThumbnailIds.add(existing.id)
                        thumbnailQueue.add(existing.id)
                        dto.tags?.let { uploadTags.addAll(it) }
                    }
                    // A change in upload status goes through its own DAO call and does not queue a
                    // thumbnail.
                    if (existing.videoUploaded != dto.videoUploaded) {
                        existing.videoUploaded = dto.videoUploaded
                        MyApplication.db.videoDao().updateVideoUploaded(existing.id, dto.videoUploaded)
                    }
                    // If the update above just copied a thumbnail URL, the second branch sees it,
                    // so the same id can be queued twice in one pass.
                    if (existing.thumbnailPath.isEmpty() && existing.thumbnailUrl.isEmpty() && existing.videoPath.isEmpty()) {
                        // Local record has no media references yet: take them from the cloud copy
                        try {
                            existing.thumbnailUrl = dto.thumbnailUrl
                            existing.videoPath = dto.videoPath
                            existing.videoUrl = dto.videoUrl
                            MyApplication.db.videoDao().update(existing)
                            batchThumbnailIds.add(existing.id)
                            thumbnailQueue.add(existing.id)
                        } catch (e: Exception) {
                            // A failed update is logged, and the loop goes on with the next video.
                            SentryLogcatAdapter.e("SyncManager", "Error updating video metadata: ${e.message}")
                        }
                    } else if (existing.thumbnailPath.isEmpty() && existing.thumbnailUrl.isNotEmpty()) {
                        batchThumbnailIds.add(existing.id)
                        thumbnailQueue.add(existing.id)
                    }
                    // A missing owner is filled once. A record that already has an owner keeps it,
                    // even if the cloud value differs.
                    if (existing.ownerUserId == null) {
                        existing.ownerUserId = dto.userId
                        MyApplication.db.videoDao().update(existing)
                    }
                }
            }
            if (batchThumbnailIds.isNotEmpty()) {
                // Inserts always queue an id, so this amounts to chunk 0 having inserted a record.
                // The callback then fires as soon as that chunk's rows exist.
                if (chunkIndex == 0 && !firstVideoNotified && newVideosInserted) {
                    onFirstVideoAdded()
                    firstVideoNotified = true
                }
                // The job is not awaited, so the next chunk is processed while this one's
                // thumbnails load.
                scope.launch(Dispatchers.IO) {
                    repository.syncThumbnailsForVideos(context, batchThumbnailIds)
                }
            }
        }
        // This covers runs whose first insert came after chunk 0.
        if (!firstVideoNotified && newVideosInserted) {
            onFirstVideoAdded()
        }

        val sharedVideos = sharedDeferred.await()
        val sharedBy = sharedByDeferred.await()
        // These are video cloud ids (videoId), not share-row ids, so they can be matched against
        // Video.cloudId.
        val sharedVideoCloudIds = sharedVideos.map { it.videoId }.toSet()
        // This runs alongside the shared pass. Example: a local record with cloud id 7 that is
        // absent from the owned list and from every share row is deleted.
        scope.launch(Dispatchers.IO) {
            // Remove local records whose cloud video is neither owned nor shared anymore
            val cloudIds = cloudVideos.mapNotNull { it.id }.toSet()
            for (video in localVideos) {
                val cloudId = video.cloudId ?: continue
                if (cloudId !in cloudIds && cloudId !in sharedVideoCloudIds) {
                    MyApplication.db.videoDao().delete(video)
                }
            }
        }
        // Chunks hold 5 share rows. Unlike the owned pass, each batch's thumbnail sync is awaited
        // before the next chunk starts.
        sharedVideos.chunked(5).forEachIndexed { chunkIndex, chunk ->
            val batchThumbnailIds = mutableListOf<Int>()
            for (dto in chunk) {
                // Share rows must carry an id. A null id throws and ends the sync.
                val existing = MyApplication.db.sharedVideoDao().getByCloudId(dto.id!!)
                // The share row is stored before the skip checks below, so it is kept even when
                // its video is skipped.
                if (existing == null) {
                    val shared = SharedVideo(
                        cloudId = dto.id,
                        videoId = dto.videoId,
                        sharedByUserId = dto.sharedByUserId,
                        sharedWithUserId = dto.sharedWithUserId,
                        sharedWithGroupId = dto.sharedWithGroupId
                    )
                    MyApplication.db.sharedVideoDao().insert(shared)
                }
                // This is true only for a video inserted earlier in this run, by the owned pass or
                // by an earlier share row, because the snapshot predates those inserts.
                if (localCloudIds.contains(dto.videoId) && localVideos.none { it.cloudId == dto.videoId }) {
                    Log.d("SyncManager", "Skipping already processed video: ${dto.videoId}")
                    continue
                }
                val localVideo = localVideos.find { it.cloudId == dto.videoId }
                if (localVideo == null) {
                    // This costs one cloud read per missing video. A null result or a deleted
                    // video adds nothing.
                    val cloudVideo = repository.getCloudVideoById(dto.videoId)
                    Log.d("SyncManager", "Fetched shared cloud video: $cloudVideo")
                    if (cloudVideo == null) continue
                    if (cloudVideo.deleted) {
                        Log.d("SyncManager", "Skipping deleted shared video: ${cloudVideo.id}")
                        continue
                    }
                    // Checks the fetched record's own id against the ids added so far.
                    if (localCloudIds.contains(cloudVideo.id)) {
                        Log.d("SyncManager", "Skipping duplicate video: ${cloudVideo.id}")
                        continue
                    }
                    // Records inserted here are always marked shared, whoever the owner is.
                    val newVideo = Video(
                        0,
                        cloudVideo.title,
                        cloudVideo.videoPath,
                        "",
                        parseDateString(cloudVideo.createdAt),
                        "",
                        30,
                        cloudVideo.tags?.toMutableList() ?: mutableListOf(),
                        cloudVideo.athleteId ?: -1,
                        cloudVideo.cloudAthleteIds.toMutableList(),
                        cloudVideo.id,
                        cloudVideo.uuid,
                        parseDateString(cloudVideo.updatedAt),
                        Date(),
                        cloudVideo.fileSize,
                        cloudVideo.deleted,
                        cloudVideo.videoUrl,
                        cloudVideo.thumbnailUrl,
                        true,
                        cloudVideo.userId,
                        videoUploaded = cloudVideo.videoUploaded,
                    )
                    val newId = MyApplication.db.videoDao().insert(newVideo).toInt()
                    batchThumbnailIds.add(newId)
                    // Nothing is added to thumbnailQueue here; this pass relies on its per-batch
                    // sync.
                    cloudVideo.id?.let { localCloudIds.add(it) }
                    cloudVideo.tags?.let { uploadTags.addAll(it) }
                    Log.d("SyncManager", "Added shared video to local database: ${cloudVideo.title} (ID: $newId)")
                } else {
                    // Existing records are not patched from the cloud here. Only a missing
                    // thumbnail and a missing owner are handled.
                    if (localVideo.thumbnailPath.isEmpty() && localVideo.thumbnailUrl.isNotEmpty()) {
                        batchThumbnailIds.add(localVideo.id)
                    }
                    // Each shared record still lacking an owner costs one more cloud read.
                    if (localVideo.ownerUserId == null && localVideo.shared) {
                        val cloudVideo = repository.getCloudVideoById(dto.videoId)
                        if (cloudVideo != null) {
                            localVideo.ownerUserId = cloudVideo.userId
                            MyApplication.db.videoDao().update(localVideo)
                            Log.d("SyncManager", "Updated ownerUserId for existing shared video: ${localVideo.id}")
                        }
                    }
                }
            }
            if (batchThumbnailIds.isNotEmpty()) {
                Log.d("SyncManager", "Processing thumbnails for shared video batch ${chunkIndex + 1}")
                // Suspends until this batch's thumbnails are handled.
                repository.syncThumbnailsForVideos(context, batchThumbnailIds)
            }
        }
        // Runs after every insert in the shared pass has been written.
        repository.refreshUploadedForSharedVideos()

        // Rows the user shared with others are only stored as share rows; no video records are
        // created from them.
        for (dto in sharedBy) {
            // The same non-null id rule applies as in the shared pass, and existing rows are left
            // unchanged.
            val existing = MyApplication.db.sharedVideoDao().getByCloudId(dto.id!!)
            if (existing == null) {
                val shared = SharedVideo(
                    cloudId = dto.id,
                    videoId = dto.videoId,
                    sharedByUserId = dto.sharedByUserId,
                    sharedWithUserId = dto.sharedWithUserId,
                    sharedWithGroupId = dto.sharedWithGroupId
                )
                MyApplication.db.sharedVideoDao().insert(shared)
            }
        }
        // Tags of the inserted and changed videos join the local tag list.
        repository.syncTags(uploadTags.toList())
        // The queue repeats the ids already handed to the per-chunk jobs, now sent in one call. It
        // is launched, so invoke returns without waiting.
        scope.launch(Dispatchers.IO) {
            repository.syncThumbnailsForVideos(context, thumbnailQueue)
        }
    }

    // Tries the supported timestamp formats in order; the last one's ParseException propagates
    private fun parseDateString(dateString: String): Date {
        // A new formatter list is built on each call, so no SimpleDateFormat instance is shared
        // between calls.
        val formats = listOf(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        )
        // Fractional seconds beyond milliseconds are cut to three digits before parsing.
        val normalized = dateString.replace(Regex("(\\.\\d{3})\\d+"), "\$1")
        // Patterns with an offset are tried first, and the no-offset pattern parses in the default
        // time zone. Normalising turns ".123456+00:00" into ".123+00:00", which the first pattern
        // accepts.
        for (format in formats.dropLast(1)) {
            try {
                return format.parse(normalized)!!
            } catch (_: ParseException) { }
        }
        // parse throws instead of returning null, so a string that no pattern accepts ends the
        // whole sync with a ParseException.
        return formats.last().parse(normalized)!!
    }
}
