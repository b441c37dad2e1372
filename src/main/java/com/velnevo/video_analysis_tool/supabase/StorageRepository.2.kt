package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.utils.VideoUtils
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter
import java.net.URL
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class StorageRepository {

    companion object {
        private const val ANNOTATIONS_BUCKET = "annotations"
        private const val SHARED_REFRESH_BATCH = 200

        /**
         * Tolerates extra stored fields, always writes default values, and leaves null fields out
         * of the output entirely.
         */
        internal val annotationJson = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }

        /**
         * Whether a stored video's local file may be removed: the video must have a cloud id and
         * be uploaded.
         *
         * @param clearCache true = "clear the entire cache": delete regardless of age.
         * @param olderThan  otherwise, only delete files if [Video.lastViewed] is before this.
         */
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean =
            video.cloudId != null &&
                    video.videoUploaded &&
                    (clearCache || video.lastViewed.before(olderThan))

        /**
         * Resumable-upload endpoint, derived from [supabase]'s own resolved storage URL.
         */
        fun resumableEndpoint(supabase: SupabaseClient): URL =
            URL(supabase.storage.resolveUrl("upload/resumable"))
    }

    /**
     * The SupervisorJob keeps one failed upload from cancelling the others in this scope, and the
     * handler only logs uncaught failures.
     */
    private val uploadScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            println("Upload failed: ${throwable.message}")
        }
    )

    private val inFlightUploads = InFlightUploads<String, Pair<Boolean, Exception?>>(uploadScope)
    // Up to two uploads run at once.
    private val uploadSlots = Semaphore(2)

    private val _bulkUploadState = MutableStateFlow(BulkUploadState())
    val bulkUploadState: StateFlow<BulkUploadState> = _bulkUploadState.asStateFlow()

    suspend fun addVideoToDatabase(
        videoPath: String,
        context: Context,
        coroutineScope: CoroutineScope,
        callback: (Video) -> Unit
    ) {
        // Only the last path segment is kept, so "/a/b/clip.mp4" becomes "/video/clip.mp4". A path
        // with no slash is used whole.
        val fileName = videoPath.substringAfterLast("/")
        val filePath = "/video/$fileName"
        var thumbnailPath: String? = null
        var videoInfo: Pair<Float, String>? = null
        var size: Long = 0L
        withContext(Dispatchers.IO) {
            thumbnailPath = VideoUtils.getThumbnailPath(filePath, context)
            videoInfo = VideoUtils.getVideoInfo(filePath, context)
            size = VideoUtils.getSize(filePath, context)
        }
        // The !! throws if getVideoInfo returned null, after the file reads but before anything is
        // inserted. Duration is truncated, so 12.9 becomes 12.
        val video = Video(
            videoName = "",
            videoPath = filePath,
            thumbnailPath = thumbnailPath,
            dateFilmed = Date(),
            resolution = videoInfo!!.second,
            duration = videoInfo!!.first.toInt(),
            tags = mutableListOf<String>(),
            starRating = -1,
            videoParts = mutableListOf(),
            playList = null,
            dateCreated = Date(),
            lastViewed = Date(),
            size = size,
            favorite = false,
            annotations = "",
            notes = "",
            videoUploaded = false
        )
        val db = MyApplication.Companion.db.videoDao()
        // The insert result becomes the video's id before the callback or any later update sees
        // the video.
        val id = db.insert(video)
        video.id = id.toInt()

        MyApplication.Companion.logAnalyticsEvent(AnalyticsEvent.VideoProcessStarted)

        // The caller gets the saved video before any upload check, so it still receives it when
        // the upload is skipped.
        callback(video)

        // Uploads need a signed-in user on a premium tier.
        val userID = MyApplication.userRepository.getCurrentUser()?.userID
        // Each early return leaves the video saved locally with videoUploaded still false.
        if (userID.isNullOrEmpty()) {
            SentryLogcatAdapter.w(
                "StorageRepository",
                "Not uploading ${video.videoPath}: no signed-in user to upload it for"
            )
            return
        }

        val cloudEntitled = MyApplication.userRepository.currentTier().isPremium

        if (!cloudEntitled) {
            return
        }

        val videoUtils = VideoUtils()
        val usedStorage = videoUtils.getStorageUsage()
        val canFitInPlan =
            VideoUtils().doesFitInStorage(
                size,
                usedStorage,
                MyApplication.userRepository.getStorageLevel()
            )

        if (!canFitInPlan) {
            println("Not enough space in plan")
            return
        }

        // Any exception from either upload is logged as a failed process, and the local row is
        // kept.
        try {
            // First, thumbnail
            val thumbnailUploaded = uploadThumbnail(video = video)

            // This saves the row after the thumbnail step and before the video upload starts.
            MyApplication.Companion.db.videoDao().update(video)

            // Second, video
            uploadVideo(video, coroutineScope, context, thumbnailUploaded)

            MyApplication.Companion.logAnalyticsEvent(AnalyticsEvent.VideoProcessSucceeded)
        } catch (e: Exception) {
            e.printStackTrace()
            MyApplication.Companion.logAnalyticsEvent(AnalyticsEvent.VideoProcessFailed)
        }
    }

}
