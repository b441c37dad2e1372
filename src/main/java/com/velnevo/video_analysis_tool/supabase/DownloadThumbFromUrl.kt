package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Blocking network and file I/O run on Dispatchers.IO. Returns an empty string for an empty URL or
 * a non-success HTTP status; otherwise the value in thumbPath.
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

            // A non-success status returns at once without trying the fallback; only a thrown
            // exception reaches it.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    SentryLogcatAdapter.e("SyncManager", "HTTP error ${response.code} downloading thumbnail: $thumbnailFileName")
                    return@withContext ""
                }

                val thumbnailDir = File(MyApplication.getRootDir(context), "thumbnail")
                // If the directory cannot be created, opening the file throws and the fallback
                // runs.
                if (!thumbnailDir.exists()) {
                    thumbnailDir.mkdirs()
                }
                // An existing file with this name is overwritten.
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
                // If both attempts fail, thumbPath keeps whatever the caller put in it.
                SentryLogcatAdapter.e("SyncManager", "Both download methods failed for: $thumbnailFileName", urlEx)
            }
        }

        return@withContext thumbPath.element
    } catch (e: Exception) {
        SentryLogcatAdapter.e("SyncManager", "Error downloading thumbnail: ${e.message}", e)
        return@withContext thumbPath.element
    }
}
