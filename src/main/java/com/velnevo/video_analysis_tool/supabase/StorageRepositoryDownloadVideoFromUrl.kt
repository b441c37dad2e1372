package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request

private suspend fun StorageRepository.downloadVideoFromUrlBody(
        video: Video,
        context: Context,
        onProgress: (Float) -> Unit
){
    // Reuse the file name from the stored path; fall back to the URL when the path is empty or
    // ends in "/".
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

            val totalBytes = response.body?.contentLength() ?: -1L

            response.body?.byteStream()?.use { inputStream ->
                FileOutputStream(destinationFile).use { outputStream ->
                    val buffer = ByteArray(8192)
                    var downloadedBytes = 0L
                    var bytesRead: Int

                    while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                        outputStream.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        // Without a known length (contentLength gives -1), progress stays -1 and
                        // no callbacks fire until the final 100. Example: 4096 of 16384 bytes
                        // gives 25.
                        val progress = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes) * 100 else -1f

                        // Update progress if valid
                        if (progress >= 0 && progress < 100) {
                            onProgress(progress)
                        }
                    }
                }
            }
            println("Downloaded successfully")

            val videoDao = MyApplication.db.videoDao()
            // The stored path is relative to the root dir, matching where the file was written.
            videoDao.updateVideoPath(video.id, "/video/$videoName")
            // Paths starting with "/app_flutter" are relative to the app data directory, the
            // parent of filesDir.
            val useThumbnailPath =
                if(video.thumbnailPath.startsWith("/app_flutter")) "${context.filesDir.parent}${video.thumbnailPath}"
                else video.thumbnailPath
            if (!File(useThumbnailPath).exists()) {
                val thumbnailFileName = "${ThumbnailUtils().getFileNameWithoutExtension("/video/$videoName")}.webp"
                var thumbnailPath = downloadThumbnail(thumbnailFileName,context,video.ownerUserId)
                // Fallback order is storage download, then the thumbnail URL, then local
                // generation followed by an upload.
                if (thumbnailPath == "" && video.thumbnailUrl != "") {
                    println("downloadThumbFromUrl")
                    thumbnailPath = downloadThumbFromUrl(context,video.thumbnailUrl, thumbnailFileName)
                    if (thumbnailPath == "") {
                        thumbnailPath = ThumbnailUtils().generateVideoThumbnail("/video/$videoName", context)!!
                        uploadThumbnail(video)
                    }
                }
                if (thumbnailPath != ""){
                    MyApplication.db.videoDao().updateThumbnailPath(video.id,thumbnailPath)
                }
            }

            // Final check for completion
            if (totalBytes > 0 && destinationFile.length() != totalBytes) {
                throw Exception("Download incomplete")
            }
            onProgress(100f)
        }
    } catch (e: Exception) {
        // Any failure removes the partial file and is only logged, so the caller sees no error.
        if (destinationFile.exists()) {
            destinationFile.delete() // Clean up partial file
        }
        e.printStackTrace()
    }
}
