package com.velnevo.video_analysis_tool.ui.editor

import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Real frame timestamps for one clip.
 *
 * Stepping by these presentation times instead of one nominal `1000/frameRate` interval keeps
 * frame positions exact for footage whose frame intervals are not uniform.
 */
class FrameTimeline private constructor(
    /** Sorted ascending, in milliseconds. Index `i` is the time of the i-th frame. */
    private val timesMs: LongArray,
) {
    val size: Int get() = timesMs.size

    /** Index of the last frame at or before [positionMs]; 0 before the first, non-negative always. */
    fun indexAt(positionMs: Long): Int {
        val exact = timesMs.binarySearch(positionMs)
        // A miss returns -(insertionPoint) - 1, and the frame before the insertion point is the
        // last one not after positionMs. For times [0, 33, 67] and 50, the result is -3, the
        // insertion point 2, the index 1 (33 ms).
        val index = if (exact >= 0) exact else (-exact - 1) - 1
        return index.coerceAtLeast(0)
    }

    /**
     * Timestamp of the frame [steps] frames from the one at [fromMs] (negative = backward),
     * wrapping around both ends of the timeline.
     */
    fun advance(fromMs: Long, steps: Long): Long? {
        if (timesMs.isEmpty()) return null
        // floorMod keeps backward steps in range: from index 0, -1 step over 3 frames lands on
        // index 2.
        val next = Math.floorMod(indexAt(fromMs) + steps, timesMs.size.toLong()).toInt()
        return timesMs[next]
    }

    /** Timestamp of the last frame, or null when there are no frames. */
    fun lastFrameMs(): Long? = timesMs.lastOrNull()

    /** Time of the frame at or before [positionMs], or null when there are no frames. */
    fun frameAt(positionMs: Long): Long? =
        if (timesMs.isEmpty()) null else timesMs[indexAt(positionMs)]

    /** Real interval of the decoded frame containing [positionMs], or null when unavailable. */
    fun frameDurationAt(positionMs: Long): Double? {
        if (timesMs.size < 2) return null
        // Clamped so index + 1 exists; at or past the last frame this reports the final interval.
        val index = indexAt(positionMs).coerceAtMost(timesMs.size - 2)
        val interval = (timesMs[index + 1] - timesMs[index]).toDouble()
        // Duplicate timestamps give a zero interval, reported as null so callers use the nominal
        // rate.
        return interval.takeIf { it > 0.0 }
    }

    fun averageFrameDurationMs(): Double? {
        if (timesMs.size < 2) return null
        // Span over gaps, e.g. 31 frames from 0 to 1000 ms give 1000 / 30 ≈ 33.3 ms.
        val duration = (timesMs.last() - timesMs.first()).toDouble() /
            (timesMs.size - 1)
        return duration.takeIf { it > 0.0 }
    }

    companion object {
        private const val TAG = "FrameTimeline"

        /**
         * Upper bound on how many samples we will index before giving up and falling back to the
         * nominal rate.
         */
        const val MAX_FRAMES = 600_000

        private const val INITIAL_CAPACITY = 4_096

        fun of(timesMs: LongArray): FrameTimeline {
            // Copied, so the caller's array is not reordered; binarySearch needs ascending order.
            val sorted = timesMs.copyOf().also { it.sort() }
            return FrameTimeline(sorted)
        }

        /**
         * Builds the index from one clip's container metadata, or returns null when the real
         * timings cannot be obtained, so the caller can fall back to the nominal rate.
         *
         * Selects the video track, then walks its samples with advance(). Samples at or after
         * [endUs] are left out; null indexes the whole file.
         */
        fun load(path: String, endUs: Long? = null): FrameTimeline? {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(path)
                val track = videoTrackIndex(extractor) ?: run {
                    SentryLogcatAdapter.w(TAG, "No video track in $path")
                    return null
                }
                extractor.selectTrack(track)

                val times = ArrayList<Long>(INITIAL_CAPACITY)
                while (true) {
                    val presentationUs = extractor.sampleTime
                    if (presentationUs < 0) break // end of stream
                    if (endUs != null && presentationUs >= endUs) break
                    // Microseconds are truncated to whole milliseconds.
                    times += presentationUs / 1000
                    // Nothing is returned rather than a partial index past the limit.
                    if (times.size > MAX_FRAMES) {
                        SentryLogcatAdapter.w(TAG, "Over $MAX_FRAMES frames; falling back to the nominal rate")
                        return null
                    }
                    if (!extractor.advance()) break
                }
                if (times.isEmpty()) return null

                // Sample times need not arrive in presentation order, and indexAt's binarySearch
                // requires ascending order.
                val result = times.toLongArray().also { it.sort() }
                Log.d(TAG, "Indexed ${result.size} frames from $path")
                return FrameTimeline(result)
            } catch (exception: Exception) {
                SentryLogcatAdapter.w(TAG, "Could not index frames in $path", exception)
                return null
            } finally {
                // A failing release is ignored so it cannot replace the result or the logged
                // failure.
                runCatching { extractor.release() }
            }
        }

        private fun videoTrackIndex(extractor: MediaExtractor): Int? {
            for (index in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                // The first track with a video MIME type is used; others are ignored.
                if (mime?.startsWith("video/") == true) return index
            }
            return null
        }
    }
}
