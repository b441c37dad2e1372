/*
 * Keeps the app's local video records and a Supabase backend in step. A new recording is saved
 * locally first. For a signed-in premium user with room in the plan, its thumbnail is uploaded
 * before the video, so the thumbnail result can go into the cloud row. The video then goes through
 * a resumable TUS upload, joined per storage path in inFlightUploads and limited by uploadSlots,
 * and recordCloudVideo flags the local row and inserts the cloud row. The sync methods pull cloud
 * rows, share rows and thumbnails into the local database, and other helpers download videos,
 * soft-delete them and store annotation documents.
 */
package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.net.toUri
import io.github.jan.supabase.exceptions.HttpRequestException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationDocumentV2
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.SharedVideo
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import com.velnevo.video_analysis_tool.utils.VideoUtils
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.NotFoundRestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.DownloadStatus
import io.github.jan.supabase.storage.downloadAuthenticatedToAsFlow
import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.util.concurrent.TimeUnit
import java.io.FileOutputStream
import okhttp3.Request
import okhttp3.OkHttpClient
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private const val THUMBNAIL_UPLOAD_ATTEMPTS = 3

private const val THUMBNAIL_RETRY_DELAY_MS = 500L

/**
 * Each instance owns its own uploadScope, inFlightUploads, uploadSlots and bulk state, so the
 * two-upload limit and the per-path joining hold only among calls on the same instance; the
 * database and Supabase client come from MyApplication and are shared by all instances.
 */
class StorageRepository {
    companion object {
        private const val ANNOTATIONS_BUCKET = "annotations"
        private const val SHARED_REFRESH_BATCH = 200

        /**
         * Codec for annotation documents in loadAnnotations and saveAnnotations. Unknown keys are
         * skipped on decode, so a document with extra fields still loads, and default values are
         * written on encode. With explicitNulls off, null properties are left out of the output
         * and missing nullable ones read back as null.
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

        private const val TAG = "StorageRepository"

        private const val CLOUD_VIDEO_TABLE = "videos"
    }

    /**
     * Scope for upload work that must outlive the caller: it runs the in-flight uploads and the
     * coroutines that deliver onComplete. SupervisorJob keeps one failed child from cancelling the
     * others, and the handler prints what escapes instead of passing it to the thread's default
     * handler.
     */
    private val uploadScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            println("Upload failed: ${throwable.message}")
        }
    )

    private val inFlightUploads = InFlightUploads<String, Pair<Boolean, Exception?>>(uploadScope)
    // Up to two uploads run at once.
    private val uploadSlots = Semaphore(2)

    /**
     * Backing state for bulkUploadState. uploadAllVideos replaces it at the start of a run and
     * publishBulkProgress updates it from upload callbacks, while observers only see the read-only
     * view.
     */
    private val _bulkUploadState = MutableStateFlow(BulkUploadState())
    val bulkUploadState: StateFlow<BulkUploadState> = _bulkUploadState.asStateFlow()

    /**
     * Saves a freshly recorded video as a local row, hands it to callback, then tries to upload
     * it. The stored path is "/video/" plus the last segment of videoPath, so
     * "/storage/cam/clip.mp4" is stored as "/video/clip.mp4". The upload is skipped, leaving the
     * row local with videoUploaded false, when nobody is signed in, the tier is not premium, or
     * the file does not fit the storage level.
     */
    suspend fun addVideoToDatabase(
        videoPath: String,
        context: Context,
        coroutineScope: CoroutineScope,
        callback: (Video) -> Unit
    ) {
        val fileName = videoPath.substringAfterLast("/")
        val filePath = "/video/$fileName"
        var thumbnailPath: String? = null
        var videoInfo: Pair<Float, String>? = null
        var size: Long = 0L
        // Thumbnail path, video info and size are read on Dispatchers.IO; the results go into the
        // local vars above so they can be used once withContext returns.
        withContext(Dispatchers.IO) {
            thumbnailPath = VideoUtils.getThumbnailPath(filePath, context)
            videoInfo = VideoUtils.getVideoInfo(filePath, context)
            size = VideoUtils.getSize(filePath, context)
        }
        // getVideoInfo's pair is (frame rate, resolution); a null pair makes the !! throw here
        // before any row is inserted. The frame rate is truncated, so 29.97 becomes 29, and
        // athleteId -1 is the value this class uses for a video without an athlete, as in
        // syncVideos.
        val video = Video(
            title = "",
            videoPath = filePath,
            thumbnailPath = thumbnailPath ?: "",
            created = Date(),
            resolution = videoInfo!!.second,
            frameRate = videoInfo!!.first.toInt(),
            tags = mutableListOf<String>(),
            athleteId = -1,
            cloudAthleteIds = mutableListOf(),
            cloudId = null,
            updatedAt = Date(),
            lastViewed = Date(),
            fileSize = size,
            deleted = false,
            videoUrl = "",
            thumbnailUrl = "",
            videoUploaded = false
        )
        val db = MyApplication.Companion.db.videoDao()
        // insert returns the new row id as a Long; it is stored on the object so later calls such
        // as update(video) and updateVideoUploaded address this row instead of id 0.
        val id = db.insert(video)
        video.id = id.toInt()

        MyApplication.Companion.logAnalyticsEvent(AnalyticsEvent.VideoProcessStarted)

        // The callback runs before any upload check, so the caller gets the saved video even when
        // the upload is skipped or later fails.
        callback(video)

        // Uploads need a signed-in user on a premium tier.
        val userID = MyApplication.userRepository.currentUser?.userID
        // An empty id is treated like no user; the warning is logged through SentryLogcatAdapter
        // and the row stays local.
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
        // The new file's size is checked against current usage and the user's storage level; when
        // it doesn't fit, nothing is uploaded and only a line is printed.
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

        // The thumbnail goes first because its outcome is passed into uploadVideo and reaches the
        // cloud row's thumbnail state through createCloudVideo. A failed thumbnail upload comes
        // back as false and does not stop the video upload.
        try {
            // First, thumbnail
            val thumbnailUploaded = uploadThumbnail(video = video)

            // update writes the whole row, so the thumbnailUploaded flag that uploadThumbnail set
            // on the object is saved even if its own targeted write failed.
            MyApplication.Companion.db.videoDao().update(video)

            // Second, video
            uploadVideo(video, coroutineScope, context, thumbnailUploaded)

            // Transfer failures come back from runUpload as a (false, error) pair delivered only
            // to onComplete, which is not passed here, so this event and the catch below reflect
            // only what happens while the upload is being started.
            MyApplication.Companion.logAnalyticsEvent(AnalyticsEvent.VideoProcessSucceeded)
        } catch (e: Exception) {
            e.printStackTrace()
            MyApplication.Companion.logAnalyticsEvent(AnalyticsEvent.VideoProcessFailed)
        }
    }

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
        var dateRecorded: Pair<Number, String?>? = null
        // Stays 0 when no metadata is found or it carries no size; that 0 is then the size checked
        // against the storage plan.
        var fileSize: Long = 0

        // extractVideoMetadata is given the app-relative "/video/<name>" path, the same form
        // getVideoInfo and getThumbnailPath take below.
        withContext(Dispatchers.IO) {
            //Video metadata
            val metadata = VideoUtils().extractVideoMetadata(
                context = context,
                videoUriString = "$newFilePath"
            )
            println(metadata)
            //get the metadata upon return
            if (metadata != null) {
                // epochSecondsToLocalDateAndTag turns the file's epoch-seconds timestamp into a
                // pair whose first element is used below as the recording time. Without a
                // timestamp dateRecorded stays null.
                dateRecorded = metadata.dateTakenEpochSeconds
                    ?.let { VideoUtils().epochSecondsToLocalDateAndTag(it) }
                fileSize = metadata.fileSize ?: 0
            }
        }

        // --- Step 2: Build Video object ---
        val current = Date()
        // The recording date from the file's metadata (epoch ms), or now when it carries none.
        val recorded = dateRecorded?.first?.toLong()?.let { Date(it) } ?: current
        // Unlike addVideoToDatabase, a null info is allowed here: resolution falls back to "" and
        // the frame rate to 30.
        val info = withContext(Dispatchers.IO) { VideoUtils.getVideoInfo(newFilePath, context) }
        // Tag names that are null or empty are dropped, so tags named "sprint", null and "" give
        // ["sprint"].
        val dated_tags = tags.map { it.name ?: "" }.filter { it.isNotEmpty() }.toMutableList()
        val athlete_id = athlete?.id

        // Holds the athlete's cloudUuid when it is non-empty, otherwise an empty list; a null
        // athlete also gives an empty list.
        val cloud_athtletes =
            if (!athlete?.cloudUuid.isNullOrEmpty()) {
                mutableListOf(athlete?.cloudUuid.toString())
            } else {
                mutableListOf()
            }

        val video = Video(
            title = "",
            videoPath = newFilePath,
            thumbnailPath = VideoUtils.getThumbnailPath(newFilePath, context) ?: "",
            created = recorded,
            resolution = info?.second ?: "",
            frameRate = info?.first?.toInt() ?: 30,
            tags = dated_tags,
            athleteId = athlete_id ?: -1,
            cloudAthleteIds = cloud_athtletes,
            cloudId = null,
            updatedAt = Date(),
            lastViewed = Date(),
            fileSize = fileSize,
            deleted = false,
            videoUrl = "",
            thumbnailUrl = "",
            shared = false
        )


        // The Athlete object is attached to the in-memory video before it is inserted and handed
        // to the callback.
        if (athlete!= null) {
            video.athleteObj= athlete
        }

        // Save initial DB record
        val videoDao = MyApplication.db.videoDao()
        val id = videoDao.insert(video)
        video.id = id.toInt()
        callback(video)


        // current_tier holds the signed-in user's id; when it is null or empty the row stays local
        // and nothing is uploaded.
        val current_tier = MyApplication.userRepository.currentUser?.userID
        if (current_tier.isNullOrEmpty()) {
            SentryLogcatAdapter.w(
                "StorageRepository",
                "Not uploading ${video.videoPath}: no signed-in user to upload it for"
            )
            return
        }

        // Non-premium users keep only the local row, and nothing is logged for them.
        if(MyApplication.userRepository.currentTier().isPremium){
            val videoUtils = VideoUtils()

            val storage_used = videoUtils.getStorageUsage()
            // fileSize comes from the metadata, so a video whose metadata had no size is checked
            // as 0 bytes.
            if (VideoUtils().doesFitInStorage(
                    fileSize,
                    storage_used,
                    MyApplication.userRepository.getStorageLevel()
                )
            ) {
                // --- Step 3: Upload thumbnail & video ---

                try {
                    // Same order as addVideoToDatabase: thumbnail, then a row update carrying the
                    // thumbnail flag, then the video upload with the thumbnail result. Errors are
                    // only printed here, with no analytics event.
                    val thumbUpload =uploadThumbnail(video)

                    MyApplication.db.videoDao().update(video)

                uploadVideo(
                    video = video,
                    coroutineScope = coroutineScope,
                    context = context,
                    thumbnailUploaded= thumbUpload)

                }catch (e:Exception){
                    e.printStackTrace()
                }

            } else {
                println("Not enough space in plan")
            }

        }

    }

    /**
     * Starts or joins the TUS upload of one local video and delivers its result to onComplete. The
     * storage key is the signed-in user's id plus the file name, so "/video/clip.mp4" for user u1
     * becomes "u1/clip.mp4", and a second call for the same key shares the first call's result.
     * currentUser!! throws when nobody is signed in. The result is awaited in a coroutine on
     * uploadScope, not in the caller.
     */
    suspend fun uploadVideo(
        video: Video,
        coroutineScope: CoroutineScope,
        context: Context,
        thumbnailUploaded: Boolean,
        onComplete: ((Boolean, Exception?) -> Unit)? = null
    ) {
        println("Uploading video: $video")

        // The local file lives under the app root at the stored relative path.
        val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
        val fileName = video.videoPath.substringAfterLast("/")
        val fileURL = "${MyApplication.userRepository.currentUser!!.userID}/$fileName"

        // The uploader's id is captured now so runUpload and the token provider can detect that a
        // different user is signed in when the transfer ends or a token is needed.
        val uploaderId = MyApplication.userRepository.currentUser!!.userID
        val (result, isNewUpload) = inFlightUploads.join(fileURL) {
            runUpload(video, videoFile, fileURL, uploaderId, context, thumbnailUploaded)
        }
        // Only the call that actually started the upload logs the start event; callers joining an
        // existing upload do not.
        if (isNewUpload){
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoUploadStarted)
        }
        // Because the await happens in uploadScope, onComplete can run after the caller's
        // coroutine has ended and on an IO thread, not the caller's thread.
        uploadScope.launch {
            try {
                result.await().let { onComplete?.invoke(it.first, it.second) }
            } catch (ex: CancellationException) {
                // A cancelled result ends this coroutine without calling onComplete.
                throw ex
            } catch (ex: Exception) {
                // Any other exception from await is reported to onComplete as a failure carrying
                // that exception.
                onComplete?.invoke(false, ex)
            }
        }
    }

    // The actual TUS upload, run behind the shared upload slot limit.
    private suspend fun runUpload(
        video: Video,
        videoFile: File,
        fileURL: String,
        uploaderId: String,
        context: Context,
        thumbnailUploaded: Boolean
    ): Pair<Boolean, Exception?> {
        return try {
            // Suspends while two other uploads hold slots. The acquire sits inside the outer try,
            // so a cancellation while waiting is rethrown below, and since the inner try starts
            // after it, no slot is released for an acquire that never succeeded.
            uploadSlots.acquire()
            val outcome = try {
                // The progress lambda prints a percentage, so 50 of 200 bytes prints 25.0%. The
                // outcome is Uploaded, AlreadyExists or Failed, handled below.
                tusUpload(context, uploaderId).upload(
                    file = videoFile,
                    bucket = "videos",
                    objectPath = fileURL,
                    contentType = "video/mp4"
                ) { bytesUploaded, totalBytes ->
                    println("Upload Progress: ${(bytesUploaded * 100f / totalBytes)}%")
                }
            } finally {
                // The slot is freed as soon as the transfer ends, before the sign-in check and the
                // database and cloud-row writes, so a waiting upload can start while this one
                // records its result.
                uploadSlots.release()
            }
            // A finished upload is rejected if the user who started it is no longer signed in.
            if (outcome !is TusVideoUpload.Result.Failed &&
                MyApplication.userRepository.currentUser?.userID != uploaderId
            ) {
                return Pair(false, IllegalStateException("Signed out while $fileURL was uploading"))
            }
            when (outcome) {
                is TusVideoUpload.Result.Uploaded -> {
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoUploadSucceeded)
                    // Marks the local row uploaded and inserts the cloud row; the pair is (true,
                    // null) even if the cloud-row insert returned no id.
                    recordCloudVideo(video, thumbnailUploaded)
                    Pair(true, null)
                }
                // The server already has this file: record it, but don't count it as a new upload.
                is TusVideoUpload.Result.AlreadyExists -> {
                    recordCloudVideo(video, thumbnailUploaded)
                    Pair(true, null)
                }
                is TusVideoUpload.Result.Failed -> {
                    SentryLogcatAdapter.e("StorageRepository", "Upload of $fileURL failed", outcome.error)
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoUploadFailed)
                    Pair(false, outcome.error)
                }
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown rather than reported as an ordinary upload failure.
            throw ex
        } catch (ex: Exception) {
            // Other exceptions, including ones thrown while recording a finished upload, are
            // logged, counted as failed uploads and returned as (false, ex) instead of being
            // thrown.
            SentryLogcatAdapter.e("StorageRepository", "Upload of $fileURL failed", ex)
            MyApplication.logAnalyticsEvent(AnalyticsEvent.VideoUploadFailed)
            Pair(false, ex)
        }
    }

    fun cancelUploads() {
        // Hands cancellation to inFlightUploads; for results that end up cancelled, the awaiting
        // coroutines in uploadVideo rethrow and call no onComplete.
        inFlightUploads.cancelAll()
    }

    // Publishes both counters in one atomic step, so concurrent callbacks cannot overwrite each other.
    private fun publishBulkProgress(completed: AtomicInteger, failed: AtomicInteger, totalCount: Int) {
        // totalCount must be above 0, and uploadAllVideos returns before calling this when there
        // is nothing to upload. progress counts completed uploads only, so with 4 videos, 1 done
        // and 1 failed it shows 25f. isUploading can go from true to false here but not back; a
        // new uploadAllVideos run resets it.
        _bulkUploadState.update {
            val done = completed.get()
            val f = failed.get()
            it.copy(
                completed = done,
                progress = (done.toFloat() / totalCount) * 100f,
                failed = f,
                isUploading = it.isUploading && done + f < totalCount
            )
        }
    }

    /**
     * Marks the video uploaded in memory and, when it has a database row (id not 0), in the
     * database, then inserts the cloud row. The uploaded flag is written before the insert, so a
     * failed insert leaves the video flagged uploaded without a cloudId. A returned id is stored
     * in memory and through updateCouldId.
     */
    private suspend fun recordCloudVideo(video: Video, thumbnailUploaded: Boolean) {
        video.videoUploaded = true
        if (video.id != 0) {
            MyApplication.db.videoDao().updateVideoUploaded(video.id, true)
        }
        val cloudId = createCloudVideo(video, thumbnailUploaded)
        if (cloudId != null) {
            video.cloudId = cloudId
            MyApplication.db.videoDao().updateCouldId(video.id, cloudId)
        }
    }

    /**
     * The flag is set on the object first, so it holds even when the database write below fails;
     * that failure is only logged.
     */
    private suspend fun recordThumbnailUploaded(video: Video, uploaded: Boolean) {
        video.thumbnailUploaded = uploaded
        // A Video with id 0 has no database row; only the in-memory flag is set.
        if (video.id == 0) return
        try {
            MyApplication.db.videoDao().updateThumbnailUploaded(video.id, uploaded)
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Could not record thumbnail state for ${video.videoPath}", e)
        }
    }

    // Re-attempts the upload of every thumbnail that never uploaded.
    private suspend fun retryMissingThumbnails() {
        // A signed-in user is needed because uploadThumbnail builds the storage key from the
        // current user's id.
        val userID = MyApplication.userRepository.currentUser?.userID
        if (userID.isNullOrEmpty()) return
        // A failed lookup logs a warning and ends the pass without uploading anything.
        val pending = try {
            MyApplication.db.videoDao().getThumbnailsNeedingUpload()
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Could not load thumbnails needing upload", e)
            return
        }
        if (pending.isEmpty()) return
        Log.i(TAG, "Retrying ${pending.size} thumbnail(s) that never uploaded")
        // Videos are tried one after another. Each uploadThumbnail call makes up to three attempts
        // and records its own outcome, and an exception for one video is logged before the loop
        // moves to the next.
        for (video in pending) {
            // Without a local thumbnail file there's nothing to upload.
            if (video.thumbnailPath.isEmpty() || !File(video.thumbnailPath).exists()) continue
            try {
                uploadThumbnail(video)
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "Thumbnail retry failed for ${video.videoPath}", e)
            }
        }
    }

    // Uploads only the per-video thumbnail to video-thumbnails/{user}/{file}.
    // Idempotent (upsert false: a 409 is treated as success, not a failure).
    //
    // Retries the upload up to three times.
    suspend fun uploadThumbnail(video: Video): Boolean {
        // The storage key is the current user's id plus the thumbnail's file name, so
        // "/files/thumbnail/clip.webp" for user u1 becomes "u1/clip.webp"; currentUser!! throws
        // when nobody is signed in.
        val thumbnailFile = video.thumbnailPath.substringAfterLast("/")
        val userID = MyApplication.userRepository.currentUser!!.userID
        val fileURL = "$userID/$thumbnailFile"
        MyApplication.logAnalyticsEvent(AnalyticsEvent.ThumbnailUploadStarted)
        for (attempt in 1..3) {
            // On success the flag is recorded locally, and a video that already has a cloud row
            // gets its thumbnail_uploaded column patched. Without a cloudId, the flag reaches the
            // cloud later through createCloudVideo's thumbnailUploaded argument.
            if (putThumbnail(video, fileURL)) {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.ThumbnailUploadSucceeded)
                recordThumbnailUploaded(video, true)
                video.cloudId?.let { markThumbnailUploaded(it) }
                return true
            }
            // There are three attempts in all. The wait grows by 500 ms: 500 ms after the first
            // failure, 1000 ms after the second and none after the third, so a failing thumbnail
            // costs about 1.5 s of waiting.
            if (attempt < 3) delay(attempt * 500L)
        }
        MyApplication.logAnalyticsEvent(AnalyticsEvent.ThumbnailUploadFailed)
        recordThumbnailUploaded(video, false)
        return false
    }

    // Returns true when the upload succeeded or the object already exists.
    private suspend fun putThumbnail(video: Video, fileURL: String): Boolean {
        // The whole thumbnail file is read into memory. With upsert false an existing object is
        // not overwritten; the resulting error is recognised by "409" or "already exists" in its
        // message and counted as success without a warning. A missing local file makes readBytes
        // throw, which is logged and gives false.
        return try {
            MyApplication.supabase.storage.from("video-thumbnails")
                .upload(fileURL, File(video.thumbnailPath).readBytes()) { upsert = false }
            true
        } catch (e: Exception) {
            val alreadyExists = e.message?.contains("409") == true ||
                e.message?.contains("already exists") == true
            if (!alreadyExists) {
                SentryLogcatAdapter.w(TAG, "Thumbnail upload failed for ${video.videoPath}", e)
            }
            alreadyExists
        }
    }

    /**
     * Builds a fresh TusVideoUpload for each runUpload. The token lambda's three-argument call
     * resolves to the top-level tusUpload rather than this two-parameter member; that function
     * checks that uploaderId is still signed in and may refresh the session. The URL store keeps
     * its state in the app-private "tus_uploads" preferences.
     */
    private fun tusUpload(context: Context, uploaderId: String): TusVideoUpload {
        val supabase = MyApplication.supabase
        return TusVideoUpload(
            resumableEndpoint(supabase),
            supabase.supabaseKey,
            { forceRefresh -> tusUpload(uploaderId, supabase, forceRefresh) },
            SharedPreferencesTusUrlStore(
                context.applicationContext.getSharedPreferences(
                    "tus_uploads",
                    Context.MODE_PRIVATE,
                ),
            ),
        )
    }

    /**
     * Patches only thumbnail_uploaded on the cloud row with this id. A failure is logged and does
     * not change uploadThumbnail's result.
     */
    private suspend fun markThumbnailUploaded(cloudId: Int) {
        try {
            MyApplication.supabase.from("videos").update(
                buildJsonObject { put("thumbnail_uploaded", true) }
            ) {
                filter { eq("id", cloudId) }
            }
        } catch (e: Exception) {
            // The thumbnail is already in storage; only the row's flag failed.
            SentryLogcatAdapter.w(
                "StorageRepository",
                "Thumbnail uploaded but thumbnail_uploaded patch failed for cloudId=$cloudId; " +
                        "row understates storage until the backfill runs",
                e
            )
        }
    }

    /**
     * Inserts the cloud metadata row for [video] and returns its cloud id, or null on failure.
     * On a duplicate-key error the video path is moved under the current user's folder and the
     * insert is retried.
     */
    suspend fun createCloudVideo(video: Video, thumbnailUploaded: Boolean): Int? {
        try {
            // currentUser!! throws inside the try, so a signed-out user ends in the catch and,
            // since that message doesn't match the duplicate text, gets null.
            val currentUser = MyApplication.userRepository.currentUser!!
            val newCloudVideo = CloudVideo.fromVideo(
                video,
                userID = currentUser.userID,
                metadataUploaded = true,
                thumbnailUploaded = thumbnailUploaded
            )

            // select() asks for the inserted row back, so request.data is a JSON array holding it;
            // an empty array makes first() throw and the method return null.
            val request =
                MyApplication.supabase.from("videos").insert(listOf(
                    serializeNewVideo(newCloudVideo)
                )) {
                    select()
                }

            println("request " + request.data)
            val result = convertStringToCloudVideos(request.data)
            val cloudVideo = result.first()

            cloudVideo.uuid?.let { cloudUuid ->
                MyApplication.db.videoDao().updateCloudUuid(video.id, cloudUuid)
            }

            return cloudVideo.id
        } catch (e: Exception) {
            e.printStackTrace()
            // Duplicates are recognised only by this error text in the exception's string form;
            // any other error returns null after the stack trace is printed.
            if (e.toString().contains("duplicate key value violates unique constraint")) {
                // Duplicate video or path: move the path under the current user's folder and retry.
                val currentUser = MyApplication.userRepository.currentUser!!
                val videoPath = "${currentUser.userID}/${video.videoPath.substringAfterLast("/")}"
                // The retry stops after one move: once the path already sits under the user's
                // folder, a second duplicate error returns null. Example: "/video/a.mp4" becomes
                // "<userID>/a.mp4", the video's storage key.
                if (videoPath != video.videoPath) {
                    video.videoPath = videoPath
                    return createCloudVideo(video, thumbnailUploaded)
                }
            }
            return null
        }
    }

    /**
     * Mirror an edited local video's metadata onto its existing cloud row, looked up by the video's
     * `cloudId`. Returns whether the row was found and updated. An [HttpRequestException] is logged as a
     * no-internet analytics event rather than a generic failure.
     */
    suspend fun updateCloudVideo(
      video: Video
    ): Boolean {
        return try {
            // Timestamp format for updatedAt: milliseconds plus an offset such as +02:00, or Z at
            // UTC, formatted in the US locale so the digits are ASCII.
            val f =
                SimpleDateFormat(
                  "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                  Locale.US,
                )
            // cloudId!! throws for a video without a cloud row; that lands in the generic catch
            // below and returns false.
            val existing = getCloudVideoById(video.cloudId!!)
            // getCloudVideoById returns null both for a missing row and for a failed fetch, so a
            // fetch without network also ends here with false and no NoInternetConnection event.
            if (existing == null) {
                Log.w(
                  TAG,
                  "No cloud row ${video.cloudId} to update for ${video.videoPath}",
                )
                return false
            }

            // Refresh the cloud row's fields from the device's current state.
            existing.tags = video.tags
            existing.athleteId = video.athleteId
            existing.title = video.title
            existing.updatedAt = f.format(Date())
            existing.cloudAthleteIds = video.cloudAthleteIds
            existing.deleted = video.deleted
            existing.videoUrl = video.videoUrl
            existing.thumbnailUrl = video.thumbnailUrl
            existing.fileSize = video.fileSize
            // The whole fetched row is written back, filtered by id; fields not copied above, such
            // as the path, owner, uuid and upload flag, keep the values just read from the cloud.
            MyApplication.supabase
                .from("videos")
                .update(serializeVideo(existing)) {
                    filter { eq("id", video.cloudId!!) }
                }
            println("updated cloud video")
            true
        } catch (e: HttpRequestException) {
            MyApplication.logAnalyticsEvent(AnalyticsEvent.NoInternetConnection)
            false
        } catch (e: Exception) {
            MyApplication.logAnalyticsEvent(AnalyticsEvent.UpdateVideoException)
            Log.w(
                TAG,
                "Failed to update cloud video ${video.cloudId}",
                e,
            )
            false
        }
    }

    /**
     * Deletes a cloud video (if it has one), the local file, and the local
     * [Video] database row. Returns true if the deletion succeeded.
     */
    suspend fun deleteVideo(
        video: Video,
        context: Context,
    ): Boolean {
        // Soft-delete the cloud copy (flips `deleted` instead of removing the bytes). If that fails,
        // return false without touching the local file or db row.
        video.cloudId?.let {
            // updateCloudVideo copies video.deleted into the cloud row, so the flag is set on the
            // object before the call.
            video.deleted = true
            val updated = updateCloudVideo(video)
            if (updated) {
              MyApplication.logAnalyticsEvent(AnalyticsEvent.CloudVideoDeleted)
            } else {
            // The flag is reset so the in-memory video does not claim a deletion the cloud never
            // recorded.
            video.deleted = false
            Log.w(
              TAG,
              "Keeping ${video.videoPath}: its cloud row could not be marked deleted",
            )
                return false
            }
        }

        // A video without a cloudId skips straight here. The file's delete result is not checked,
        // so the row is removed even if the file remains.
        val file = File(MyApplication.getRootDir(context), video.videoPath)
        if (file.exists()) file.delete()

        MyApplication.db.videoDao().delete(video)
        return true
    }

  /** Deletes each video and returns how many could not be deleted. */
  suspend fun deleteVideos(
    videos: List<Video>,
    context: Context,
  ): Int {
    // Videos are deleted one at a time in list order; with 5 videos of which 2 cannot be marked
    // deleted in the cloud, the result is 2 and those 2 keep their file and row.
    return videos.count { video -> !deleteVideo(video, context) }
  }

  /** Builds the update payload for an existing cloud video row. */
  private fun serializeVideo(cloudVideo: CloudVideo): JsonObject = toJsonObject(cloudVideo.toMap())

  /** Builds the insert payload for a new cloud video row. */
  private fun serializeNewVideo(cloudVideo: CloudVideo): JsonObject = toJsonObject(cloudVideo.toInsertMap())

    /** Converts a field map to [JsonObject] for the supabase request body. */
    private fun toJsonObject(map: Map<String, Any?>): JsonObject = kotlinx.serialization.json.Json.parseToJsonElement(Gson().toJson(map)).jsonObject

    /** Builds the request payload for a shared-video row. */
    private fun serializeSharedVideo(cloudSharedVideo: CloudSharedVideo): JsonObject = kotlinx.serialization.json.Json.parseToJsonElement(Gson().toJson(cloudSharedVideo.toMap())).jsonObject

    /**
     * Uploads videos to Supabase.
     * Only videos that fit in the remaining storage of the user's storage level are uploaded.
     */
    suspend fun uploadAllVideos(coroutineScope: CoroutineScope, context: Context) {

        println("uploadAllVideos starts")
        // Retry any missing thumbnails first
        retryMissingThumbnails()

        val db = MyApplication.db
        // The candidates come from the local database; thumbnails still needing upload were
        // retried just before this.
        val videos = db.videoDao().getAllNotUploaded()
        // Keep only the videos that fit in the remaining storage
        val videosToUpload = videos.filter { video ->
            VideoUtils().doesFitInStorage(video.fileSize, VideoUtils().getStorageUsage(), MyApplication.userRepository.getStorageLevel())
        }

        val totalCount = videosToUpload.size
        // With nothing to upload the method returns before touching bulk state, so the previous
        // state stays and publishBulkProgress is never called with a zero total.
        if (totalCount == 0) {
            println("No videos to upload")
            return
        }

        // Initialize bulk upload state
        _bulkUploadState.value = BulkUploadState(total = totalCount, completed = 0, progress = 0f, isUploading = true, failed = 0)

        // The counters are atomic because upload callbacks run on uploadScope's IO threads and may
        // finish concurrently.
        val completed = AtomicInteger(0)
        val failed = AtomicInteger(0)

        // Videos are handled in order: each thumbnail upload is awaited here, while video results
        // arrive later through the callback, and uploadSlots lets at most two transfers run at
        // once.
        videosToUpload.forEach { video ->
            try {
                val thumbnailUploaded = uploadThumbnail(video)
                uploadVideo(video, coroutineScope, context, thumbnailUploaded) { success, e ->
                    if (success) {
                        completed.incrementAndGet()
                        // Progress is a percentage from 0 to 100. For example, 1 of 4 completed
                        // gives 25f.
                        // Uploading ends only once every selected video has either succeeded or
                        // failed. For example, with 3 videos, 2 completed plus 1 failed reaches 3.
                        publishBulkProgress(completed, failed, totalCount)
                    }
                    // A failure arrives as (false, error) and a success carries no error, so each
                    // callback bumps exactly one counter.
                    if (e != null) {
                        failed.incrementAndGet()
                        publishBulkProgress(completed, failed, totalCount)
                    }
                }
            } catch (e: Exception) {
                // An exception while uploading the thumbnail or starting the video upload, such as
                // no signed-in user, counts that video as failed.
                e.printStackTrace()
                failed.incrementAndGet()
                publishBulkProgress(completed, failed, totalCount)
            }
        }
    }

    /**
     * Syncs thumbnails first, then videos.
     */
    suspend fun syncVideosAndThumbnails(context: Context, onFirstVideoAdded: () -> Unit = {}) {
        // coroutineScope makes this call wait until the work SyncVideosAndThumbnails launches in
        // this scope has finished, and an exception from that work is rethrown here.
        coroutineScope {
            SyncVideosAndThumbnails(onFirstVideoAdded, this@StorageRepository, context)(this)
        }
    }

    // The bytes are kept as served, under rootDir/thumbnail like the other thumbnails; "" when it fails.
    suspend fun downloadThumbFromUrl(context: Context, url: String, fileName: String): String =
        downloadThumbFromUrl(url, fileName, context, Ref.ObjectRef<String>().apply { element = "" }) ?: ""

    // -------- THUMBNAIL SYNC --------
    // Loads the given videos, skips deleted ones and downloads any thumbnail file that is missing locally.
    internal suspend fun syncThumbnailsForVideos(context: Context, videoIds: List<Int>) {
        val db = MyApplication.db
        val videoDao = db.videoDao()

        // Deleted videos are left out and the highest ids come first.
        val videos = videoDao.getByIds(videoIds)
            .filterNot { it.deleted }
            .sortedByDescending { it.id }

        Log.d("SyncManager", "Syncing thumbnails for ${videos.size} videos")

        for (video in videos) {
            try {
                // Paths starting with "/app_flutter" are relative to the parent of filesDir; with
                // filesDir "/data/user/0/pkg/files", "/app_flutter/thumbnail/a.webp" resolves to
                // "/data/user/0/pkg/app_flutter/thumbnail/a.webp".
                val fullPath =
                    if (video.thumbnailPath.startsWith("/app_flutter")) {
                        context.filesDir.parent + video.thumbnailPath
                    } else {
                        video.thumbnailPath
                    }

                val thumbnailFile = File(fullPath)

                // Ya existe → skip
                if (thumbnailFile.exists()) {
                    continue
                }

                val thumbUtils = ThumbnailUtils()

                // The base name comes from the video path, or from the thumbnail URL when there is
                // no path; the thumbnail is looked up as that name plus .webp.
                val baseName =
                    thumbUtils.getFileNameWithoutExtension(
                        if (video.videoPath.isNotEmpty()) {
                            video.videoPath
                        } else {
                            video.thumbnailUrl
                        }
                    ) ?: ""

                if (baseName.isEmpty()) {
                    android.util.Log.e(
                        "SyncManager",
                        "Cannot determine thumbnail name for video ID: ${video.id}"
                    )
                    continue
                }

                val thumbName = "$baseName.webp"

                // 1) Supabase Storage
                var downloadedPath =
                    downloadThumbnail(thumbName, context, video.ownerUserId)

                // 2) Fallback a URL
                if (downloadedPath.isEmpty() && video.thumbnailUrl.isNotEmpty()) {
                    downloadedPath =
                        downloadThumbFromUrl(context, video.thumbnailUrl, thumbName)
                }

                if (downloadedPath.isNotEmpty()) {
                    // The stored path becomes the absolute path of the downloaded file, replacing
                    // the unresolved one.
                    MyApplication.db.videoDao().updateThumbnailPath(video.id, downloadedPath)
                    Log.d("SyncManager", "Downloaded thumbnail for video ID: ${video.id}")
                } else {
                    android.util.Log.e(
                        "SyncManager",
                        "Failed to download thumbnail for video ID: ${video.id}"
                    )
                }

            } catch (e: Exception) {
                android.util.Log.e(
                    "SyncManager",
                    "Error syncing thumbnail: ${e.message}",
                    e
                )
            }
        }
    }

    // ------------------------------------------------------------------
    // Thumbnail management
    // ------------------------------------------------------------------

    suspend fun syncRemainingThumbnails(
        context: Context,
        alreadyProcessedIds: List<Int>
    ) {
        // Unlike syncThumbnailsForVideos, deleted videos are included here; only ids already
        // handled by that pass are skipped.
        val all = MyApplication.db.videoDao().getAll()
        val toSync = all
            .filter { v -> !alreadyProcessedIds.contains(v.id) }
            .sortedByDescending { it.id }

        Log.d("SyncManager", "Syncing remaining ${toSync.size} thumbnails")

        // Same lookup as syncThumbnailsForVideos, but a video without a usable name or with a
        // failed download is skipped without logging.
        toSync.forEach { video ->
            try {
                val thumbnailPathWithPrefix = if (video.thumbnailPath.startsWith("/app_flutter")) {
                    "${context.filesDir.parent}${video.thumbnailPath}"
                } else video.thumbnailPath

                // Skip if file already exists locally
                if (File(thumbnailPathWithPrefix).exists()) return@forEach

                val fileBase = when {
                    video.videoPath.isNotEmpty() ->
                        ThumbnailUtils().getFileNameWithoutExtension(video.videoPath)
                    video.thumbnailUrl.isNotEmpty() ->
                        ThumbnailUtils().getFileNameWithoutExtension(video.thumbnailUrl)
                    else -> null
                }

                if (fileBase.isNullOrEmpty()) return@forEach

                val thumbName = "$fileBase.webp"

                var local = downloadThumbnail(thumbName, context, video.ownerUserId)

                // Only fallback if public URL exists and storage download failed
                if (local.isEmpty() && video.thumbnailUrl.isNotEmpty()) {
                    local = downloadThumbFromUrl(context, video.thumbnailUrl, thumbName)
                }

                if (local.isNotEmpty()) {
                    MyApplication.db.videoDao().updateThumbnailPath(video.id, local)
                }
            } catch (e: Exception) {
                // A failure for one video skips it and continues with the next
            }
        }
    }

    /**
     * Re-checks against the cloud whether each shared video not yet known to be uploaded
     * has finished uploading.
     *
     * Every row confirmed as uploaded in the cloud is flagged as uploaded locally. Rows missing
     * from the cloud or not yet uploaded there are left untouched, and a failed lookup of a chunk
     * only logs a warning.
     */
    suspend fun refreshUploadedForSharedVideos() {
        val sharedVideos = try {
            MyApplication.db.videoDao().getSharedNotKnownUploaded()
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Could not load shared videos to refresh", e)
            return
        }

        if (sharedVideos.isEmpty()) return
        // Maps cloud id to local id so results can be written back. cloudId!! throws for a row
        // without a cloud id, and that exception is not caught here; when two rows share a cloud
        // id, only the last one is kept.
        val localIdByCloudId = sharedVideos.associate { it.cloudId!! to it.id }

        // Query the cloud rows in chunks of 200 ids.
        var confirmed = 0
        // With 450 ids this makes three queries, of 200, 200 and 50 ids; a failed chunk is skipped
        // and the next one still runs.
        for (chunk in localIdByCloudId.keys.chunked(200)) {
            val cloudVideos =
                try {
                    convertStringToCloudVideos(
                        MyApplication.supabase
                            .from(CLOUD_VIDEO_TABLE)
                            .select { filter { isIn("id", chunk) } }
                            .data,
                    )
                } catch (e: Exception) {
                    SentryLogcatAdapter.w(TAG, "Could not refresh upload state of ${chunk.size} shared video(s)", e)
                    continue
                }

            for (cloudVideo in cloudVideos) {
                // Rows without an id, or with an id that was not asked for, are skipped.
                val localId = localIdByCloudId[cloudVideo.id ?: continue] ?: continue
                // Only confirmed uploads are written; rows not yet uploaded keep their local flag.
                if (cloudVideo.videoUploaded) {
                    MyApplication.db.videoDao().updateVideoUploaded(localId, true)
                    confirmed++
                }
            }
        }

        Log.d(TAG, "Upload state of shared videos: $confirmed of ${sharedVideos.size} now confirmed")
    }

    /**
     * Returns the cloud video database entry with the ID [videoId].
     * If that video is not in the Supabase database, this will return null.
     */
    suspend fun getCloudVideoById(videoId: Int): CloudVideo? {
        // A failed request returns null, the same as a missing row, so callers cannot tell the two
        // apart.
        val data =
            try {
                MyApplication.supabase
                    .from(CLOUD_VIDEO_TABLE)
                    .select {
                        filter { eq("id", videoId) }
                    }.data
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        // firstOrNull gives null for an empty result, and a parse failure also returns null.
        return try {
            convertStringToCloudVideos(data).firstOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Downloads every non-deleted video owned by [userId] from Supabase, page by page,
     * ordered by id.
     *
     * @param userId The id of the user whose videos are fetched.
     * @return The fully-assembled list of [CloudVideo] objects owned by [userId].
     */
    suspend fun getAllCloudVideos(userId: String): List<CloudVideo> {
        // The lambda fetches one page: this user's rows with deleted false and id above lastId (no
        // lower bound when lastId is null), ascending by id, at most limit rows. idOf reads each
        // row's id, and id!! throws for a row without one.
        return SupabasePaging.fetchAll(
            idOf = { it.id!!.toLong() },
        ) { lastId, limit ->
            MyApplication.supabase
                .from(CLOUD_VIDEO_TABLE)
                .select {
                    filter {
                        eq("user_id", userId)
                        eq("deleted", false)
                        if (lastId != null) gt("id", lastId)
                    }
                    order("id", Order.ASCENDING)
                    limit(limit.toLong())
                }.data
                .let { convertStringToCloudVideos(it) }
        }
    }

        /**
         * Same paging as getAllCloudVideos, but returns this user's rows with deleted set to true.
         */
        suspend fun getDeletedCloudVideos(userId: String): List<CloudVideo> {
            return SupabasePaging.fetchAll(
                idOf = { it.id!!.toLong() }
            ) { lastId, limit ->
                val result = MyApplication.supabase.from("videos").select {
                    filter {
                        eq("user_id", userId)
                        eq("deleted", true)
                        if (lastId != null) gt("id", lastId)
                    }
                    // Ordered by id ascending so the next page continues after the last id
                    order("id", Order.ASCENDING)
                    limit(limit.toLong())
                }
                convertStringToCloudVideos(result.data)
            }
        }

        /**
         * Undeletes a cloud row: clears deleted, stamps updatedAt in the same format as
         * updateCloudVideo and writes the whole row back by id. Returns false when the row is not
         * found or anything throws, and the local database is not changed.
         */
        suspend fun recoverCloudVideo(cloudVideoId: Int): Boolean {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                val cloudVideo = getCloudVideoById(cloudVideoId)
                var updateStatus = false
                if (cloudVideo != null) {
                    cloudVideo.deleted = false
                    cloudVideo.updatedAt = sdf.format(Date())
                    MyApplication.supabase
                        .from("videos")
                        .update(serializeVideo(cloudVideo)) {
                            filter {
                                eq("id", cloudVideoId)
                            }
                        }
                    updateStatus = true
                }
                return updateStatus
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        // convert a JSON string to a list of CloudVideo
        fun convertStringToCloudVideos(data: String): List<CloudVideo> {
            val videos : MutableList<CloudVideo> = mutableListOf()
            // We need to convert the data string to a list of CloudVideo
            val gson = Gson()
            val listType = object : TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
            val list: MutableList<MutableMap<String, Any?>> = gson.fromJson(data, listType)
            for (item in list) {
                val video = CloudVideo.fromMap(item)
                videos.add(video)
            }
            return videos
        }

        // Storage path of a video's annotation file: "<userId>/<videoUuid>.v2.json", lowercased
        internal fun annotationPath(userId: String, videoUuid: String): String {
            // Both parts are lowercased, so "ABC" and "Def-1" give "abc/def-1.v2.json" however the
            // ids were cased.
            return "${userId.lowercase()}/${videoUuid.lowercase()}.v2.json"
        }

        /**
     * Resolve the cloud UUID for a local [video], storing it in the local database when it was
     * missing. Returns null when the video has no cloud id or no UUID could be found.
     */
    suspend fun resolveVideoUuid(video: Video): String? {
        // A non-blank stored UUID is returned without a network call.
        video.cloudUuid?.takeIf { it.isNotBlank() }?.let { return it }
        val cloudId = video.cloudId ?: return null
        return try {
            // getCloudVideoById swallows its own errors, so a null here covers both a missing row
            // and a failed fetch.
            val cloudVideo = getCloudVideoById(cloudId) ?: return null
            val uuid = cloudVideo.uuid?.takeIf { it.isNotBlank() } ?: return null
            // The UUID is written to the database before the object, so an exception from the
            // write leaves the object unchanged and returns null.
            MyApplication.db.videoDao().updateCloudUuid(video.id, uuid)
            video.cloudUuid = uuid
            uuid
        } catch (e: Exception) {
            Log.e("StorageRepository", "Could not resolve uuid for video $cloudId: ${e.message}")
            null
        }
    }

    /**
     * Reads the annotation document on Dispatchers.IO, decodes it as UTF-8 and returns its shapes.
     * A missing object and a malformed document both give an empty list, while any other error
     * gives null, so callers can tell "could not read" apart from "none".
     */
    suspend fun loadAnnotations(userId: String, videoUuid: String): List<AnnotationShapeV2>? =
        withContext(Dispatchers.IO) {
            try {
                val bytes = MyApplication.supabase.storage.from("annotations")
                    .downloadAuthenticated(annotationPath(userId, videoUuid))
                annotationJson.decodeFromString<AnnotationDocumentV2>(String(bytes, Charsets.UTF_8)).shapes
            } catch (e: NotFoundRestException) {
                Log.d("StorageRepository", "No annotations object for $videoUuid")
                emptyList()
            } catch (e: SerializationException) {
                SentryLogcatAdapter.w("StorageRepository", "Malformed annotations for $videoUuid: ${e.message}")
                emptyList()
            } catch (e: Exception) {
                SentryLogcatAdapter.e("StorageRepository", "Could not read annotations for $videoUuid: ${e.message}")
                null
            }
        }

    /**
     * Encodes the shapes as an AnnotationDocumentV2 in UTF-8 and uploads it with upsert true, so
     * an existing document is replaced. Any error is logged and gives false.
     */
    suspend fun saveAnnotations(
        userId: String,
        videoUuid: String,
        shapes: List<AnnotationShapeV2>,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val payload = annotationJson.encodeToString(AnnotationDocumentV2(shapes = shapes)).encodeToByteArray()
            MyApplication.supabase.storage.from("annotations").upload(
                path = annotationPath(userId, videoUuid),
                data = payload,
            ) { upsert = true }
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e("StorageRepository", "Unable to save annotations for $videoUuid: ${e.message}")
            false
        }
    }

    /**
     * Any exception, including one for a missing object, is logged at debug level, and the result
     * is still true.
     */
    suspend fun deleteAnnotations(userId: String, videoUuid: String): Boolean = withContext(Dispatchers.IO) {
        try {
            MyApplication.supabase.storage.from("annotations")
                .delete(annotationPath(userId, videoUuid))
        } catch (e: Exception) {
            Log.d("StorageRepository", "Delete annotations for $videoUuid: ${e.message}")
        }
        true
    }

    /**
     * Videos are ordered by lastViewed, most recent first, so recently watched videos get their
     * thumbnails first. For each video whose resolved thumbnail file is missing, storage is tried
     * before the thumbnail URL, and the found file's path is saved.
     */
    suspend fun syncThumbnails(context: Context) {
        val db = MyApplication.db;
        val videoDao = db.videoDao()
        val videos = videoDao.getAll().sortedByDescending { it.lastViewed }

        println("Syncing thumbnails")

        for (video in videos) {
            try {
                // Paths starting with "/app_flutter" are resolved against the app data directory
                val resolvedThumbPath = if (video.thumbnailPath.startsWith("/app_flutter")){
                    context.filesDir.parent
                        ?.toString()
                        .plus(video.thumbnailPath)
                } else {
                    video.thumbnailPath
                }
                val thumbnailFile = File(resolvedThumbPath)
                if (!thumbnailFile.exists()) {
                    val baseFileName =
                        if (video.videoPath.isNotEmpty())
                            ThumbnailUtils().getFileNameWithoutExtension(video.videoPath)
                        else if (video.thumbnailUrl.isNotEmpty())
                            ThumbnailUtils().getFileNameWithoutExtension(video.thumbnailUrl)
                        else // This thumbnail is useless, we don't have a path or a URL
                            null

                    // With neither a video path nor a thumbnail URL there is no name to look up,
                    // so the video is skipped.
                    if (baseFileName.isNullOrEmpty()) {
                        continue;
                    }

                    val thumbnailFileName = "$baseFileName.webp"

                    var newThumbPath = downloadThumbnail(
                        thumbnailFileName,
                        context,
                        video.ownerUserId,
                    )
                    if (newThumbPath.isEmpty()) {
                        if (video.thumbnailUrl.isNotEmpty()) {
                            newThumbPath = downloadThumbFromUrl(
                                context,
                                video.thumbnailUrl,
                                thumbnailFileName
                            )
                        }
                    }

                    if (newThumbPath.isNotEmpty()) {
                        MyApplication.db.videoDao().updateThumbnailPath(video.id, newThumbPath)
                    }
                }
            } catch (e: Exception) {
                // Skip this video and continue with the next one
            }
        }
    }

    /**
     * Downloads a thumbnail for every local video whether or not a local file exists, replacing
     * existing files; the returned paths are not saved to the database.
     */
    suspend fun downloadAllThumbs(context: Context) {
        val videos = MyApplication.db.videoDao().getAll()
        videos.forEach { video ->
            val thumbName = ThumbnailUtils().getFileNameWithoutExtension(video.videoPath) + ".webp"
            downloadThumbnail(thumbName, context, video.ownerUserId)
        }
    }

    /**
     * Downloads "<owner>/<thumbName>" from video-thumbnails, using the current user's id when
     * ownerUserId is null, in which case currentUser!! throws if nobody is signed in. The bytes
     * replace any file of that name under rootDir/thumbnail and the absolute path is returned; a
     * failed download or write returns "".
     */
    suspend fun downloadThumbnail(thumbName: String, context: Context, ownerUserId: String? = null): String {
        val bucket = MyApplication.supabase.storage.from("video-thumbnails")
        val userId = ownerUserId ?: MyApplication.userRepository.currentUser!!.userID
        val thumbPath = "$userId/$thumbName"

        val bytes = try {
            bucket.downloadAuthenticated(thumbPath)
        } catch (e: Exception) {
            return ""
        }

        var filePath = ""

        try {
            val thumbDir = File(MyApplication.getRootDir(context), "thumbnail")
            if (!thumbDir.exists()) thumbDir.mkdirs()

            val file = File(thumbDir, thumbName)
            if (file.exists()) {
                //if file exists, delete it and download the new one
                file.delete()
            }
            file.writeBytes(bytes)
            filePath = file.absolutePath
        } catch (e: Exception) {
            return ""
        }

        try {
            MyApplication.logAnalyticsEvent(AnalyticsEvent.CloudVideoThumbnailDownloaded)
        } catch (e: Exception) {
            // Suppress analytics errors to avoid breaking main workflow
        }

        return filePath
    }

    suspend fun downloadVideo(video: Video, context: Context, callback: (Float)-> Unit) {
        var userId: String = MyApplication.userRepository.currentUser!!.userID

        if((video.videoPath.isEmpty() || video.shared) && video.cloudId != null){
            //video is not loaded inside the device, so we need to fetch the path from Supabase
            val cloudVideo = getCloudVideoById(video.cloudId!!)
            if(cloudVideo != null) {
                if(video.videoPath.isEmpty()) {
                    video.videoPath = cloudVideo.videoPath
                }
                if(video.shared) {
                    userId = cloudVideo.userId
                }
            }
        }

        // A path without a file name falls back to the video URL; with no URL either,
        // IllegalStateException is thrown.
        val fileName = video.videoPath.substringAfterLast("/")
        // No file name in the path
        if (fileName.isEmpty()) {
            if(video.videoUrl.length > 0) {
                // Fallback: download from remote URL
                downloadVideoFromUrl(video, context, callback)
                return
            }
            throw IllegalStateException("Cannot download video: no path or URL available for video ID ${video.id}")
        }

        val bucket = MyApplication.supabase.storage.from("videos")

        try {
            val videoDir = File(MyApplication.getRootDir(context), "video")
            if (!videoDir.exists()) videoDir.mkdirs()
            val localFile = File(videoDir, fileName)

            // Download status updates go to DownloadStatusCollector together with the callback,
            // the target file and the resolved user id.
            bucket.downloadAuthenticatedToAsFlow("$userId/$fileName", localFile)
                .collect(DownloadStatusCollector(callback, localFile, video, fileName, this, context, Ref.ObjectRef<String>().apply { element = userId }))
        } catch (e: Exception) {
            // If the Supabase download fails, try downloading from the URL
            e.printStackTrace()
            // Any failure here, including one from the collector, retries from videoUrl; that path
            // catches its own errors and only prints them.
            downloadVideoFromUrl(video, context, callback)
        }
    }

    // Reports 0-100 and stores the root-relative path, like the storage download.
    suspend fun downloadVideoFromUrl(video: Video, context: Context, callback: (Float)-> Unit) =
        withContext(Dispatchers.IO) { downloadVideoFromUrlBody(video, context, callback) }

    /**
     * Takes the text after the last slash, up to the first "?" after it or to the end:
     * "a/b/clip.mp4?t=1" gives "clip.mp4", and so does "a/clip.mp4". Without any slash, the
     * placeholder text is returned.
     */
    fun getVideoNameFromUrl(url: String): String {
        val lastSlashIndex = url.lastIndexOf('/')
        // A URL without a query ends the name at its end.
        val questionMarkIndex = url.indexOf('?', lastSlashIndex).let { if (it == -1) url.length else it }
        var videoName = "Video name not found"
        if (lastSlashIndex != -1 && questionMarkIndex != -1) {
            videoName = url.substring(lastSlashIndex + 1, questionMarkIndex)
        }
        return videoName
    }

    /**
     * Sums fileSize over non-deleted videos and shows GB from 1024³ bytes up, else MB, with two
     * decimals: 1,610,612,736 bytes give "1.50 GB" and 524,288,000 give "500.00 MB". String.format
     * uses the default locale, so the decimal separator may be a comma.
     */
    suspend fun getTotalVideoSizeInReadableFormat(): String {
        var size: Long = 0
        MyApplication.db.videoDao().getAllNotDeleted().forEach {
            size += it.fileSize
        }
        val mega = size / (1024.0 * 1024.0)
        val giga = size / (1024.0 * 1024.0 * 1024.0)
        if (giga >= 1) {
            return String.format("%.2f GB", giga)
        }
        return String.format("%.2f MB", mega.toDouble())
    }

    fun getThumbnailFileName(video: Video): String {
        return "thumbnail_${video.id}.png"
    }

    /**
     * Uploads to the "thumbnails" bucket under getThumbnailFileName and replaces any existing
     * object; there are no retries and errors propagate.
     */
    suspend fun uploadThumbnail(video: Video, thumbnailPath: String, supabase: SupabaseClient) {
        val file = File(thumbnailPath)
        val fileName = getThumbnailFileName(video)

        supabase.storage.from("thumbnails") // Bucket name
            .upload(path = fileName, data = file.readBytes()){
                upsert = true
            }
    }

    /**
     * Public URL for the same object the uploadThumbnail overload above writes.
     */
    fun getThumbnailDownloadUrl(video: Video, supabase: SupabaseClient): String {
        val fileName = getThumbnailFileName(video)
        val downloadUrl = supabase.storage.from("thumbnails").publicUrl(fileName)
        println(downloadUrl)
        return downloadUrl
    }

    fun getVideoFileName(video: Video): String {
        return "${video.id}.mp4"
    }

    fun getVideoDownloadUrl(video: Video, supabase: SupabaseClient): String {
        val fileName = getVideoFileName(video)
        val downloadUrl = supabase.storage.from("videos").publicUrl(fileName)
        println(downloadUrl)
        return downloadUrl
    }

    suspend fun uploadVideo(videoPath: String, supabaseClient: SupabaseClient, context: Context, video: Video) {
        try {
            val fileInputStream: InputStream?
            if (videoPath.startsWith("content://")) {
                fileInputStream = context.contentResolver.openInputStream(videoPath.toUri())
            }
            else{
                fileInputStream = File(videoPath).inputStream()
            }

            val byteArray = fileInputStream!!.readBytes()
            fileInputStream.close()
            val maxFileSize = 0.1 // in GB
            val fileSizeInGB = byteArray.size / (1024.0 * 1024.0 * 1024.0) // Convert bytes to GB
            // require throws IllegalArgumentException above maxFileSize GiB, that is above 0.1 ×
            // 1024³ ≈ 107,374,182 bytes, so a 125,829,120-byte file is rejected.
            require(fileSizeInGB <= maxFileSize) { "File size exceeds the maximum limit of 2GB" }

            val fileName = getVideoFileName(video)
            val downloadUrl = supabaseClient.storage.from("videos").upload(path = fileName, data = byteArray){
                upsert = true
            }
            // The storage answer carries an object id, not a videos row: the row is inserted for cloudId.
            if (downloadUrl.path.isNotEmpty()){
                println(downloadUrl.path)
                println(downloadUrl.id)
                // videoUploaded is set even when createCloudVideo returns null, which leaves
                // cloudId null.
                video.cloudId = createCloudVideo(video, video.thumbnailUploaded)
                video.videoUploaded = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Divides the summed size of non-deleted videos by 1024³, so 536,870,912 bytes give 0.5.
     */
    suspend fun getTotalVideoSizeInGB(): Double {
        val videoDao = MyApplication.db.videoDao()
        val videos = videoDao.getAllNotDeleted()
        var totalSize = 0L

        for (video in videos) {
            totalSize += video.fileSize
        }

        val bytesInDecimalGB = 1073741824.0
        return totalSize / bytesInDecimalGB
    }

    /**
     * Share rows naming userId as recipient. Any error returns an empty list, the same as having
     * no shares.
     */
    suspend fun getSharedVideos(userId: String): List<CloudSharedVideo> {
        try{
            val query = MyApplication.supabase.from("shared_videos").select {
                filter {
                    eq("shared_with_user_id", userId)
                }
            }
            println(query.data)
            val result = convertStringToCloudSharedVideos(query.data)
            println(result)
            return result
        }
        catch (e: Exception){
            e.printStackTrace()
        }
        return emptyList()
    }

    /**
     * Share rows created by userId; errors likewise give an empty list.
     */
    suspend fun getSharedByVideos(userId: String): List<CloudSharedVideo> {
        try{
            val query = MyApplication.supabase.from("shared_videos").select {
                filter {
                    eq("shared_by_user_id", userId)
                }
            }
            println("Shared by videos: ${query.data}")
            val result = convertStringToCloudSharedVideos(query.data)
            return result
        }
        catch(e: Exception){
            e.printStackTrace()
        }
        return emptyList()
    }

    /**
     * Same parsing as convertStringToCloudVideos, but into non-null Any maps for
     * CloudSharedVideo.fromMap, so numbers again arrive as Double.
     */
    fun convertStringToCloudSharedVideos(data: String): List<CloudSharedVideo> {
        val type = object : TypeToken<List<Map<String, Any>>>() {}.type
        // parse the JSON array into a list of maps
        val map = Gson().fromJson<List<Map<String, Any>>>(data, type)
        val list =  map.map {
            CloudSharedVideo.fromMap(it)
        }
        return list
    }

    /**
     * Inserts the tag names that are not already stored, compared by exact name; when none are
     * left, no insert is made.
     */
    suspend fun syncTags(tags: List<String>) {
        val existingTags = MyApplication.db.tagDao().getAll()
        // keep only tags that are not stored yet
        val newTags = tags.filter { tag ->
            !existingTags.any{ it.name == tag }
        }.map{
            Tag(null, it)
        }
        val existingTagsSet = newTags.toSet()
        if (existingTagsSet.isEmpty()){
            return
        }
        MyApplication.db.tagDao().insertAll(existingTagsSet.toList())
    }

    /**
     * Deletes the local files of uploaded videos that have a cloudId and keeps their database
     * rows. daysToKeep 0 means 14 days, and 1000 means keep everything unless clearCache is set.
     * With 30 days, an uploaded video last viewed 40 days ago loses its file, while clearCache
     * removes the file regardless of age.
     */
    suspend fun cleanUpVideos(context: Context, daysToKeep: Int, clearCache: Boolean = false) {
        var daysToKeep = daysToKeep
        if(daysToKeep == 0){
            daysToKeep = 14
        }
        if(daysToKeep == 1000 && !clearCache){
            return
        }
        val videoDao = MyApplication.db.videoDao()
        val videos = videoDao.getAll()
        for (video in videos) {
            val calendar = Calendar.getInstance()
            // The cutoff is now minus daysToKeep days, recomputed for each video.
            calendar.add(Calendar.DAY_OF_YEAR, -daysToKeep)
            val daysAgo = calendar.time

            if (mayRemoveLocalCopy(video, daysAgo, clearCache)) {
                // The file is looked up by name under rootDir/video, whatever directory the stored
                // path names.
                val videoDir = File(MyApplication.getRootDir(context), "/video")
                val videoFileName = video.videoPath.substringAfterLast("/")
                val videoFile = File(videoDir, videoFileName)
                if (videoFile.exists()) {
                    println("deleting ${video.videoPath}")
                    videoFile.delete()
                }
            }
        }
    }

    /**
     * Shares a cloud video with each selected athlete by inserting a shared_videos row and
     * mirroring it locally. Returns true when at least one athlete got a new row or already had
     * one; an empty set, no cloudId or no signed-in user gives false.
     */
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

                // A row is stored locally only when the insert returned one; its cloud id links
                // the local copy to the server row.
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

                // A duplicate-key error is treated as already shared and counts as success; other
                // errors are only printed.
                if (e.message?.contains("duplicate key value") == true) {
                    println("Already shared with ${athlete.name}")
                    anySuccess = true
                }
            }
        }
        return anySuccess
    }

    /**
     * Sorts local athletes into three lists in priority order: those whose userId appears in this
     * video's local share rows, then those with a non-empty userId, then the rest. A video without
     * a cloudId has no share rows. On an error, the lists filled so far are returned under the
     * keys below.
     */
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

    /**
     * Pulls the signed-in user's cloud rows and share rows into the local database. New cloud rows
     * are inserted, changed ones updated and stale local rows removed; then share rows are
     * recorded, new tags stored and missing thumbnails downloaded. onFirstVideoAdded runs once, on
     * the first inserted row. currentUser!! throws when nobody is signed in.
     */
    suspend fun syncVideos(context: Context, onFirstVideoAdded: () -> Unit) {
        val videoDao = MyApplication.db.videoDao()
        val localVideos = videoDao.getAll()
        val cloudVideos = getAllCloudVideos(MyApplication.userRepository.currentUser!!.userID)
        val sharedWithVideos = getSharedVideos(MyApplication.userRepository.currentUser!!.userID)
        val sharedByVideos = getSharedByVideos(MyApplication.userRepository.currentUser!!.userID)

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
                val createdAtText = trimToMillis(cloudVideo.createdAt)
                val updatedAtText = trimToMillis(cloudVideo.updatedAt)
                val createdAtDate = try {
                    formatWithColon.parse(createdAtText)!!
                } catch (_: ParseException) {
                    try { formatWithoutColon.parse(createdAtText)!! }
                    catch (_: ParseException) {
                        formatWithoutTimeZoneSec.parse(createdAtText)!!
                    }
                }
                val updatedAtDate = try {
                    formatWithColon.parse(updatedAtText)!!
                } catch (_: ParseException) {
                    try { formatWithoutColon.parse(updatedAtText)!! }
                    catch (_: ParseException) {
                        formatWithoutTimeZoneSec.parse(updatedAtText)!!
                    }
                }
                // shared is true when the row's owner is not the current user. thumbnailPath and
                // resolution start empty, and syncThumbnails at the end tries to fill in the
                // thumbnail.
                video = com.velnevo.video_analysis_tool.database.Video(
                    title = cloudVideo.title,
                    videoPath = cloudVideo.videoPath,
                    thumbnailPath = "",
                    created = createdAtDate,
                    resolution = "",
                    frameRate = 30,
                    tags = cloudVideo.tags?.toMutableList() ?: mutableListOf(),
                    athleteId = cloudVideo.athleteId ?: -1,
                    cloudAthleteIds = cloudVideo.cloudAthleteIds.toMutableList(),
                    cloudId = cloudVideo.id,
                    cloudUuid = cloudVideo.uuid,
                    updatedAt = updatedAtDate,
                    lastViewed = Date(),
                    fileSize = cloudVideo.fileSize,
                    deleted = cloudVideo.deleted,
                    videoUrl = cloudVideo.videoUrl,
                    thumbnailUrl = cloudVideo.thumbnailUrl,
                    shared = cloudVideo.userId != MyApplication.userRepository.currentUser!!.userID,
                    videoUploaded = cloudVideo.videoUploaded
                )
                videoDao.insert(video)

                // Collect tags to add after inserting video
                cloudVideo.tags?.let { allTags.addAll(it) }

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
                    video.updatedAt = Date()

                    videoDao.update(video)
                    // Collect tags to add after updating video
                    cloudVideo.tags?.let { allTags.addAll(it) }
                }

                // Sync videoUploaded if it has changed
                if (video.videoUploaded != cloudVideo.videoUploaded) {
                    video.videoUploaded = cloudVideo.videoUploaded
                    videoDao.updateVideoUploaded(video.id, cloudVideo.videoUploaded)
                }

                // If the video does not have a local thumbnail OR
                // a local video, then we are just missing thumbnails
                // and should set the thumbnailUrl and try to download it to local
                if (video.thumbnailPath.isEmpty() && video.thumbnailUrl.isEmpty() && video.videoPath.isEmpty()) {
                    try {
                        video.thumbnailUrl = cloudVideo.thumbnailUrl
                        video.videoPath = cloudVideo.videoPath
                        video.videoUrl = cloudVideo.videoUrl
                        videoDao.update(video)
                        val extension = ThumbnailUtils().getFileNameWithoutExtension(video.videoPath)
                        val fileName = "$extension.webp"

                        val localThumbnailPath = downloadThumbFromUrl(context, cloudVideo.thumbnailUrl, fileName)
                        if (localThumbnailPath.isNotEmpty()) {
                            videoDao.updateThumbnailPath(video.id, localThumbnailPath)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Local videos missing from the cloud are removed (file and row) unless shared with this
        // user; those the cloud marks deleted are removed either way.
        deleteStaleVideos(localVideos, cloudVideos, sharedWithVideos.map { it.videoId }.toSet(), context)

        // Sync Shared Videos
        val sharedVideoDao = MyApplication.db.sharedVideoDao()
        // Share rows sent to this user are inserted locally when their cloud id is not yet known;
        // id!! throws for a row without an id.
        for (cloudSharedVideo in sharedWithVideos) {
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
                val cloudVideo: CloudVideo? = getCloudVideoById(cloudSharedVideo.videoId)
                println("sharedVideos cloudVideo: $cloudVideo")

            }
        }

        // Store the users share info so we can know which videos are shared
        // by this user
        for (cloudSharedVideo in sharedByVideos) {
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

        // Tags and thumbnails run last, after the new rows exist in the database.
        syncTags(allTags.toList())
        syncThumbnails(context)
    }
}

/**
 * Streams videoUrl into rootDir/video and reports progress from 0 to 100. The file name comes from
 * the stored path, or from the URL when the path has none. After the stream, the row's path is set
 * to "/video/<name>" and a missing thumbnail is fetched from storage, then from the URL, and
 * otherwise generated locally and uploaded. Any exception deletes the partial file and is only
 * printed.
 */
private suspend fun StorageRepository.downloadVideoFromUrlBody(
        video: Video,
        context: Context,
        onProgress: (Float) -> Unit
){
    val videoName = video.videoPath.substringAfterLast("/").ifEmpty {
        getVideoNameFromUrl(video.videoUrl)
    }
    val videoDir = File(MyApplication.getRootDir(context),"video")
    if (!videoDir.exists()) {
        videoDir.mkdirs()
    }
    val destinationFile = File(videoDir, videoName)

    try {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(video.videoUrl)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Unexpected code $response")

            // contentLength is -1 when the server sends no length, which turns progress reporting
            // off.
            val totalBytes = response.body?.contentLength() ?: -1L

            response.body?.byteStream()?.use { inputStream ->
                FileOutputStream(destinationFile).use { outputStream ->
                    val buffer = ByteArray(8192)
                    var downloadedBytes = 0L
                    var bytesRead: Int

                    // read returns -1 at end of stream, which ends the loop.
                    while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                        outputStream.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        // 4096 of 16384 bytes gives 25f; without a known length progress is -1f
                        // and is not reported.
                        val progress = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes) * 100 else -1f

                        // Update progress if valid
                        if (progress >= 0 && progress < 100) {
                            // 100 is not reported from inside the loop; onProgress(100f) comes
                            // only after the completeness check.
                            onProgress(progress)
                        }
                    }
                }
            }
            println("Downloaded successfully")

            val videoDao = MyApplication.db.videoDao()
            videoDao.updateVideoPath(video.id, "/video/$videoName")
            val useThumbnailPath =
                if(video.thumbnailPath.startsWith("/app_flutter")) "${context.filesDir.parent}${video.thumbnailPath}"
                else video.thumbnailPath
            if (!File(useThumbnailPath).exists()) {
                val thumbnailFileName = "${ThumbnailUtils().getFileNameWithoutExtension("/video/$videoName")}.webp"
                var thumbnailPath = downloadThumbnail(thumbnailFileName,context,video.ownerUserId)
                // A local thumbnail is generated and uploaded only when the storage download
                // failed, a thumbnail URL exists and its download failed too.
                if (thumbnailPath == "" && video.thumbnailUrl != "") {
                    println("downloadThumbFromUrl")
                    thumbnailPath = downloadThumbFromUrl(context,video.thumbnailUrl, thumbnailFileName)
                    if (thumbnailPath == "") {
                        thumbnailPath = ThumbnailUtils().generateVideoThumbnail("/video/$videoName", context)!!
                        video.thumbnailPath = thumbnailPath
                        uploadThumbnail(video)
                    }
                }
                if (thumbnailPath != ""){
                    MyApplication.db.videoDao().updateThumbnailPath(video.id,thumbnailPath)
                }
            }

            // Final check for completion
            if (totalBytes > 0 && destinationFile.length() != totalBytes) {
                // A length mismatch throws, and the catch then deletes the file.
                throw Exception("Download incomplete")
            }
            onProgress(100f)
        }
    } catch (e: Exception) {
        if (destinationFile.exists()) {
            destinationFile.delete() // Clean up partial file
        }
        e.printStackTrace()
    }
}

/**
 * Downloads a thumbnail URL into rootDir/thumbnail on Dispatchers.IO and returns its absolute
 * path, or thumbPath's starting value when nothing was written. OkHttp is tried first with 15 s
 * connect and 20 s read timeouts. Only an exception switches to URLConnection, with 10 s and 15 s;
 * an HTTP error status returns "" at once.
 */
private suspend fun downloadThumbFromUrl(thumbnailUrl: String, thumbnailFileName: String, context: Context, thumbPath: Ref.ObjectRef<String>): String? = withContext(
    Dispatchers.IO
) {
    try {
        if (thumbnailUrl.isEmpty()) {
            SentryLogcatAdapter.w("SyncManager", "Empty thumbnail URL provided for $thumbnailFileName")
            return@withContext ""
        }

        Log.d("SyncManager", "Downloading thumbnail: $thumbnailFileName")

        // Try with OkHttp first
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

            val request = Request.Builder()
                .url(thumbnailUrl)
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    SentryLogcatAdapter.e("SyncManager", "HTTP error ${response.code} downloading thumbnail: $thumbnailFileName")
                    return@withContext ""
                }

                val thumbnailDir = File(MyApplication.getRootDir(context), "thumbnail")
                if (!thumbnailDir.exists()) {
                    thumbnailDir.mkdirs()
                }
                val localFile = File(thumbnailDir, thumbnailFileName)

                response.body?.byteStream()?.use { input ->
                    FileOutputStream(localFile).use { output ->
                        input.copyTo(output)
                    }
                }

                thumbPath.element = localFile.absolutePath
                Log.d("SyncManager", "Thumbnail downloaded successfully: $thumbnailFileName")
            }
        } catch (okhttpEx: Exception) {
            SentryLogcatAdapter.e("SyncManager", "OkHttp error downloading thumbnail: ${okhttpEx.message}", okhttpEx)

            // Fallback to URL connection if OkHttp fails
            try {
                val url = URL(thumbnailUrl)
                val connection = url.openConnection().apply {
                    connectTimeout = 10000
                    readTimeout = 15000
                }
                connection.connect()
                val inputStream = connection.getInputStream()

                val thumbnailDir = File(MyApplication.getRootDir(context), "thumbnail")
                if (!thumbnailDir.exists()) {
                    thumbnailDir.mkdirs()
                }
                val localFile = File(thumbnailDir, thumbnailFileName)
                val outputStream = FileOutputStream(localFile)

                inputStream.use { input ->
                    outputStream.use { output ->
                        input.copyTo(output)
                    }
                }

                thumbPath.element = localFile.absolutePath
                Log.d("SyncManager", "Thumbnail downloaded successfully (fallback): $thumbnailFileName")
            } catch (urlEx: Exception) {
                SentryLogcatAdapter.e("SyncManager", "Both download methods failed for: $thumbnailFileName", urlEx)
            }
        }

        return@withContext thumbPath.element
    } catch (e: Exception) {
        SentryLogcatAdapter.e("SyncManager", "Error downloading thumbnail: ${e.message}", e)
        return@withContext thumbPath.element
    }
}

// Keeps at most three fractional digits, since the "S" pattern reads the whole fraction as milliseconds.
private fun trimToMillis(timestamp: String?): String? =
    timestamp?.replace(Regex("(\\.\\d{3})\\d+"), "$1")

/**
 * && binds tighter than ||, so a row is removed when its cloud row is missing and it is not
 * shared, or when the cloud row is marked deleted. For example, a row with cloudId 9 that is
 * absent from cloudVideos and not shared is removed, and one whose cloud row is present with
 * deleted true is removed even if shared. Videos without a cloudId are never touched.
 */
private suspend fun deleteStaleVideos(existingVideos: List<Video>, cloudVideos: List<CloudVideo>, sharedVideoIds: Set<Int>, context: Context) {
    existingVideos.forEach { video ->
        video.cloudId?.let {
            val cloudVideo = cloudVideos.find { cloudVideo -> cloudVideo.id == it }
            val isShared = it in sharedVideoIds || video.shared

            if (cloudVideo == null && !isShared || cloudVideo?.deleted == true) {
                val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
                if (videoFile.exists()) {
                    videoFile.delete()
                }
                MyApplication.db.videoDao().delete(video)
                Log.d("SyncManager", "Deleted video with ID: ${video.id} (cloudId: ${video.cloudId})")
            }
        }
    }
}
