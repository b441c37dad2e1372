package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.DownloadStatus
import io.github.jan.supabase.storage.downloadAuthenticatedToAsFlow
import io.github.jan.supabase.storage.storage
import java.io.File
import java.net.URL
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StorageRepository {

    suspend fun downloadAllThumbs(context: Context) {
        val videos = MyApplication.db.videoDao().getAll()
        videos.forEach { video ->
            val thumbName = ThumbnailUtils().getFileNameWithoutExtension(video.videoPath) + ".webp"
            downloadThumbnail(thumbName, context, video.ownerUserId)
        }
    }

    suspend fun downloadThumbnail(thumbName: String, context: Context, ownerUserId: String? = null): String {
        val bucket = MyApplication.supabase.storage.from("video-thumbnails")
        // Without an explicit owner the current user must be signed in, or this throws.
        val userId = ownerUserId ?: MyApplication.userRepository.currentUser!!.userID
        val thumbPath = "$userId/$thumbName"

        // A failed download returns an empty path instead of throwing, so the bulk loop over all
        // videos keeps going.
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
            // This is only reached after the thumbnail was written.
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
                // An existing local path is kept; only an empty one is filled from the cloud
                // record.
                if(video.videoPath.isEmpty()) {
                    video.videoPath = cloudVideo.videoPath
                }
                if(video.shared) {
                    userId = cloudVideo.userId
                }
            }
        }

        val fileName = video.videoPath.substringAfterLast("/")
        // No file name in the path
        if (fileName.isEmpty()) {
            // A path with no file name part falls back to the remote URL when there is one.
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

            // Storage objects are keyed as "<userId>/<fileName>". For shared videos userId is the
            // owner's, taken from the cloud record, not the current user's.
            bucket.downloadAuthenticatedToAsFlow("$userId/$fileName", localFile).collect { result ->
                when (result) {
                    is DownloadStatus.Progress -> {
                        // Progress is a fraction, e.g. 5 MB received of 20 MB gives 0.25.
                        callback.invoke(result.totalBytesSend / result.contentLength.toFloat())
                    }

                    DownloadStatus.Success -> {
                        try {
                            // The database row is rewritten only when the video had no path before
                            // this download.
                            if (video.videoPath.isEmpty()) {
                                video.videoPath = localFile.absolutePath
                                video.fileSize = localFile.length()
                                MyApplication.db.videoDao().updateVideo(video)
                            }
                            MyApplication.logAnalyticsEvent(AnalyticsEvent.CloudVideoDownloaded)
                        } catch (e: Exception) {
                            // Suppress analytics errors to avoid breaking main workflow
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // If the Supabase download fails, try downloading from the URL
            e.printStackTrace()
            // Any failure in the storage download, including a missing object, falls back to the
            // URL download.
            downloadVideoFromUrl(video, context, callback)
        }
    }

    suspend fun downloadVideoFromUrl(video: Video, context: Context, callback: (Float)-> Unit) {
        withContext(Dispatchers.IO) {
            try {
                val videoName = getVideoNameFromUrl(video.videoUrl)
                val saved = File(File(MyApplication.getRootDir(context), "video"), videoName)
                // An existing file with this name is reused and not downloaded again.
                if (!saved.exists()) {
                    val url = URL(video.videoUrl)
                    val connection = url.openConnection() as HttpsURLConnection
                    connection.connect()

                    val inputStream = connection.inputStream

                    val videoDir = File(MyApplication.getRootDir(context), "video")
                    if (!videoDir.exists()) videoDir.mkdirs()

                    val fileOutput = saved.outputStream()

                    val totalSize = connection.contentLengthLong

                    val byteArray = byteArrayOf(1024.toByte())
                    var byteCount = 0
                    while (inputStream.read(byteArray).also { byteCount = it } > 0) {
                        fileOutput.write(byteArray, 0, byteCount)

                        callback.invoke((fileOutput.channel.size() / totalSize.toFloat()))
                    }
                    fileOutput.close()
                    inputStream.close()
                }
                if (video.videoPath.isEmpty()) {
                    video.videoPath = saved.absolutePath
                    video.fileSize = saved.length()
                    MyApplication.db.videoDao().updateVideo(video)
                }
            }catch (e: Throwable){ e.printStackTrace() }
        }
    }

    fun getVideoNameFromUrl(url: String): String {
        val lastSlashIndex = url.lastIndexOf('/')
        val questionMarkIndex = 	url.indexOf('?', lastSlashIndex)
        var videoName = "Video name not found"
        if (lastSlashIndex != -1 && questionMarkIndex != -1) {
            videoName = url.substring(lastSlashIndex + 1, questionMarkIndex)
        }
        return videoName
    }

    suspend fun getTotalVideoSizeInReadableFormat(): String {
        var size: Long = 0
        MyApplication.db.videoDao().getAllNotDeleted().forEach {
            size += it.fileSize
        }
        // The size is in bytes. 1.5 GiB shows as "1.50 GB". Below 1 GiB the MB form is used, e.g.
        // 524288000 bytes gives "500.00 MB".
        val mega = size / (1024.0 * 1024.0)
        val giga = size / (1024.0 * 1024.0 * 1024.0)
        if (giga >= 1) {
            return String.format("%.2f GB", giga)
        }
        return String.format("%.2f MB", mega.toDouble())
    }

    companion object {
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean): Boolean {
            // Removal is allowed only for a video that has a cloud ID and is marked uploaded, and
            // then either clearCache forces it or it was last viewed before the cutoff. A
            // local-only video is never eligible, even with clearCache set.
            return video.cloudId != null && video.videoUploaded && (clearCache || video.lastViewed.before(olderThan))
        }

        fun resumableEndpoint(supabase: SupabaseClient): URL = URL(supabase.storage.resolveUrl("upload/resumable"))
    }
}
