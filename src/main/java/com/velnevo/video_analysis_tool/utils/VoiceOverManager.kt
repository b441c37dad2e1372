/*
 * Records the screen with audio through HBRecorder into a "video" folder under the app's root
 * directory and reports one result per stop. A call to startRecording picks a file name and hands
 * the caller a capture-permission intent. The caller then passes the activity result to
 * onPermissionResult, which starts capture. stopRecording stores the callback, stops HBRecorder
 * and arms a timeout; either HBRecorderOnComplete or that timeout starts a main-thread poll that
 * waits for the output file size to settle. deliverResult, gated by callbackInvoked, hands exactly
 * one VoiceOverRecordingResult to the stored callback and cancels any pending runnables.
 */
package com.velnevo.video_analysis_tool.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.hbisoft.hbrecorder.HBRecorder
import com.hbisoft.hbrecorder.HBRecorderListener
import com.velnevo.video_analysis_tool.MyApplication
import java.io.File
import java.util.UUID

class VoiceOverManager(private val context: Context) : HBRecorderListener {
    
    companion object {
        private const val TAG = "VoiceOverManager"
        // Bounded wait: finalization is normally triggered by HBRecorder's onComplete
        // callback + file-settle poll; if that callback never arrives, fall back.
        private const val SAFETY_TIMEOUT_MS = 10_000L
        // Delay between polls when waiting for the output file size to settle after onComplete.
        private const val SETTLE_POLL_INTERVAL_MS = 200L
        // Maximum total time to wait for the output file to settle.
        private const val SETTLE_MAX_MS = 2_000L
    }
    
    /**
     * Registers this instance as the listener, so HBRecorder's start, complete and error events
     * arrive in the overrides below.
     */
    private val hbRecorder: HBRecorder = HBRecorder(context, this)
    var isRecording = false
    private var recordingCallback: ((VoiceOverRecordingResult) -> Unit)? = null
    private var currentFileName: String? = null
    private var recordingStartTime: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private var expectedFilePath: String? = null
    /**
     * Single-delivery gate for deliverResult; cleared again by startRecording, stopRecording and
     * reset.
     */
    @Volatile private var callbackInvoked = false
    /**
     * Held so the pending timeout can be removed from mainHandler before a new one is posted or
     * once a result is delivered.
     */
    private var safetyTimeoutRunnable: Runnable? = null
    private var settlePollRunnable: Runnable? = null
    
    /**
     * Assigned in setupOutputPath during init; it is both HBRecorder's target folder and the first
     * folder scanned for the output.
     */
    private lateinit var outputPath: String
    
    /**
     * Configuration errors are logged rather than thrown, so construction still succeeds if
     * HBRecorder setup fails.
     */
    init {
        try {
            // Initialize HBRecorder with default settings
            hbRecorder.isAudioEnabled(true)
            
            // Set up save path
            setupOutputPath()
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing HBRecorder", e)
        }
    }
    
    private fun setupOutputPath() {
        // Get the actual save path from MyApplication
        val dir = File(MyApplication.getRootDir(context), "video")
        if (!dir.exists()) dir.mkdirs()
        outputPath = dir.absolutePath

        try {
            hbRecorder.setOutputPath(outputPath)
            
            // Configure video settings for voiceover recording
            hbRecorder.setVideoEncoder("H264")
            hbRecorder.setVideoFrameRate(30) // 30 FPS for smooth playback
            hbRecorder.setVideoBitrate(12000000) // 12 Mbps for good quality
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring HBRecorder", e)
        }
    }
    
    /**
     * A repeated call while already recording returns at once without producing another intent.
     */
    fun startRecording(permissionCallback: (Intent) -> Unit) {
        if (isRecording) return

        isRecording = true
        callbackInvoked = false
        // Directory scans only accept files modified at or after this moment, which skips
        // recordings from earlier sessions.
        recordingStartTime = System.currentTimeMillis()

        // Store filename and expected file path for robust lookup later
        val fileName = generateFileName()
        currentFileName = fileName
        // For example, ".../video/screenRecord-<uuid>.mp4"; findRecentRecordingFile checks this
        // exact path before falling back to scanning.
        expectedFilePath = File(outputPath, "$fileName.mp4").absolutePath
        hbRecorder.setFileName(fileName)
        Log.d(TAG, "startRecording: expecting file at ${expectedFilePath}")

        // Request screen capture permission through the callback
        val mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val permissionIntent = mediaProjectionManager.createScreenCaptureIntent()
        
        // The caller must launch this intent and pass the activity result on to
        // onPermissionResult; capture does not begin until then.
        permissionCallback(permissionIntent)
    }
    
    private fun generateFileName(): String {
        return try {
            val uuid = UUID.randomUUID().toString()
            "screenRecord-$uuid"
        } catch (e: Exception) {
            Log.e(TAG, "generateFileName: Error generating UUID filename", e)
            "screenRecord-${System.currentTimeMillis()}"
        }
    }
    
    /**
     * Each failure branch clears the recording state so that a new startRecording is accepted.
     */
    fun onPermissionResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    // Re-apply filename before starting
                    currentFileName?.let { hbRecorder.setFileName(it) }

                    hbRecorder.startScreenRecording(data, resultCode)
                } catch (e: Exception) {
                    Log.e(TAG, "Error starting screen recording", e)
                    isRecording = false
                    currentFileName = null
                    deliverResult(VoiceOverRecordingResult.Failure("Error starting screen recording: ${e.message}"))
                }
            } else {
                Log.e(TAG, "Intent data is null, cannot proceed")
                isRecording = false
                currentFileName = null
                deliverResult(VoiceOverRecordingResult.Failure("Screen capture permission returned no data"))
            }
        } else {
            Log.e(TAG, "Screen Cast Permission Denied")
            isRecording = false
            currentFileName = null
            deliverResult(VoiceOverRecordingResult.Failure("Screen capture permission denied"))
        }
    }
    
    /**
     * A stop with no active recording fails at once. Leftover runnables are only cleared when no
     * earlier stop is still waiting, so a finalization already in progress keeps running.
     */
    fun stopRecording(callback: (VoiceOverRecordingResult) -> Unit) {
        if (!isRecording) {
            if (recordingCallback == null) cancelPendingRunnables()
            callback(VoiceOverRecordingResult.Failure("No active recording to stop"))
            return
        }

        // A second stop made while the first is still finalizing is refused, and the first
        // callback stays registered.
        if (recordingCallback != null) {
            callback(VoiceOverRecordingResult.Failure("Stop already in progress"))
            return
        }
        recordingCallback = callback
        callbackInvoked = false
        try {
            hbRecorder.stopScreenRecording()
            // Safety net: only fires if onComplete/onError never arrive.
            safetyTimeoutRunnable?.let(mainHandler::removeCallbacks)
            val timeout = Runnable {
                // Fires only if no result has been delivered yet; deliverResult cancels this
                // runnable once a result is out.
                if (isRecording || !callbackInvoked) {
                    // Finalize with whatever is on disk.
                    Log.w(TAG, "Timeout waiting for HBRecorder callback, forcing completion")
                    isRecording = false
                    finalizeWithFileSettle()
                }
            }
            safetyTimeoutRunnable = timeout
            mainHandler.postDelayed(timeout, SAFETY_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping screen recording", e)
            isRecording = false
            currentFileName = null
            // This failure goes to the callback stored just above, because recordingCallback was
            // set before the stop attempt.
            deliverResult(VoiceOverRecordingResult.Failure("Error stopping screen recording: ${e.message}"))
        }
    }

    private fun cancelPendingRunnables() {
        safetyTimeoutRunnable?.let(mainHandler::removeCallbacks)
        safetyTimeoutRunnable = null
        settlePollRunnable?.let(mainHandler::removeCallbacks)
        settlePollRunnable = null
    }
    
    // HBRecorderListener implementation
    override fun HBRecorderOnStart() {
        Log.d(TAG, "Screen recording started")
    }
    
    /**
     * Clears isRecording before finalizing, so a later stopRecording is treated as having no
     * active recording.
     */
    override fun HBRecorderOnComplete() {
        Log.d(TAG, "Screen recording completed")
        isRecording = false
        finalizeWithFileSettle()
    }
    
    /**
     * The reason is appended only when it is non-blank, e.g. "Recording failed (code 100): reason"
     * versus "Recording failed (code 100)".
     */
    override fun HBRecorderOnError(errorCode: Int, reason: String?) {
        Log.e(TAG, "Recording error - code: $errorCode, reason: $reason")
        isRecording = false
        currentFileName = null
        val message = buildString {
            append("Recording failed (code $errorCode)")
            if (!reason.isNullOrBlank()) {
                append(": $reason")
            }
        }
        deliverResult(VoiceOverRecordingResult.Failure(message))
    }

    /**
     * Pause and resume events need no handling here.
     */
    override fun HBRecorderOnPause() {}

    override fun HBRecorderOnResume() {}

    /**
     * Polls every 200 ms until two consecutive reads give the same non-zero size. The first read
     * can never settle because lastLength starts at -1. For example, reads of 500, 800 and 800
     * bytes settle on the third poll, at about 400 ms. If the deadline passes first, after roughly
     * ten polls, the newest file found is still used as long as it is non-empty.
     */
    private fun finalizeWithFileSettle() {
        val deadline = System.currentTimeMillis() + SETTLE_MAX_MS
        var lastLength = -1L
        val poller = object : Runnable {
            override fun run() {
                val file = findRecentRecordingFile()
                val length = file?.length() ?: 0L
                val settled = length > 0L && length == lastLength
                val timedOut = System.currentTimeMillis() >= deadline

                if (settled || timedOut) {
                    // Checked again because a timeout can be reached with no file, or with an
                    // empty one.
                    if (file != null && file.exists() && file.length() > 0L) {
                        deliverResult(VoiceOverRecordingResult.Success(file.absolutePath))
                    } else {
                        Log.e(TAG, "No valid recorded file found in $outputPath")
                        deliverResult(VoiceOverRecordingResult.Failure("Recording completed but no output file was produced"))
                    }
                } else {
                    lastLength = length
                    mainHandler.postDelayed(this, SETTLE_POLL_INTERVAL_MS)
                }
            }
        }
        // Kept so that deliverResult, stopRecording or reset can remove a poll that is still
        // queued.
        settlePollRunnable = poller
        mainHandler.post(poller)
    }

    private fun deliverResult(result: VoiceOverRecordingResult) {
        // The first result wins; any later calls, for example from the timeout after an error, are
        // dropped.
        if (callbackInvoked) return
        callbackInvoked = true
        cancelPendingRunnables()
        val callback = recordingCallback
        // Cleared before the callback is invoked, so the callback can immediately start another
        // recording and stop it with a new callback.
        recordingCallback = null
        callback?.invoke(result)
    }
    
    private fun findRecentRecordingFile(): File? {
        // First, try the exact expected file path
        expectedFilePath?.let { path ->
            val expectedFile = File(path)
            // An existing but empty file does not count here, which makes the search fall through
            // to the directory scan.
            if (expectedFile.exists() && expectedFile.length() > 0) {
                return expectedFile
            }
        }
        
        // If expected file not found, look for any recording files
        val recentInMain = findRecentInDir(File(outputPath))
        // The main output folder is scanned before the alternative locations.
        return recentInMain ?: searchAlternativeDirectories()
    }
    
    /**
     * Accepts only files with a video extension, compared case-insensitively, that are non-empty
     * and modified at or after recordingStartTime, and returns the one modified most recently.
     */
    private fun findRecentInDir(dir: File): File? {
        if (!dir.exists() || !dir.isDirectory) return null
        // listFiles returns null when the directory cannot be read; that case is treated the same
        // as no match.
        val files = dir.listFiles() ?: return null
        if (files.isEmpty()) return null
        
        // Look for recording files by common video extensions
        val recordingFiles = files.filter { file ->
            val name = file.name.lowercase()
            (name.endsWith(".mp4") || name.endsWith(".mkv") || name.endsWith(".avi") || 
             name.endsWith(".mov") || name.endsWith(".3gp") || name.endsWith(".webm")) &&
            file.lastModified() >= recordingStartTime &&
            file.length() > 0 // Must have some content
        }
        
        // Return the most recently modified recording file
        return recordingFiles.maxByOrNull { it.lastModified() }
    }
    
    private fun searchAlternativeDirectories(): File? {
        // Fallback directories where the recording may have been written
        val searchDirs = listOf(
            File(context.getExternalFilesDir(null), "video"),
            File(context.getExternalFilesDir(null), "Movies"),
            File(context.filesDir, "video"),
            File(context.cacheDir, "video"),
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ScreenRecords"),
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ScreenRecords"),
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "HBRecorder")
        )
        // Folders are tried in list order, and the first folder with any match wins, even if a
        // later folder holds a newer file.
        for (dir in searchDirs) {
            val match = findRecentInDir(dir)
            if (match != null) return match
        }
        return null
    }
    
    /**
     * Drops any pending stop callback and cancels the timeout and poll, so a stop in progress
     * never reports a result; HBRecorder itself is not stopped here.
     */
    fun reset() {
        currentFileName = null
        expectedFilePath = null
        recordingStartTime = 0L
        isRecording = false
        recordingCallback = null
        callbackInvoked = false
        cancelPendingRunnables()
        Log.d(TAG, "VoiceOverManager state reset")
    }
}
