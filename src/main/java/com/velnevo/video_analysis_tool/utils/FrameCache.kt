/*
 * Runs frame extraction for each video id on a background IO scope through VideoDecoder, and keeps
 * each finished frame list for lookups by id and by nearest timestamp. extractFramesForVideo
 * registers a decoder in pendingDecoders before launching it. When that decoder completes, its
 * callback moves the frames into videoCache and reports them only if the same decoder is still
 * registered, so a run that was replaced or cleared is dropped. clearCache unregisters pending
 * decoders at once but deletes frame files and cached entries later, on the scope. Lookups return
 * null until an id's extraction has completed.
 */
package com.velnevo.video_analysis_tool.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FrameCache {

    data class CachedVideo(
        val uri: Uri,
        val decoder: VideoDecoder,
        val frames: List<VideoDecoder.FrameData>
    )

    /**
     * Finished extractions keyed by video id. Decoder callbacks write to it, lookups read it, and
     * clearCache empties it.
     */
    private val videoCache = ConcurrentHashMap<String, CachedVideo>()
    /**
     * Holds the decoder currently running for each id, which the completion callback checks to see
     * whether it is still current. Puts and removes lock on this map, so a replacement cannot
     * interleave with the remove-then-cache step.
     */
    private val pendingDecoders = ConcurrentHashMap<String, VideoDecoder>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "FrameCache"
        /**
         * Half-width of the window in isFrameCloseEnough. A frame at 1000 ms matches positions 750
         * through 1250, both ends included.
         */
        private const val FRAME_TOLERANCE_MS = 250L
    }

    fun extractFramesForVideo(
        context: Context,
        videoId: String,
        uri: Uri,
        onProgress: (Int) -> Unit = {},
        onComplete: (List<VideoDecoder.FrameData>) -> Unit = {}
    ) {
        // Only finished extractions are cached; a second call for the same id before the first
        // completes cancels the earlier decoder and starts another.
        val existing = videoCache[videoId]
        if (existing != null) {
            onComplete(existing.frames)
            return
        }

        // The completion callback stores the decoder itself, so it is declared before it is built.
        lateinit var decoder: VideoDecoder
        decoder = VideoDecoder(
            context = context,
            uri = uri,
            onProgress = onProgress,
            onExtractionComplete = { frames ->
                val isCurrent = synchronized(pendingDecoders) {
                    // The two-argument remove succeeds only while this exact decoder is mapped. If
                    // a later call replaced it, or clearCache removed it, the remove returns
                    // false, and nothing is cached or reported.
                    pendingDecoders.remove(videoId, decoder).also { current ->
                        if (current) videoCache[videoId] = CachedVideo(uri, decoder, frames)
                    }
                }
                if (isCurrent) onComplete(frames)
            }
        )
        // put returns the previous decoder for this id, if there was one, and that decoder is
        // cancelled after the lock is released.
        synchronized(pendingDecoders) { pendingDecoders.put(videoId, decoder) }?.cancelExtraction()

        // Registration happens before the launch, so the callback finds its own entry unless it
        // was replaced or cleared in the meantime.
        scope.launch {
            decoder.extractFrames()
        }
    }

    fun getFramesForVideo(videoId: String): List<VideoDecoder.FrameData>? {
        return videoCache[videoId]?.frames
    }

    /**
     * Linear scan over every frame. On a tie, minByOrNull keeps the earlier frame in list order.
     * Returns null for an unknown id or an empty list.
     */
    fun getClosestFrame(videoId: String, positionMs: Long): VideoDecoder.FrameData? {
        val cachedVideo = videoCache[videoId] ?: return null

        return cachedVideo.frames.minByOrNull { frame ->
            abs(frame.timestampMs - positionMs)
        }
    }

    fun getFrameBitmap(frameData: VideoDecoder.FrameData): Bitmap? {
        return try {
            // decodeFile returns null when the file cannot be decoded. The catch handles
            // exceptions thrown instead.
            BitmapFactory.decodeFile(frameData.filePath)
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to decode frame bitmap", e)
            null
        }
    }

    fun isFrameCloseEnough(frameData: VideoDecoder.FrameData, positionMs: Long): Boolean {
        return frameData.timestampMs in (positionMs - FRAME_TOLERANCE_MS)..(positionMs + FRAME_TOLERANCE_MS)
    }

    fun clearCache(videoId: String? = null) {
        // Cancellation here is synchronous, so a completion arriving after this call finds no
        // pending entry and is discarded.
        synchronized(pendingDecoders) {
            if (videoId != null) {
                pendingDecoders.remove(videoId)?.cancelExtraction()
            } else {
                pendingDecoders.keys.forEach { id -> pendingDecoders.remove(id)?.cancelExtraction() }
            }
        }
        // File deletion and cache removal run later on IO. Until they do, lookups can still return
        // the old frames.
        scope.launch {
            if (videoId != null) {
                val cachedVideo = videoCache[videoId]
                if (cachedVideo != null) {
                    cachedVideo.frames.forEach { frame ->
                        try {
                            File(frame.filePath).delete()
                        } catch (e: Exception) {
                            SentryLogcatAdapter.w(TAG, "Failed to delete frame file: ${frame.filePath}", e)
                        }
                    }
                    cachedVideo.decoder.cancelExtraction()
                }
                videoCache.remove(videoId)
            } else {
                videoCache.values.forEach { cachedVideo ->
                    cachedVideo.frames.forEach { frame ->
                        try {
                            File(frame.filePath).delete()
                        } catch (e: Exception) {
                            SentryLogcatAdapter.w(TAG, "Failed to delete frame file: ${frame.filePath}", e)
                        }
                    }
                    cachedVideo.decoder.cancelExtraction()
                }
                videoCache.clear()
            }
        }
    }

    /**
     * Both clearing and this cancellation are launched on the scope. This loop cancels the
     * decoders of whatever cached entries remain when it runs.
     */
    fun releaseResources() {
        clearCache()
        scope.launch {
            videoCache.values.forEach { cachedVideo ->
                cachedVideo.decoder.cancelExtraction()
            }
        }
    }
}
