package com.velnevo.video_analysis_tool.utils

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Rewrites a video's moov box so it describes only a retained leading span of the media.
 *
 * Everything that is not a duration or a sample table is copied byte for byte. Each kept track
 * gets a freshly built sample table, and tracks that keep no samples are left out.
 */
class TruncatedMoov private constructor(
    private val fileBytes: ByteArray,
    private val tracks: Map<Int, Track>,
    private val kept: Map<Int, Int>,
    private val movieTimescale: Long,
) {
    /** A track's state after the keep boundary passes through it. */
    private class Cut(
        val track: Track,
        val samples: Int,
        val mediaDuration: Long,
        val trackDuration: Long,
    )

    /**
     * Keyed by each trak box's start offset, the same key emit uses when it reaches that trak.
     */
    private val cuts: Map<Int, Cut> = tracks.mapValues { (id, track) ->
        val samples = kept.getValue(id)
        val mediaDuration = track.durations.take(samples).sum()
        /**
         * Converts media units to movie units, multiplying first to keep precision. For example,
         * 180000 at timescale 90000 with movie timescale 1000 gives 2000.
         */
        val trackDuration = movieTimescale * mediaDuration / track.timescale
        Cut(track, samples, mediaDuration, trackDuration)
    }

    /** `mvhd`.duration: the longest kept track. Tracks with nothing left don't count. */
    private val movieDuration: Long =
        cuts.values.filter { it.samples > 0 }.maxOfOrNull { it.trackDuration } ?: 0

    private fun emit(box: Box, out: ByteArrayOutputStream, cut: Cut?) {
        when {
            // A track that keeps no samples is omitted entirely.
            box.type == TRAK -> {
                // Every trak in the moov must be in tracks, or getValue throws.
                val cut = cuts.getValue(box.start)
                if (cut.samples > 0) container(box, out) { o, c -> emit(c, o, cut) }
            }
            // mvhd sits outside any trak, so it is matched before the per-track cases.
            box.type == MVHD -> out.write(withDuration(box, movieDuration, 16, 24))
            // These cases apply only inside a kept trak. Elsewhere the same box types fall through
            // and are copied.
            box.type == TKHD && cut != null -> out.write(withDuration(box, cut.trackDuration, 20, 28))
            box.type == MDHD && cut != null -> out.write(withDuration(box, cut.mediaDuration, 16, 24))
            box.type == ELST && cut != null -> out.write(clampedEdits(box, cut.trackDuration))
            box.type == STBL && cut != null -> sampleTable(box, cut, out)
            // Containers are rebuilt rather than copied, because a child's size may change.
            box.children.isNotEmpty() -> container(box, out) { o, c -> emit(c, o, cut) }
            else -> out.write(fileBytes, box.start, box.end - box.start)
        }
    }

    /** Rewrites a container from what [each] writes for its children. */
    private fun container(box: Box, out: ByteArrayOutputStream, each: (ByteArrayOutputStream, Box) -> Unit) {
        val body = ByteArrayOutputStream()
        for (child in box.children) each(body, child)
        writeBox(out, box.type, body.toByteArray())
    }

    /** v0 = 32-bit field, v1 = 64-bit; same layout across the mvhd/tkhd/mdhd families. */
    private fun withDuration(box: Box, value: Long, v0At: Int, v1At: Int): ByteArray {
        val bytes = fileBytes.copyOfRange(box.start, box.end)
        val b = box.body - box.start
        val buf = ByteBuffer.wrap(bytes)
        // Version 1 stores a 64-bit duration at v1At. Otherwise a 32-bit one sits at v0At and
        // saturates at 0xFFFFFFFF.
        if (bytes[b].toInt() == 1) buf.putLong(b + v1At, value)
        else buf.putInt(b + v0At, value.coerceAtMost(0xFFFFFFFFL).toInt())
        return bytes
    }

    /**
     * Clamps the edits' durations so that together they never exceed [trackDuration].
     *
     * The budget spans edits: each edit takes what it can of what the earlier ones left.
     */
    private fun clampedEdits(box: Box, trackDuration: Long): ByteArray {
        val bytes = fileBytes.copyOfRange(box.start, box.end)
        val b = box.body - box.start
        val buf = ByteBuffer.wrap(bytes)
        val wide = bytes[b].toInt() == 1
        var remaining = trackDuration
        val count = u32(bytes, b + 4).toInt()
        // A v1 entry is an 8-byte duration, an 8-byte media time and a 4-byte rate. A v0 entry
        // uses 4, 4 and 4 bytes.
        val e = if (wide) 20 else 12
        for (i in 0 until count) {
            val at = b + 8 + i * e
            // For example, a budget of 100 turns edits 60 and 60 into 60 and 40. Any later edit
            // becomes 0. Media times are untouched.
            val duration = (if (wide) buf.getLong(at) else u32(bytes, at)).coerceAtMost(remaining)
            if (wide) buf.putLong(at, duration) else buf.putInt(at, duration.toInt())
            remaining -= duration
        }
        return bytes
    }

    private fun sampleTable(stbl: Box, cut: Cut, out: ByteArrayOutputStream) {
        val track = cut.track
        val n = cut.samples
        val body = ByteArrayOutputStream()

        // Boxes that don't index samples are carried forward unchanged.
        for (child in stbl.children) {
            // Carried-over boxes come first, then the rebuilt ones in a fixed order. Any stco or
            // stz2 is replaced by co64 and stsz.
            if (child.type !in SAMPLE_INDEXED) {
                body.write(fileBytes, child.start, child.end - child.start)
            }
        }

        // Equal neighbours collapse into one run, so 512, 512, 512, 1024 becomes (3, 512) and (1,
        // 1024).
        val runs = runs(LongArray(n) { track.durations[it] })
        writeFullBox(body, STTS, 0, 4 + runs.size * 8) {
            putInt(runs.size)
            for ((count, delta) in runs) {
                putInt(count)
                putInt(delta.toInt())
            }
        }

        // The original ctts version is kept rather than assumed.
        track.compositionOffsets?.let { offsets ->
            val version = fileBytes[stbl.child(CTTS)!!.body].toInt()
            val offsetRuns = runs(LongArray(n) { offsets[it] })
            writeFullBox(body, CTTS, version, 4 + offsetRuns.size * 8) {
                putInt(offsetRuns.size)
                for ((count, delta) in offsetRuns) {
                    putInt(count)
                    putInt(delta.toInt())
                }
            }
        }

        track.syncSamples?.let { syncs ->
            val kept = syncs.filter { it < n }
            writeFullBox(body, STSS, 0, 4 + kept.size * 4) {
                putInt(kept.size)
                // Sync indices are 0-based but stss numbers samples from 1.
                for (i in kept) putInt(i + 1)
            }
        }

        // sample_size 0: every sample's size is listed.
        writeFullBox(body, STSZ, 0, 8 + n * 4) {
            putInt(0).putInt(n)
            for (i in 0 until n) putInt(track.sizes[i])
        }

        // One sample per chunk.
        writeFullBox(body, STSC, 0, 16) {
            // Entry count 1, then first chunk 1, one sample per chunk and sample description 1 for
            // every chunk.
            putInt(1).putInt(1).putInt(1).putInt(1)
        }

        // co64 unconditionally, one chunk offset per sample.
        writeFullBox(body, CO64, 0, 4 + n * 8) {
            putInt(n)
            // Each sample is its own chunk, so its file offset is the chunk offset. 64-bit entries
            // fit offsets past 4 GiB.
            for (i in 0 until n) putLong(track.offsets[i])
        }

        writeBox(out, STBL, body.toByteArray())
    }

    private fun runs(values: LongArray): List<Pair<Int, Long>> {
        val result = mutableListOf<Pair<Int, Long>>()
        for (v in values) {
            if (result.isNotEmpty() && result.last().second == v) {
                // Pairs are immutable, so the last run is replaced with its count plus one.
                result[result.size - 1] = result.last().first + 1 to v
            } else {
                result += 1 to v
            }
        }
        return result
    }

    companion object {
        /** Builds a moov describing only the samples each track keeps before [cutUs]. */
        fun build(
            b: ByteArray,
            moov: Box,
            tracks: List<Track>,
            movieTimescale: Long,
            cutUs: Long,
        ): ByteArray {
            val byStart = tracks.associateBy { it.box.start }
            val kept = tracks.associate { it.box.start to it.keptBefore(cutUs) }
            val out = TruncatedMoov(b, byStart, kept, movieTimescale)
                .run { ByteArrayOutputStream(b.size).also { emit(moov, it, null) }.toByteArray() }
            return out
        }

        /**
         * The boxes that describe individual samples, and therefore must be rebuilt whole
         * rather than carried over.
         */
        private val SAMPLE_INDEXED = setOf(STTS, CTTS, STSS, STSZ, STZ2, STSC, STCO, CO64, SDTP, SBGP)
    }
}
