package com.velnevo.video_analysis_tool.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VideoDecoder class
 *
 * This class is responsible for decoding a video into individual frames scaled by frameQuality.
 * It does the following:
 *
 * 1. Initializes a MediaExtractor to parse the video and find the first video track.
 * 2. Initializes a MediaCodec (decoder) whose output is directed to an input Surface (decoderSurface)
 *    obtained from a GLFrameCapturer instance.
 * 3. The GLFrameCapturer sets up an EGL environment on a dedicated GL thread, creates a SurfaceTexture
 *    (textureId) for the decoder, and renders each decoded frame into it. Then it draws that SurfaceTexture
 *    into an off-screen FBO at a scaled size (thumbWidth/thumbHeight). For each frame:
 *       - It calls updateTexImage(), grabs the bitmap via glReadPixels,
 *       - Saves it to a file via coroutines on IO,
 *       - And calls recycle() on the bitmap in a finally{} so we don't leak memory.
 * 4. The FrameData objects (timestamp + file path) are stored in a list (frames).
 * 5. The extraction process pumps the decoder until end-of-stream is reached.
 *    If a valid frame cache exists for uniqueId, the cached frames are loaded instead.
 *
 * @param context The application context.
 * @param uri The URI of the video.
 * @param onProgress Callback to update extraction progress (expects values 0..100).
 * @param onExtractionComplete Callback invoked with the extracted frames when extraction finishes.
 * @param uniqueId Identifier of the per-video frame cache directory.
 * @param frameQuality Scale factor applied to the saved frames.
 */
class VideoDecoder(
    private val context: Context,
    private val uri: Uri,
    private val onProgress: (Int) -> Unit,
    private val onExtractionComplete: (List<FrameData>) -> Unit,
    private val uniqueId: String? = null,
    private val frameQuality: Float = 1.0f
) {
    // Video metadata
    var durationUs: Long = 0

    // Extraction coroutine scope
    private val extractionScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Dedicated GL thread for GL-related work
    val glThread = HandlerThread("GLThread").apply { start() }
    val glHandler = Handler(glThread.looper)
    /**
     * Coroutines on glDispatcher all run on the single GL thread. The EGL context is made current
     * only there, so initGL, captureFrame and release must all go through this dispatcher or
     * glHandler.
     */
    val glExecutor: Executor = Executor { glHandler.post(it) }
    val glDispatcher: CoroutineDispatcher = glExecutor.asCoroutineDispatcher()

    // Data class to hold information about each extracted frame.
    data class FrameData(
        val timestampMs: Long,
        val filePath: String
    )

    // List to store extracted frames.
    val frames = mutableListOf<FrameData>()

    /**
     * firstFrameMs and lastFrameMs are -1 when no file name in the directory yields a timestamp.
     */
    data class CacheInfo(
        val frameCount: Int,
        val firstFrameMs: Long,
        val lastFrameMs: Long,
        val totalSizeBytes: Long,
        val corruptedFileCount: Int,
        val isComplete: Boolean
    )

    // Decoder and extractor.
    var extractor: MediaExtractor
    /**
     * Null until the extraction coroutine creates it. It is never set on the cached-frames path.
     */
    var decoder: MediaCodec? = null
    lateinit var format: MediaFormat
    var width = 0
    var height = 0

    // GLFrameCapturer is a helper that sets up EGL/GL, obtains a decoder input Surface,
    // draws the SurfaceTexture into an off-screen FBO, and then reads back the data to produce thumbnails.
    var glFrameCapturer: GLFrameCapturer? = null

    init {
        // Retrieve video duration via MediaMetadataRetriever.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // Duration metadata is a millisecond string. For example, "5000" becomes 5_000_000 µs.
            // When the value is missing, the duration is 0.
            durationUs = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLong() ?: 0L) * 1000
        } finally {
            retriever.release()
        }

        // Set up the MediaExtractor.
        extractor = MediaExtractor()
        extractor.setDataSource(context, uri, null)
        // Find the first video track.
        val trackCount = extractor.trackCount
        var videoTrackIndex = -1
        for (i in 0 until trackCount) {
            val fmt = extractor.getTrackFormat(i)
            val mime = fmt.getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith("video/")) {
                format = fmt
                videoTrackIndex = i
                break
            }
        }
        // After selecting the track, readSampleData returns only samples from this video track.
        extractor.selectTrack(videoTrackIndex)

        width = format.getInteger(MediaFormat.KEY_WIDTH)  // e.g. 1280
        height = format.getInteger(MediaFormat.KEY_HEIGHT) // e.g. 720

        val fps = if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
            format.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
        // For example, 30 fps gives 33_333_333 ns. When the format has no frame rate, 30 is used.
        val desiredFrameInterval = (1_000_000_000L / fps)
        Log.d("VideoDecoder", "Video FPS: $fps, desired frame interval: $desiredFrameInterval ns")
    }

    /**
     * Releases decoder and GLFrameCapturer resources (including GL context) and
     * deletes the local thumbnail files.
     * Call this when you no longer need the decoder at all.
     */
    fun destroy() {
        // A cancelled CoroutineScope cannot launch again. After this, extractFrames on this
        // instance starts no new work.
        cancelExtraction()

        try {
            extractor.release()
        } catch (e: Exception) {
            SentryLogcatAdapter.e("VideoDecoder", "Error releasing extractor", e)
        }

        decoder?.release()

        // Make sure to release GL resources on the GL thread
        val capturer = glFrameCapturer
        glFrameCapturer = null
        // The local capture keeps the capturer reachable for the posted task after the field is
        // nulled. Posting before quitSafely lets the release run on the GL thread, where the EGL
        // context is current, before the looper exits.
        glHandler.post { capturer?.release() }
        glThread.quitSafely()

        // Wait for the GL thread to finish any remaining work before continuing
        try {
            // If the GL thread has not finished within 1000 ms, destroy carries on and deletes the
            // frame files anyway.
            glThread.join(1000) // Wait up to 1 second
        } catch (e: InterruptedException) {
            SentryLogcatAdapter.e("VideoDecoder", "Error joining GL thread", e)
        }

        // Finally delete the cached thumbnails
        cleanupFrameCache()
    }

    /**
     * Releases decoder and GL resources but does NOT delete the local thumbnail files.
     * Use this if you want to free GL but keep the final cached frames on disk.
     */
    fun releaseResourcesKeepCache() {
        try {
            // A single try covers every step, so an exception from any release skips the steps
            // after it.
            cancelExtraction()

            // Release extractor
            extractor.release()

            // Release decoder
            decoder?.release()

            // Release GLFrameCapturer but don't delete files
            val capturer = glFrameCapturer
            glFrameCapturer = null
            glHandler.post { capturer?.release() }
            glThread.quitSafely()
            // With no timeout, this waits until the GL thread has exited, including the posted
            // capturer release.
            glThread.join()

            // Explicitly don't call cleanupFrameCache() here to preserve frames
            Log.d("VideoDecoder", "Released VideoDecoder resources while preserving frame cache for uniqueId: $uniqueId")
        } catch (e: Exception) {
            SentryLogcatAdapter.e("VideoDecoder", "Error releasing VideoDecoder resources", e)
        }
    }

    /**
     * Internal method to delete local thumbnail .jpg files. */
    private fun cleanupFrameCache() {
        // Use the same directory structure as in saveBitmapToFile
        val cacheDir = if (uniqueId != null) {
            val baseDir = File(context.cacheDir, "frames")
            File(baseDir, uniqueId)
        } else {
            context.cacheDir
        }

        // Only frame_*.jpg files are removed. Without a uniqueId they live directly in
        // context.cacheDir, so the filter leaves other cache files alone.
        cacheDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("frame_") && file.name.endsWith(".jpg")) {
                file.delete()
            }
        }

        // If we have a uniqueId, also check if the directory is now empty and delete it
        if (uniqueId != null && cacheDir.exists()) {
            val filesLeft = cacheDir.listFiles()
            if (filesLeft != null && filesLeft.isEmpty()) {
                // File.delete on a directory succeeds only when it is empty. This branch never
                // touches context.cacheDir itself.
                cacheDir.delete()
            }
        }
    }

    /**
     * Checks if valid cached frames exist for this video
     */
    fun checkExistingCache(): Boolean {
        Log.d("VideoDecoder", "=== CACHE CHECK START ===")

        // Without a uniqueId frames go into the shared cache root, which is never treated as a
        // reusable cache.
        if (uniqueId == null) {
            Log.d("VideoDecoder", "CACHE CHECK FAILED: uniqueId is null")
            return false
        }

        Log.d("VideoDecoder", "CACHE CHECK: Looking for cache with uniqueId='$uniqueId'")

        val baseDir = File(context.cacheDir, "frames")
        val cacheDir = File(baseDir, uniqueId)
        Log.d("VideoDecoder", "CACHE CHECK: Checking directory: ${cacheDir.absolutePath}")
        Log.d("VideoDecoder", "CACHE CHECK: App cache directory: ${context.cacheDir.absolutePath}")

        // Check if directory exists
        if (!cacheDir.exists()) {
            Log.d("VideoDecoder", "CACHE CHECK FAILED: Cache directory does not exist: ${cacheDir.absolutePath}")

            // List all directories in app cache for debugging
            Log.d("VideoDecoder", "CACHE CHECK: Listing parent directory contents:")
            context.cacheDir.listFiles()?.forEach { file ->
                Log.d("VideoDecoder", "  - ${file.name} (${if (file.isDirectory) "DIR" else "FILE, ${file.length()} bytes"})")
            }

            return false
        }

        if (!cacheDir.isDirectory) {
            Log.d("VideoDecoder", "CACHE CHECK FAILED: Cache path exists but is not a directory: ${cacheDir.absolutePath}")
            return false
        }

        // Directory exists - List its contents for debugging
        Log.d("VideoDecoder", "CACHE CHECK: Directory exists, listing contents:")
        cacheDir.listFiles()?.forEach { file ->
            Log.d("VideoDecoder", "  - ${file.name} (${if (file.isDirectory) "DIR" else "FILE, ${file.length()} bytes"})")
        } ?: Log.d("VideoDecoder", "CACHE CHECK: Unable to list directory contents")

        // Count frame files
        val frameFiles = cacheDir.listFiles { file ->
            file.isFile && file.name.startsWith("frame_") && file.name.endsWith(".jpg")
        }

        if (frameFiles == null) {
            Log.d("VideoDecoder", "CACHE CHECK FAILED: Unable to list frame files (null result)")
            return false
        }

        if (frameFiles.isEmpty()) {
            Log.d("VideoDecoder", "CACHE CHECK FAILED: No frame files found in cache directory")
            return false
        }

        Log.d("VideoDecoder", "CACHE CHECK: Found ${frameFiles.size} frame files")
        frameFiles.take(5).forEach { file ->
            Log.d("VideoDecoder", "  Frame file: ${file.name} (${file.length()} bytes)")
        }

        // Validate frame count
        val durationSeconds = durationUs / 1000000L
        // Caps the cache at 120 frames per whole second. For example, 10 s allows 1200.
        // durationSeconds uses integer division, so under one second the cap is 0 and any
        // non-empty cache is rejected.
        val maxExpectedFrames = 120 * durationSeconds
        val actualFrameCount = frameFiles.size

        Log.d("VideoDecoder", "CACHE CHECK: Frame count validation - found: $actualFrameCount, duration: ${durationSeconds}s, expected range: 1-$maxExpectedFrames")

        // Count mismatch logic
        if (actualFrameCount < 1) {
            // Case 1: The cache has no frames
            Log.d("VideoDecoder", "CACHE CHECK FAILED: No frames in cache")
            return false
        } else if (actualFrameCount > maxExpectedFrames) {
            // Case 2: The cache has too many frames
            Log.d("VideoDecoder", "CACHE CHECK FAILED: Too many frames in cache: $actualFrameCount (expected at most $maxExpectedFrames)")
            return false
        }

        // More permissive corruption detection - only fail if ALL files are corrupted
        val corruptedFiles = frameFiles.filter { file ->
            val isSmall = file.length() < 1024 // Very small files are likely corrupted
            isSmall
        }

        // Only fail if ALL files are corrupted
        val allCorrupted = corruptedFiles.size == frameFiles.size && frameFiles.isNotEmpty()

        if (allCorrupted) {
            Log.d("VideoDecoder", "CACHE CHECK FAILED: ALL frame files are corrupted")
            corruptedFiles.take(3).forEach { file ->
                Log.d("VideoDecoder", "  Corrupted file: ${file.name} (${file.length()} bytes)")
            }
            return false
        }

        if (corruptedFiles.isNotEmpty()) {
            Log.d("VideoDecoder", "CACHE CHECK WARNING: Found ${corruptedFiles.size}/${frameFiles.size} potentially corrupted files - accepting partial cache")
        }

        // Validate frame timestamps to detect incomplete extractions
        // Check that we have sufficient frame coverage across the entire video duration
        val sortedFrameFiles = frameFiles.sortedBy { file ->
            try {
                val fileName = file.nameWithoutExtension
                // Names whose suffix does not parse sort last. If the last one fails to parse,
                // lastTimestamp below falls back to 0.
                fileName.substringAfter("frame_").toLongOrNull() ?: Long.MAX_VALUE
            } catch (e: Exception) {
                SentryLogcatAdapter.w("VideoDecoder", "Error parsing timestamp from filename: ${file.name}", e)
                Long.MAX_VALUE
            }
        }

        if (sortedFrameFiles.isNotEmpty()) {
            try {
                val firstFrameFile = sortedFrameFiles.first()
                val lastFrameFile = sortedFrameFiles.last()

                val firstTimestamp = firstFrameFile.nameWithoutExtension.substringAfter("frame_").toLongOrNull() ?: 0L
                val lastTimestamp = lastFrameFile.nameWithoutExtension.substringAfter("frame_").toLongOrNull() ?: 0L
                val videoDurationMs = durationUs / 1000L

                Log.d("VideoDecoder", "CACHE CHECK: Frame timestamp range - first: ${firstTimestamp}ms, last: ${lastTimestamp}ms")
                Log.d("VideoDecoder", "CACHE CHECK: Video duration: ${videoDurationMs}ms")

                // Check that first frame starts near the beginning (within first 1 second)
                val maxStartDelayMs = 1000L // 1 second maximum delay for first frame
                // A cache whose first frame is after 1000 ms is deleted from disk, not just
                // rejected, so the next extraction starts from an empty directory.
                if (firstTimestamp > maxStartDelayMs) {
                    Log.d("VideoDecoder", "CACHE CHECK FAILED: First frame starts too late at ${firstTimestamp}ms (max allowed: ${maxStartDelayMs}ms)")
                    Log.d("VideoDecoder", "CACHE CHECK: Clearing incomplete cache at ${cacheDir.absolutePath}")
                    cacheDir.deleteRecursively()
                    return false
                }

                // Check that we have good coverage - the range should cover at least 80% of the video duration
                val actualCoverageMs = lastTimestamp - firstTimestamp
                // For example, a 10,000 ms video with frames from 0 to 7,500 ms gives 0.75, which
                // fails. With an unknown duration (0) the ratio is 0, but the length check below
                // then skips the test.
                val coverageRatio = if (videoDurationMs > 0) actualCoverageMs.toDouble() / videoDurationMs else 0.0

                Log.d("VideoDecoder", "CACHE CHECK: Frame coverage: ${String.format("%.2f", coverageRatio * 100)}% of video duration")

                // Only enforce coverage check for videos longer than 5 seconds
                if (coverageRatio < 0.8 && videoDurationMs > 5000) {
                    Log.d("VideoDecoder", "CACHE CHECK FAILED: Insufficient frame coverage (${String.format("%.2f", coverageRatio * 100)}% < ${0.8 * 100}%)")
                    Log.d("VideoDecoder", "CACHE CHECK: Clearing incomplete cache at ${cacheDir.absolutePath}")
                    cacheDir.deleteRecursively()
                    return false
                }

                Log.d("VideoDecoder", "CACHE CHECK: Frame validation passed - good coverage from ${firstTimestamp}ms to ${lastTimestamp}ms")

            } catch (e: Exception) {
                SentryLogcatAdapter.w("VideoDecoder", "CACHE CHECK FAILED: Error validating frame timestamps", e)
                // Any failure while validating also deletes the directory, so this check can have
                // side effects on disk.
                cacheDir.deleteRecursively()
                return false
            }
        }

        Log.d("VideoDecoder", "CACHE CHECK SUCCESS: Valid cache found with $actualFrameCount frames")
        Log.d("VideoDecoder", "=== CACHE CHECK END ===")
        return true
    }

    /**
     * Loads cached frames into the frames list
     */
    private fun loadCachedFrames(): List<FrameData> {
        // listFiles returns no fixed order, so frames are sorted by the parsed timestamp. Files
        // whose name has no numeric suffix are skipped.
        if (uniqueId == null) return emptyList()

        val cacheDir = File(File(context.cacheDir, "frames"), uniqueId)
        val frameFiles = cacheDir.listFiles { file ->
            file.isFile && file.name.startsWith("frame_") && file.name.endsWith(".jpg")
        } ?: return emptyList()

        return frameFiles.mapNotNull { file ->
            try {
                val filename = file.nameWithoutExtension
                val timestampMs = filename.substringAfter("frame_").toLongOrNull()
                if (timestampMs != null) {
                    FrameData(timestampMs, file.absolutePath)
                } else {
                    SentryLogcatAdapter.w("VideoDecoder", "Could not parse timestamp from filename: ${file.name}")
                    null
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w("VideoDecoder", "Error processing cached frame file: ${file.name}", e)
                null
            }
        }.sortedBy { it.timestampMs }.also { loadedFrames ->
            Log.d("VideoDecoder", "Loaded ${loadedFrames.size} cached frames from ${cacheDir.absolutePath}")
        }
    }

    /**
     * Inspects ALL frame cache directories and reports their status
     */
    fun inspectAllCaches(): Map<String, CacheInfo> {
        Log.d("VideoDecoder", "=== CACHE INSPECTION START ===")
        val results = mutableMapOf<String, CacheInfo>()

        val baseCacheDir = context.cacheDir
        Log.d("VideoDecoder", "Inspecting cache directory: ${baseCacheDir.absolutePath}")

        // Check the frames directory
        val framesDir = File(baseCacheDir, "frames")
        if (!framesDir.exists()) {
            return results
        }

        val allCacheDirs = framesDir.listFiles { file -> file.isDirectory } ?: return results
        Log.d("VideoDecoder", "Found ${allCacheDirs.size} frame cache directories")

        for (cacheDir in allCacheDirs) {
            val dirName = cacheDir.name
            val info = inspectCacheDirectory(cacheDir)
            results[dirName] = info

            Log.d("VideoDecoder", "Cache '$dirName': ${info.frameCount} frames, first: ${info.firstFrameMs}ms, last: ${info.lastFrameMs}ms, size: ${info.totalSizeBytes} bytes")
        }

        Log.d("VideoDecoder", "=== CACHE INSPECTION END ===")
        return results
    }

    /**
     * Inspects a specific cache directory
     */
    private fun inspectCacheDirectory(cacheDir: File): CacheInfo {
        val frameFiles = cacheDir.listFiles { file ->
            file.isFile && file.name.startsWith("frame_") && file.name.endsWith(".jpg")
        } ?: emptyArray()

        val timestamps = frameFiles.mapNotNull { file ->
            try {
                val filename = file.nameWithoutExtension
                filename.substringAfter("frame_").toLongOrNull()
            } catch (e: Exception) {
                null
            }
        }.sorted()

        val totalSize = frameFiles.sumOf { it.length() }
        val corruptedCount = frameFiles.count { it.length() < 1024 }

        return CacheInfo(
            frameCount = frameFiles.size,
            firstFrameMs = timestamps.firstOrNull() ?: -1,
            lastFrameMs = timestamps.lastOrNull() ?: -1,
            totalSizeBytes = totalSize,
            corruptedFileCount = corruptedCount,
            isComplete = timestamps.firstOrNull()?.let { it <= 10000 } == true // Complete if first frame is within 10 seconds
        )
    }

    /**
     * Clears only corrupted or incomplete caches
     */
    fun clearCorruptedCaches(): Int {
        Log.d("VideoDecoder", "=== CLEARING CORRUPTED CACHES ===")

        val framesDir = File(context.cacheDir, "frames")
        if (!framesDir.exists()) {
            return 0
        }

        val allCacheDirs = framesDir.listFiles { file -> file.isDirectory } ?: return 0
        var clearedCount = 0

        for (cacheDir in allCacheDirs) {
            val info = inspectCacheDirectory(cacheDir)
            // A directory is cleared if any file is under 1024 bytes, if it has no frames, or if
            // it starts after 15,000 ms with fewer than 10 frames. Any small file is enough here,
            // unlike checkExistingCache, which accepts a partial cache.
            val shouldClear = info.corruptedFileCount > 0 ||
                    info.frameCount == 0 ||
                    (info.firstFrameMs > 15000 && info.frameCount < 10) // Very short cache starting late

            if (shouldClear) {
                Log.d("VideoDecoder", "Clearing corrupted cache: ${cacheDir.name} (${info.frameCount} frames, ${info.corruptedFileCount} corrupted)")
                try {
                    cacheDir.deleteRecursively()
                    clearedCount++
                } catch (e: Exception) {
                    SentryLogcatAdapter.w("VideoDecoder", "Failed to clear cache directory: ${cacheDir.name}", e)
                }
            }
        }

        Log.d("VideoDecoder", "Cleared $clearedCount corrupted cache directories")
        return clearedCount
    }

    /**
     * Extracts the video frames. If a valid cache exists for uniqueId, the cached frames are loaded.
     * Otherwise this sets up the GLFrameCapturer (GL/EGL environment), configures the MediaCodec (decoder),
     * and then reads packets from the MediaExtractor until end-of-stream.
     * Each decoded frame is rendered into GL and stored as a scaled thumbnail, and progress is reported.
     */
    fun extractFrames() {
        // Check if we have valid cached frames first
        if (uniqueId != null && checkExistingCache()) {
            Log.d("VideoDecoder", "Loading cached frames for uniqueId: $uniqueId")
            val cachedFrames = loadCachedFrames()
            if (cachedFrames.isNotEmpty()) {
                // Use synchronized block when adding cached frames to frames list
                synchronized(frames) {
                    frames.clear()
                    frames.addAll(cachedFrames)
                }
                Log.d("VideoDecoder", "Loaded ${cachedFrames.size} cached frames, skipping extraction")
                // Call completion callback with cached frames
                extractionScope.launch {
                    onExtractionComplete(cachedFrames)
                }
                return
            }
        }

        extractionScope.launch {
            try {
                // Instantiate GLFrameCapturer here to avoid a null var.
                glFrameCapturer = withContext(glDispatcher) {
                    GLFrameCapturer(context, width, height,
                        { frameData ->
                            // Use synchronized block when adding to frames list
                            synchronized(frames) {
                                frames.add(frameData)
                            }
                        },
                        uniqueId,
                        frameQuality)
                        .apply { initGL() }
                }
                // Get the decoder input Surface from the frame capturer.
                val surface = glFrameCapturer!!.decoderSurface
                if (surface == null) {
                    SentryLogcatAdapter.e("VideoDecoder", "Failed to obtain decoder surface")
                }
                // Non-null because the track was chosen by its mime starting with "video/".
                val mime = format.getString(MediaFormat.KEY_MIME)!!
                // Decoder renders directly into the provided Surface.
                decoder = MediaCodec.createDecoderByType(mime)
                // Configuring with a Surface makes the output buffers carry no CPU-readable
                // pixels. Frames reach the app only through the SurfaceTexture.
                decoder!!.configure(format, surface, null, 0)
                decoder!!.start()

                val bufferInfo = MediaCodec.BufferInfo()
                var inputDone = false
                var decoderDone = false

                // Main loop to feed the decoder and pull raw frames until EOS.
                while (!decoderDone) {
                    if (!inputDone) {
                        // The timeout is 10,000 µs (10 ms). When no input buffer is free, this
                        // pass skips feeding and only drains output.
                        val inIndex = decoder!!.dequeueInputBuffer(10000)
                        if (inIndex >= 0) {
                            val inputBuffer = decoder!!.getInputBuffer(inIndex)
                            val chunkSize = extractor.readSampleData(inputBuffer!!, 0)
                            // A negative size means the extractor has no more samples. One empty
                            // buffer carrying the EOS flag is queued, and inputDone stops any
                            // further feeding.
                            if (chunkSize < 0) {
                                decoder!!.queueInputBuffer(
                                    inIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                inputDone = true
                            } else {
                                val sampleTime = extractor.sampleTime
                                // sampleTime is in µs. It becomes presentationTimeUs on output
                                // and, through the Surface, the SurfaceTexture timestamp used for
                                // the file name.
                                decoder!!.queueInputBuffer(inIndex, 0, chunkSize, sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }

                    // Pump the decoders to render frames directly to GL surfaces.
                    val outIndex = decoder!!.dequeueOutputBuffer(bufferInfo, 10000)
                    if (outIndex >= 0) {
                        // Report progress based on the decoded frame's presentation time
                        val fraction =
                            (bufferInfo.presentationTimeUs.toFloat() / durationUs * 100).toInt()
                        onProgress(fraction.coerceIn(0, 100))

                        // With render = true the output buffer is sent to the SurfaceTexture
                        // rather than read on the CPU. captureFrame then picks it up through
                        // updateTexImage.
                        decoder!!.releaseOutputBuffer(outIndex, true)
                        // The frame reaches the SurfaceTexture asynchronously: capture it once it
                        // has arrived, or updateTexImage latches the previous image again. An
                        // empty buffer (a bare EOS) renders nothing and is not captured.
                        if (bufferInfo.size != 0 && glFrameCapturer!!.awaitNewFrame()) {
                            // Draw frame into GL
                            withContext(glDispatcher) {
                                // withContext suspends the decode loop until the GL thread has drawn
                                // this frame and queued its save. Decoding is therefore paced by GL
                                // readback, and by the save semaphore when three saves are pending.
                                glFrameCapturer!!.captureFrame()
                            }
                        }

                        // An EOS output buffer that carries a frame is still captured before the
                        // loop ends.
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderDone = true
                        }
                    }
                }
                // The last saves run on IO and add their frames from the main thread: wait for them.
                glFrameCapturer!!.awaitPendingSaves()
                // Use synchronized block when creating snapshot of frames list
                val framesCopy = synchronized(frames) { frames.toList() }
                Log.d("VideoDecoder", "Extraction completed successfully with ${framesCopy.size} frames")
                onExtractionComplete(framesCopy) // Notify completion with completed frames list
            } catch (e: Exception) {
                // Cancellation surfaces here as CancellationException and is logged.
                // onExtractionComplete is not called in that case.
                SentryLogcatAdapter.e("VideoDecoder", "Error during extraction", e)
            }
        }
    }

    /**
     * Cancels the extraction process. This method cancels any asynchronous coroutines.
     */
    fun cancelExtraction() {
        // Cancellation is permanent for this scope. In-flight work stops at its next suspension
        // point, such as the withContext around captureFrame.
        extractionScope.cancel()
    }

    /**
     * Nested class implementing off-screen GL rendering to extract scaled thumbnails.
     * It sets up an EGL environment, creates an OES texture via a SurfaceTexture,
     * and uses a framebuffer object (FBO) to scale each decoded frame.
     */
    class GLFrameCapturer(
        private val context: Context,
        private val width: Int,
        private val height: Int,
        private val onFrameCaptured: (FrameData) -> Unit,
        private val uniqueId: String?,
        private val thumbScale: Float = 1f
    ) : SurfaceTexture.OnFrameAvailableListener {

        private var eglDisplay: EGLDisplay? = null
        private var eglContext: EGLContext? = null
        private var eglSurface: EGLSurface? = null
        private var textureId = 0
        private var surfaceTexture: SurfaceTexture? = null
        // The decoder will render into this Surface.
        var decoderSurface: Surface? = null
            private set
        /**
         * While this stays true, onFrameAvailable draws nothing. Each frame is captured exactly
         * once, by captureFrame from the decode loop, rather than also from the listener callback.
         */
        private var manualCaptureMode = true // Set to true to force using manual capture

        // Shader and buffer members...
        private val vertexShaderCode = """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord.xy;
            }
        """.trimIndent()

        private val fragmentShaderCode = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """.trimIndent()

        /**
         * Full-viewport quad in triangle-strip order: top-left, bottom-left, top-right,
         * bottom-right.
         */
        private val squareCoords = floatArrayOf(
            -1f, 1f,
            -1f, -1f,
            1f, 1f,
            1f, -1f
        )
        /**
         * Each texture coordinate pairs with the vertex at the same index in squareCoords. The
         * SurfaceTexture transform matrix is not applied.
         */
        private val textureCoords = floatArrayOf(
            0f, 1f,
            0f, 0f,
            1f, 1f,
            1f, 0f
        )

        private var program = 0

        private val vertexBuffer: FloatBuffer
        private val textureBuffer: FloatBuffer

        // FBO for off-screen downscaled rendering.
        private var fbo = 0
        private var fboTexture = 0
        // Dimensions for the downscaled (thumbnail) image.
        private var thumbWidth = 0
        private var thumbHeight = 0
        private var readBuffer: ByteBuffer? = null

        // Limit concurrent bitmap saves.
        private val maxPendingSaves = 3
        private val saveSemaphore = Semaphore(maxPendingSaves)
        // Released by onFrameAvailable, on the GL thread's looper, for each frame that arrives.
        private val frameAvailable = Semaphore(0)

        // Saved frames, guarded by queueLock.
        private val frameQueue = mutableListOf<FrameData>()
        private val queueLock = Any()

        init {
            // Allocate vertex and texture coordinate buffers.
            vertexBuffer = ByteBuffer.allocateDirect(squareCoords.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply {
                    put(squareCoords)
                    position(0)
                }
            textureBuffer = ByteBuffer.allocateDirect(textureCoords.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply {
                    put(textureCoords)
                    position(0)
                }
        }

        fun initGL() {
            // Set up EGL display
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // Major and minor versions are written to indices 0 and 1 of the same array.
            EGL14.eglInitialize(eglDisplay, version, 0, version, 1)

            // 2. Choose EGL config
            val configAttribs = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,  // ES 2.0
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            // Only one matching config is requested, and configs[0] is used for both the context
            // and the pbuffer.
            EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)

            // 3. Create EGL context
            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            )
            eglContext = EGL14.eglCreateContext(
                eglDisplay,
                configs[0],
                EGL14.EGL_NO_CONTEXT,
                contextAttribs,
                0
            )

            // 4. Create a Pbuffer: width=WxH
            val surfaceAttribs = intArrayOf(
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
            )
            eglSurface = EGL14.eglCreatePbufferSurface(
                eglDisplay,
                configs[0],
                surfaceAttribs,
                0
            )

            // 5. Make the context current
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)

            // --- Create the OES texture & SurfaceTexture ---
            val tex = IntArray(1)
            GLES20.glGenTextures(1, tex, 0)
            textureId = tex[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            // External OES textures have no mipmaps, so the min filter must be NEAREST or LINEAR.
            // With NEAREST, downscaled thumbnails take single texels rather than blending them.
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

            surfaceTexture = SurfaceTexture(textureId).apply {
                setOnFrameAvailableListener(this@GLFrameCapturer)
            }
            decoderSurface = Surface(surfaceTexture)

            // Compile & link shaders
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
            program = GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, vertexShader)
                GLES20.glAttachShader(it, fragmentShader)
                GLES20.glLinkProgram(it)
            }

            // === FBO Setup ===
            // Compute thumbnail dimensions using thumbScale.
            thumbWidth = (width * thumbScale).toInt()
            thumbHeight = (height * thumbScale).toInt()

            // Create FBO and its color attachment texture once.
            val fboArr = IntArray(1)
            GLES20.glGenFramebuffers(1, fboArr, 0)
            fbo = fboArr[0]

            val texArr = IntArray(1)
            GLES20.glGenTextures(1, texArr, 0)
            fboTexture = texArr[0]

            // Initialize the FBO texture storage once. This allocates the texture memory
            // but leaves its contents undefined—this is acceptable since every pixel will be
            // overwritten when we draw into the FBO.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexture)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                thumbWidth,
                thumbHeight,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                null
            )
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

            // Attach the texture to the framebuffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                fboTexture,
                0
            )
            // Unbind FBO until needed.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

            // Preallocate a reusable ByteBuffer for reading pixel data.
            readBuffer = ByteBuffer.allocateDirect(thumbWidth * thumbHeight * 4)
                .order(ByteOrder.nativeOrder())
        }

        private fun loadShader(type: Int, shaderCode: String): Int {
            return GLES20.glCreateShader(type).apply {
                GLES20.glShaderSource(this, shaderCode)
                GLES20.glCompileShader(this)
            }
        }

        override fun onFrameAvailable(st: SurfaceTexture) {
            frameAvailable.release()
            // Only use callback if in automatic mode
            if (!manualCaptureMode) {
                drawFrameAndCapture()
            }
        }

        /**
         * Called off the GL thread, which delivers onFrameAvailable, after releaseOutputBuffer(...,
         * true). False when no frame arrived within 2500 ms.
         */
        fun awaitNewFrame(): Boolean = frameAvailable.tryAcquire(2500, TimeUnit.MILLISECONDS)

        /** Blocks until every save queued so far has finished and reported its frame. */
        fun awaitPendingSaves() {
            saveSemaphore.acquire(maxPendingSaves)
            saveSemaphore.release(maxPendingSaves)
        }

        /**
         * Must run on the GL thread once awaitNewFrame has seen the frame sent by
         * releaseOutputBuffer(..., true) reach the SurfaceTexture.
         */
        fun captureFrame() {
            drawFrameAndCapture()
        }

        /**
         * Main GL routine to update the decoded frame, downscale, then save a thumbnail.
         * Reusable buffers are used for performance.
         */
        private fun drawFrameAndCapture() {
            // 1. Update the texture with the new frame.
            surfaceTexture?.updateTexImage()
            // SurfaceTexture timestamps are in nanoseconds. For example, 33_366_666 ns gives ptsMs
            // 33. Two frames whose timestamps fall in the same millisecond map to the same file
            // name, and the later save overwrites the earlier one.
            val ptsNs = (surfaceTexture?.timestamp ?: 0L)
            val ptsMs = ptsNs / 1_000_000

            // 2. Bind the FBO and set the viewport for a downscaled image.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
            GLES20.glViewport(0, 0, thumbWidth, thumbHeight)

            // 3. Clear the FBO.
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

            // 4. Draw the external texture.
            GLES20.glUseProgram(program)
            val positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
            val texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")

            GLES20.glEnableVertexAttribArray(positionHandle)
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
            GLES20.glEnableVertexAttribArray(texCoordHandle)
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer)

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(positionHandle)
            GLES20.glDisableVertexAttribArray(texCoordHandle)

            // 5. Read back the FBO pixels.
            readBuffer?.run {
                // clear() resets the position to 0 before GL writes. rewind() then lets
                // copyPixelsFromBuffer read from the first byte.
                clear()
                GLES20.glReadPixels(
                    0,
                    0,
                    thumbWidth,
                    thumbHeight,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    this
                )
                rewind()
            }

            // 6. Save to JPEG on IO with a semaphore
            val thumbBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888)
            readBuffer?.let { buffer ->
                thumbBitmap.copyPixelsFromBuffer(buffer)
            }

            // Use a semaphore so we don't create/recycle thumbnails too fast
            saveSemaphore.acquire()
            // This scope is created per frame and is not a child of extractionScope.
            // cancelExtraction therefore does not stop saves that are already queued.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val savedFilePath = saveBitmapToFile(thumbBitmap, ptsMs)
                    val finishedFrame = FrameData(ptsMs, savedFilePath)
                    synchronized(queueLock) {
                        frameQueue.add(finishedFrame)
                    }
                    // Notify the caller on the main thread
                    withContext(Dispatchers.Main) {
                        onFrameCaptured(finishedFrame)
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("VideoDecoder", "Error saving frame", e)
                } finally {
                    // Always release the Bitmap to free native memory
                    if (!thumbBitmap.isRecycled) {
                        thumbBitmap.recycle()
                    }
                    // Release the semaphore so another frame can be processed
                    saveSemaphore.release()
                }
            }

            // 7. Unbind the FBO.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }

        /**
         * Creates a downscaled thumbnail.
         */
        private fun createThumbnail(src: Bitmap, scaleFactor: Float): Bitmap {
            return Bitmap.createScaledBitmap(
                src,
                (src.width * scaleFactor).toInt(),
                (src.height * scaleFactor).toInt(),
                true
            )
        }

        /**
         * Saves the thumbnail as a JPEG file.
         */
        private fun saveBitmapToFile(bitmap: Bitmap, ptsMs: Long): String {
            // Use a per-video folder under the cache directory if a unique identifier is provided
            val cacheDir = uniqueId?.let {
                // mkdirs creates both frames/ and frames/<uniqueId> when they are missing.
                File(File(context.cacheDir, "frames"), it).apply {
                    if (!exists()) mkdirs()
                }
            } ?: context.cacheDir

            // The name is frame_<ptsMs>.jpg. checkExistingCache, loadCachedFrames and
            // inspectCacheDirectory all parse the timestamp back with substringAfter("frame_"), so
            // changing this format breaks cache reuse.
            val filename = "frame_${ptsMs}.jpg"
            val file = File(cacheDir, filename)
            val fos = FileOutputStream(file)
            fos.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
            return file.absolutePath
        }

        /**
         * Releases GL resources.
         */
        fun release() {
            // A null eglDisplay means initGL never ran or release already ran. It is cleared
            // below, so a second call returns here.
            val currentEglDisplay = eglDisplay ?: return

            // Clean up each GL resource if it's valid
            if (textureId != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            }

            if (fboTexture != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(fboTexture), 0)
            }

            if (fbo != 0) {
                GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            }

            // Release surfaces
            decoderSurface?.release()
            surfaceTexture?.release()

            // Set to null to allow GC
            eglDisplay = null

            // Release EGL resources
            EGL14.eglMakeCurrent(currentEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)

            if (eglSurface != null) {
                EGL14.eglDestroySurface(currentEglDisplay, eglSurface)
            }

            if (eglContext != null) {
                EGL14.eglDestroyContext(currentEglDisplay, eglContext)
            }

            EGL14.eglTerminate(currentEglDisplay)

            // Clear all references
            eglSurface = null
            eglContext = null
            decoderSurface = null
            surfaceTexture = null
            readBuffer = null

            // Note: The GL thread quitSafely() call should happen after calling this method
        }
    }
}
