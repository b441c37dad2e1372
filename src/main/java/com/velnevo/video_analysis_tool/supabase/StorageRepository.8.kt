package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.utils.VideoUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class StorageRepository {

    private val _bulkUploadState = MutableStateFlow(BulkUploadState())

    /**
     * Uploads videos to Supabase.
     * Only videos that fit in the remaining storage of the user's storage level are uploaded.
     */
    suspend fun uploadAllVideos(coroutineScope: CoroutineScope, context: Context) {

        println("uploadAllVideos starts")
        // Retry any missing thumbnails first
        retryMissingThumbnails()

        val db = MyApplication.db
        val videos = db.videoDao().getAllNotUploaded()
        // Keep only the videos that fit in the remaining storage
        val videosToUpload = videos.filter { video ->
            VideoUtils().doesFitInStorage(video.fileSize, VideoUtils().getStorageUsage(), MyApplication.userRepository.getStorageLevel())
        }

        val totalCount = videosToUpload.size
        // Returning here leaves the bulk upload state unchanged.
        if (totalCount == 0) {
            println("No videos to upload")
            return
        }

        // Initialize bulk upload state
        _bulkUploadState.value = BulkUploadState(total = totalCount, completed = 0, progress = 0f, isUploading = true, failed = 0)

        // Atomic counters keep the counts consistent if upload callbacks run on different threads.
        val completed = AtomicInteger(0)
        val failed = AtomicInteger(0)

        videosToUpload.forEach { video ->
            try {
                val thumbnailUploaded = uploadThumbnail(video)
                uploadVideo(video, coroutineScope, context, thumbnailUploaded) { success, e ->
                    if (success) {
                        val done = completed.incrementAndGet()
                        // Progress is a percentage from 0 to 100. For example, 1 of 4 completed
                        // gives 25f.
                        _bulkUploadState.value = _bulkUploadState.value.copy(
                            completed = done,
                            progress = (done.toFloat() / totalCount) * 100f,
                            failed = failed.get()
                        )
                        // Uploading ends only once every selected video has either succeeded or
                        // failed. For example, with 3 videos, 2 completed plus 1 failed reaches 3.
                        if (done + failed.get() >= totalCount) {
                            _bulkUploadState.value = _bulkUploadState.value.copy(isUploading = false)
                        }
                    }
                    // Failure is checked separately from success, so a callback that passes both a
                    // success flag and an exception updates both counters.
                    if (e != null) {
                        val f = failed.incrementAndGet()
                        _bulkUploadState.value = _bulkUploadState.value.copy(failed = f)
                        if (completed.get() + f >= totalCount) {
                            _bulkUploadState.value = _bulkUploadState.value.copy(isUploading = false)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // An exception thrown before the callback still counts as a failure, so completed
                // plus failed can still reach totalCount and clear isUploading.
                val f = failed.incrementAndGet()
                _bulkUploadState.value = _bulkUploadState.value.copy(failed = f)
                if (completed.get() + f >= totalCount) {
                    _bulkUploadState.value = _bulkUploadState.value.copy(isUploading = false)
                }
            }
        }
    }

    /**
     * Syncs thumbnails first, then videos.
     */
    suspend fun syncVideosAndThumbnails(context: Context, onFirstVideoAdded: () -> Unit = {}) {
        coroutineScope {
            // Thumbnails finish syncing before the video sync starts.
            syncThumbnailsFromAllVideos(context, onFirstVideoAdded)
            syncVideosFromAllNotUploaded(context)
        }
    }

    suspend fun downloadThumbFromUrl(context: Context, url: String, fileName: String): String {
        // The empty string is returned when the response is not 200, the bitmap cannot be decoded,
        // or any exception is thrown.
        var thumbnailPath = ""
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Both timeouts are in milliseconds, 30 seconds each.
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                connection.connect()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = connection.inputStream
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    inputStream.close()
                    if (bitmap != null) {
                        // The thumbnails directory must already exist; otherwise opening the
                        // stream throws and the empty path is returned.
                        val file = File("${context.filesDir.path}/thumbnails/$fileName")

                        // Save the thumbnail as JPEG
                        val outputStream = file.outputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                        outputStream.close()
                        thumbnailPath = file.absolutePath
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@withContext thumbnailPath
        }
    }
}
