/*
 * Detects a recording whose sample data is damaged partway through and works out how much of it
 * can still be played. inspect scans the file's top-level boxes and loads moov through Box.parse.
 * It reads the tracks, lets firstDamageUs find the cut time in microseconds, and passes that time
 * to TruncatedMoov.build for the patched moov bytes. Outcomes, including null, are cached per
 * path, length and modification time.
 */
package com.velnevo.video_analysis_tool.utils

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

class DamagedRecording private constructor(
    val playableUs: Long,
    val durationUs: Long,
    val moovOffset: Long,
    val patchedMoov: ByteArray,
    val fileLength: Long,
) {
    val playableMs: Long get() = playableUs / 1000
    val durationMs: Long get() = durationUs / 1000

    companion object {
        /**
         * 32 shl 20 is 33,554,432 bytes, the largest moov that will be read into memory.
         */
        private const val MAX_MOOV_BYTES = 32 shl 20

        fun message(playableMs: Long): String {
            val seconds = playableMs / 1000.0

            // For example, 45300 ms gives "45.3 seconds" and 125000 ms gives "2:05".
            val length = if (seconds < 60) {
                "%.1f seconds".format(Locale.US, seconds)
            } else {
                "%d:%02d".format(Locale.US, (playableMs / 1000).toInt() / 60, (playableMs / 1000).toInt() % 60)
            }

            return "Part of this video was damaged while recording. Showing the first $length."
        }

        /**
         * The wrapper lets a cached null result be told apart from a missing key.
         */
        private class Result(val damage: DamagedRecording?)

        // Small access-ordered LRU cache keyed by path, length and modification time.
        private val cache = object : LinkedHashMap<String, Result>(8, 0.75f, true) {
            /**
             * Access order makes every get reorder the map, so reads are locked too. A ninth entry
             * evicts the least recently used one.
             */
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Result>?) = size > 8
        }

        fun inspect(file: File): DamagedRecording? {
            val key = "${file.absolutePath}:${file.length()}:${file.lastModified()}"
            synchronized(cache) { cache[key] }?.let { return it.damage }

            // Lookup and store take the lock separately, so concurrent callers may both inspect
            // one file. Any exception while reading yields null.
            val info = try {
                RandomAccessFile(file, "r").use { inspect(it) }
            } catch (e: Exception) {
                null
            }

            synchronized(cache) { cache[key] = Result(info) }

            return info
        }

        internal fun inspect(raf: RandomAccessFile): DamagedRecording? {
            val fileLength = raf.length()
            var pos = 0L
            var moov: Pair<Long, Long>? = null

            while (pos + 8 <= fileLength) {
                raf.seek(pos)

                var size = raf.readInt().toLong() and 0xFFFFFFFFL
                val type = raf.readInt()

                if (size == 1L) size = raf.readLong()

                // A top-level box with size 0, below 8, or past the file end rejects the whole
                // file. If several moov boxes appear, the last one is used.
                when {
                    size == 0L -> return null
                    size < 8 -> return null
                    pos + size > fileLength -> return null
                }

                if (type == MOOV) moov = pos to size

                pos += size
            }

            val (offset, size) = moov ?: return null
            if (size > MAX_MOOV_BYTES) return null

            val bytes = ByteArray(size.toInt())
            raf.seek(offset)
            raf.readFully(bytes)

            // The array holds exactly the moov box, so single() throws if parsing finds any other
            // count of boxes.
            val moovBox = Box.parse(bytes, 0, bytes.size).single()
            val mvhd = moovBox.child(MVHD) ?: return null
            val timescale = mvhdTimescale(bytes, mvhd)
            val tracks = moovBox.children(TRAK).map { Track.read(bytes, it) }
            val video = tracks.firstOrNull { it.handler == VIDE } ?: return null
            if (video.sampleCount == 0) return null

            val tearUs = firstDamageUs(raf, tracks) ?: return null
            val durationUs = tracks.maxOf { it.endUs() }
            if (video.keptBefore(tearUs) == 0) return null

            val patched = TruncatedMoov.build(bytes, moovBox, tracks, timescale, tearUs)
            return DamagedRecording(tearUs, durationUs, offset, patched, fileLength)
        }

        // Walks all samples in file order; the first unreadable video sample marks the damage,
        // and playback is cut at the earliest presentation time from the last good position on.
        private fun firstDamageUs(raf: RandomAccessFile, tracks: List<Track>): Long? {
            val verdicts = ArrayList<Sample>()

            for (track in tracks) {
                // Tracks whose checker is null are left out of the walk.
                val check = track.checker(raf) ?: continue

                for (i in 0 until track.sampleCount) {
                    verdicts += Sample(track, i, track.offsets[i], check)
                }
            }

            verdicts.sortBy { it.offset }

            fun Sample.isVideo() = track.handler == VIDE
            fun Sample.isIntact() = check(track.sizes[index], offset)

            val tear = verdicts.indices.firstOrNull { verdicts[it].isVideo() && !verdicts[it].isIntact() } ?: return null
            val prevVideo = (tear - 1 downTo 0).firstOrNull { verdicts[it].isVideo() } ?: -1

            // Example in file order: V0 ok, A1 ok, A2 bad, V3 bad. Here tear is 3 and prevVideo is
            // 0, so c=1 is skipped and c=2 fails. lastGood is A1's offset, and the result is the
            // smallest presentation time among A1 and all later samples.
            for (c in prevVideo + 1..tear) {
                if (c != tear && verdicts[c].isIntact()) continue

                // When c is 0 there is no earlier entry, so the failing entry's own offset is
                // used.
                val lastGood = verdicts[maxOf(c - 1, 0)].offset

                return verdicts.asSequence()
                    .filter { it.offset >= lastGood }
                    .minOf { it.track.ptsUs(it.index) }
            }

            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }

        private class Sample(val track: Track, val index: Int, val offset: Long, val check: (Int, Long) -> Boolean)

        private fun mvhdTimescale(b: ByteArray, mvhd: Box): Long {
            var pos = mvhd.body
            val version = b[pos].toInt()
            // Skip version/flags and the creation/modification times (64-bit in version 1).
            pos += 4 + if (version == 1) 16 else 8

            return u32(b, pos)
        }
    }
}
