/*
 * Creates a WebP thumbnail for a video under the app's root directory and returns the saved file's
 * absolute path, or null when no frame could be produced. generateVideoThumbnail runs on the IO
 * dispatcher, gets a bitmap from getVideoThumbnail, then writes it into a "thumbnail" subfolder.
 */
package com.velnevo.video_analysis_tool.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import com.velnevo.video_analysis_tool.MyApplication
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThumbnailUtils {
    suspend fun generateVideoThumbnail(videoPath: String, context: Context): String? = withContext(Dispatchers.IO) {
        // videoPath is appended straight onto the root path, so it is expected to begin with "/".
        val thumbnail = getVideoThumbnail(MyApplication.getRootDir(context).absolutePath + videoPath)
        if (thumbnail == null) {
            return@withContext null
        }

        val thumbnailDir = File(MyApplication.getRootDir(context), "thumbnail")
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs()
        }

        // "/videos/clip.mp4" gives "clip.webp", so videos with the same base name in different
        // folders write to the same thumbnail file.
        val fileName: String = getFileNameWithoutExtension(videoPath) + ".webp"
        val thumbnailFile = File(thumbnailDir, fileName)
        thumbnailFile.outputStream().use { fos ->
            @Suppress("DEPRECATION")
            thumbnail.compress(Bitmap.CompressFormat.WEBP, 90, fos)
        }
        return@withContext thumbnailFile.absolutePath
    }

    fun getFileNameWithoutExtension(filePath: String): String {
        // "dir/a.b.mp4" gives "a.b"; a name with no dot comes back whole.
        return filePath.substringAfterLast("/").substringBeforeLast(".")
    }

    private fun getVideoThumbnail(videoPath: String): Bitmap? {
        val file = File(videoPath)
        try {
            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val retriever = MediaMetadataRetriever()
                    val videoWidth: Int
                    val videoHeight: Int
                    try {
                        retriever.setDataSource(videoPath)
                        videoWidth =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                        videoHeight =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                    } finally {
                        retriever.release()
                    }
                    val width = 720
                    // Height keeps the video's aspect ratio at a fixed width of 720: a 1920x1080
                    // video gives 1080 * 720 / 1920 = 405.
                    val height = ((videoHeight * width).toFloat() / videoWidth).toInt()
                    return android.media.ThumbnailUtils.createVideoThumbnail(file, Size(width, height), CancellationSignal())
                } else {
                    @Suppress("DEPRECATION")
                    return android.media.ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
                }
            }
        } catch (e: Exception) {
            // Any failure, including a missing file or a retriever error, ends in a null result.
            e.printStackTrace()
        }
        return null
    }
}
