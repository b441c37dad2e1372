package com.velnevo.video_analysis_tool.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID

class ExportUtils {
    companion object {
        fun overlayBitmapOnVideo(videoPath: String, bitmapPath: String) {
            // Output path in public directory
            val outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" +
                    UUID.randomUUID().toString() + ".mp4"

            // FFmpeg arguments to overlay bitmap on video (built but not executed)
            val command = "-i $videoPath -i $bitmapPath -filter_complex overlay=0:0 -q:v 0 $outputPath"
        }

        /**
         * Exports a video to the device's gallery using MediaStore and logs the event.
         *
         * @param context The application context.
         * @param videoPath The file path of the video to be exported.
         */
        fun exportVideo(context: Context, videoPath: String) {
            val contentResolver = context.contentResolver
            // videoPath is taken as relative to the app's root directory, so callers pass a path
            // like "clips/a.mp4", not an absolute one.
            val sourceFile = File("${MyApplication.getRootDir(context).absolutePath}/$videoPath")
            // Add the video file to the gallery using MediaStore
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, sourceFile.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/VisualEyes")
                }
                // Below Android Q the entry is located through the DATA column, set to the source
                // file's absolute path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.DATA, sourceFile.absolutePath)
                }
            }
            // If insert returns null, no bytes are copied and only the failure event is logged.
            val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: run {
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportFailed)
                    return
                }
            uri.let {
                try {
                    contentResolver.openOutputStream(it)?.use { outputStream ->
                        FileInputStream(sourceFile).use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                        // Both streams are wrapped in use, so the output stream is also closed
                        // when the copy throws.
                        outputStream.close()
                    } ?: throw IOException("Output stream unavailable")
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Log failure event to analytics
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportFailed)
                    // Returning here keeps the success event from also being logged, so a failed
                    // copy logs only the failure event.
                    return
                }
            }
            MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportSucceeded)
        }

        /**
         * Shares one or more video files with external applications and logs the event.
         *
         * @param context The application context.
         * @param videoPaths The list of file paths of the videos to be shared.
         */
        fun shareVideo(context: Context, videoPaths: List<String>) {
            // Validate and prepare file URIs for valid files
            val videoFiles = videoPaths
                .map { File("${MyApplication.getRootDir(context).path}/$it") }
                .filter { it.exists() }  // Filter out non-existent files
                .map { file ->
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file
                    )
                }

            // An empty list or one where every file is missing shares nothing and logs no
            // analytics event.
            if (videoFiles.isEmpty()) {
                println("No valid video files to share")
                return
            }

            // Prepare the share intent
            val intentBuilder = ShareCompat.IntentBuilder(context)
                .setType("video/*")

            // With more than one stream added, ShareCompat builds an ACTION_SEND_MULTIPLE intent
            // instead of ACTION_SEND.
            for (uri in videoFiles) {
                intentBuilder.addStream(uri)
            }

            // Get the intent
            val shareIntent = intentBuilder.intent.apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooserIntent = Intent.createChooser(shareIntent, "Share Video(s)")

            // Explicitly grant URI permissions
            val resolvedActivities = context.packageManager.queryIntentActivities(
                chooserIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            // Each package that can handle the chooser gets read access to every URI, so any
            // target the user picks can open all the files.
            for (resolvedActivity in resolvedActivities) {
                val packageName = resolvedActivity.activityInfo.packageName
                for (uri in videoFiles) {
                    context.grantUriPermission(
                        packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }

            // Success is logged once the chooser opens, whether or not the user completes a share.
            context.startActivity(chooserIntent)
            // Log share event to analytics
            MyApplication.logAnalyticsEvent(AnalyticsEvent.AnalysisExportSucceeded)
        }


        fun showSavedDialog(activity: Activity) {
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_saved, null)
            builder.setView(dialogView)

            val dialog = builder.show()

            // Posting to the main looper runs the dismissal on the UI thread; the isShowing check
            // skips a dialog the user already closed.
            Handler(Looper.getMainLooper()).postDelayed({
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }, 2000) // Dismiss the dialog after 2 seconds
        }
    }


}
