package com.velnevo.video_analysis_tool.ui.messages

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a chat video_uuid to a local thumbnail file path so the message
 * bubble can show a poster image.
 *
 * Resolution order:
 *   1. Local Room `Video` row (thumbnailPath).
 *   2. The local thumbnail folder, using the file name derived from the video
 *      path via ThumbnailUtils.
 *   3. Storage download of that file name under the owner's id.
 *   4. First non-empty URL from CloudVideo, the Room row or the fallback URL.
 *
 * Results are cached in memory per video_uuid.
 */
object ChatVideoThumbnailLoader {

    /**
     * Concurrent loads of the same uuid can both run the lookup; the last write wins.
     */
    private val resolved = ConcurrentHashMap<String, String>()

    private val messagingRepository: MessagingRepository by lazy { MessagingRepository() }

    /** Returns the cached local thumbnail path for [videoUuid], or null if
     *  it hasn't been resolved yet (or every fallback came up empty). */
    fun cachedPath(videoUuid: String): String? = resolved[videoUuid]

    suspend fun load(
        videoUuid: String,
        fallbackUrl: String?,
        context: Context
    ): String? = withContext(Dispatchers.IO) {
        // Only non-empty paths are ever stored, so a uuid that resolved to null is looked up again
        // in full on every call.
        resolved[videoUuid]?.let { return@withContext it }

        try {
            val roomVideo = MyApplication.db.videoDao().findByPathContaining(videoUuid)
            // A stale Room path whose file is gone falls through to the later steps.
            val localPath = roomVideo?.thumbnailPath?.takeIf { it.isNotEmpty() && File(it).exists() }
            if (localPath != null) {
                resolved[videoUuid] = localPath
                return@withContext localPath
            }

            val cloudVideo = messagingRepository.fetchCloudVideoByUuid(videoUuid)
            // When neither record has a path, the uuid itself becomes the hint, so the thumbnail
            // name derives from it.
            val videoPathHint = cloudVideo?.videoPath?.takeIf { it.isNotEmpty() }
                ?: roomVideo?.videoPath?.takeIf { it.isNotEmpty() }
                ?: videoUuid
            val utils = ThumbnailUtils()
            val baseName = utils.getFileNameWithoutExtension(videoPathHint)
            // An empty base name returns null before the download or URL steps, even if a URL is
            // available.
            if (baseName.isEmpty()) return@withContext null
            val thumbFileName = "$baseName.webp"

            val cacheDir = File(MyApplication.getRootDir(context), "thumbnail")
            val cached = File(cacheDir, thumbFileName)
            if (cached.exists()) {
                val p = cached.absolutePath
                resolved[videoUuid] = p
                return@withContext p
            }

            // Try the CloudVideo owner first, then the Room owner.
            val ownerId = cloudVideo?.userId ?: roomVideo?.ownerUserId
            if (ownerId != null) {
                val downloaded = MyApplication.storageRepository.downloadThumbnail(
                    thumbFileName, context, ownerId
                )
                if (downloaded != null && downloaded.isNotEmpty()) {
                    resolved[videoUuid] = downloaded
                    return@withContext downloaded
                }
            }

            // Priority is CloudVideo, then Room, then the caller's URL; empty strings are skipped.
            val urlCandidate = listOfNotNull(
                cloudVideo?.thumbnailUrl,
                roomVideo?.thumbnailUrl,
                fallbackUrl
            ).firstOrNull { it.isNotEmpty() } ?: return@withContext null

            val saved = MyApplication.storageRepository.downloadThumbFromUrl(
                context, urlCandidate, thumbFileName
            )
            if (saved != null && saved.isNotEmpty()) {
                resolved[videoUuid] = saved
                return@withContext saved
            }

            null
        } catch (e: Exception) {
            println("Failed to load chat thumbnail for $videoUuid: ${e.message}")
            null
        }
    }
}
