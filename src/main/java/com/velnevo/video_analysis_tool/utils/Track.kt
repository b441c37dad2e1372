package com.velnevo.video_analysis_tool.utils

import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * One media track, fully resolved from moov: per-sample location, timing, and keyframe
 * flags, plus the codec facts needed to verify it. Built through [read].
 */
class Track(
    val box: Box,
    val handler: Int,
    val codec: Int,
    /** NAL length-prefix size for AVC/HEVC video, else 0. */
    val nalLengthSize: Int,
    val timescale: Long,
    val sizes: IntArray,
    val offsets: LongArray,
    val durations: LongArray,
    /** Per-sample composition offsets from ctts; null when absent. */
    val compositionOffsets: LongArray?,
    /** 0-based sample numbers from stss; null when absent. */
    val syncSamples: IntArray?,
) {
    val sampleCount: Int
        get() = sizes.size

    /** Decode time of each sample: the running sum of the preceding durations. */
    private val decodeTimes = run {
        val times = LongArray(sizes.size)
        var decode = 0L
        for (i in times.indices) {
            times[i] = decode
            decode += durations[i]
        }
        times
    }

    /**
     * Presentation time is decode time plus the ctts offset. With durations [1000, 1000] at
     * timescale 1000, sample 1 is at 1000000 us.
     */
    fun ptsUs(i: Int): Long = toUs(decodeTimes[i] + (compositionOffsets?.get(i) ?: 0L))

    /** Sum of all sample durations, in microseconds. */
    fun endUs(): Long = toUs(durations.sum())

    /**
     * Multiplying before dividing keeps sub-second precision; 45000 at timescale 90000 gives
     * 500000.
     */
    fun toUs(t: Long): Long = t * 1_000_000L / timescale

    /** Number of leading samples with presentation time before [cutUs]. */
    fun keptBefore(cutUs: Long): Int {
        var kept = 0
        // Counting stops at the first sample not before the cut, even if a later sample presents
        // earlier.
        while (kept < sampleCount && ptsUs(kept) < cutUs) kept++
        return kept
    }

    /**
     * Per-sample validity check for this track's codec, or null when no rule applies.
     * The predicate receives (size, file offset). Video samples must be tiled by
     * length-prefixed NAL units; AAC samples must have the top three bits of their first
     * byte match the value most common among this track's own samples.
     */
    fun checker(raf: RandomAccessFile): ((Int, Long) -> Boolean)? = when {
        handler == VIDE && nalLengthSize in 1..4 -> ({ size: Int, pos: Long -> nalUnitsFill(raf, pos, size) })
        handler == SOUN && codec == MP4A -> aacChecker(raf)
        else -> null
    }

    /** Length-prefixed NAL units tiling the sample exactly: nonempty units, no trailing bytes. */
    private fun nalUnitsFill(f: RandomAccessFile, pos: Long, size: Int): Boolean {
        // The sample must lie inside the file before any seek is made.
        if (pos < 0 || pos + size > f.length()) return false
        val lenBuf = ByteArray(nalLengthSize)
        var at = 0L
        while (at + nalLengthSize <= size) {
            f.seek(pos + at)
            f.readFully(lenBuf)
            var nalLen = 0L
            // The length prefix is big-endian, nalLengthSize bytes wide.
            for (b in lenBuf) nalLen = nalLen shl 8 or (b.toLong() and 0xFF)
            if (nalLen == 0L || at + nalLengthSize + nalLen > size) return false
            at += nalLengthSize + nalLen
        }
        // Leftover bytes shorter than a prefix leave at short of size, so the check fails.
        return at == size.toLong()
    }

    private fun aacChecker(f: RandomAccessFile): ((Int, Long) -> Boolean)? {
        val counts = IntArray(8)
        val end = f.length()
        // Offsets past the end of the file are skipped.
        for (off in offsets) {
            if (off < end) {
                f.seek(off)
                // The top three bits index a count from 0 to 7.
                counts[f.read() ushr 5]++
            }
        }
        // Never null, since there are eight indices; ties go to the lowest value.
        val id = counts.indices.maxByOrNull { counts[it] } ?: return null
        return { size, pos ->
            pos in 0..end - size && run {
                f.seek(pos)
                f.read() ushr 5 == id
            }
        }
    }

    companion object {
        // Upper bound on a uniform-size sample count, which sizes the per-sample arrays.
        private const val MAX_SAMPLES = 2_000_000L

        fun read(b: ByteArray, trak: Box): Track {
            val mdia = trak.child(MDIA) ?: error("trak without mdia")
            val handler = mdia.child(HDLR)?.let {
                require(it.body + 12 <= it.end) { "hdlr too short" }
                ByteBuffer.wrap(b, it.body + 8, 4).int
            } ?: error("mdia without hdlr")

            val mdhd = mdia.child(MDHD) ?: error("mdia without mdhd")
            require(mdhd.body + 4 <= mdhd.end) { "mdhd too short" }
            // Version 1 mdhd stores 64-bit creation and modification times, version 0 stores
            // 32-bit ones, and both follow 4 bytes of version and flags.
            val timescaleAt = mdhd.body + 4 + if (b[mdhd.body] == 1.toByte()) 16 else 8
            require(timescaleAt + 4 <= mdhd.end) { "mdhd too short" }
            val timescale = b.u32(timescaleAt)
            // The timescale is the divisor in toUs.
            require(timescale > 0) { "zero timescale" }

            val stbl = trak.path(MDIA, MINF, STBL) ?: error("trak without stbl")

            val stsz = stbl.child(STSZ) ?: error("no stsz")
            val uniform = b.u32(stsz.body + 4).toInt()
            // A nonzero uniform size means there is no size table, so only MAX_SAMPLES bounds the
            // count.
            val nSamples = if (uniform != 0) b.u32(stsz.body + 8).also {
                require(it <= MAX_SAMPLES) { "too many samples" }
            }.toInt() else b.tableCount(stsz, 8, 4)
            val sizes = IntArray(nSamples) { if (uniform != 0) uniform else b.u32(stsz.body + 12 + it * 4).toInt() }

            // stsc says which samples sit in which chunk; stco/co64 give each chunk's offset.
            // Walking both yields each sample's position in the file.
            val stco = stbl.child(STCO)
            val chunkOffsets = if (stco != null)
                LongArray(b.tableCount(stco, 4, 4)) { b.u32(stco.body + 8 + it * 4) }
            else {
                val co64 = stbl.child(CO64) ?: error("no chunk offsets")
                LongArray(b.tableCount(co64, 4, 8)) { ByteBuffer.wrap(b, co64.body + 8 + it * 8, 8).long }
            }
            val stsc = stbl.child(STSC) ?: error("no stsc")
            val nRuns = b.tableCount(stsc, 4, 12)
            val runFirst = IntArray(nRuns) { b.u32(stsc.body + 8 + it * 12).toInt() }
            val runSpc = IntArray(nRuns) { b.u32(stsc.body + 12 + it * 12).toInt() }
            val offsets = LongArray(nSamples)
            var sample = 0
            var run = 0
            for (chunk in chunkOffsets.indices) {
                // stsc first-chunk numbers are 1-based, so the chunk index is compared as chunk +
                // 1.
                while (run + 1 < nRuns && runFirst[run + 1] <= chunk + 1) run++
                var offset = chunkOffsets[chunk]
                // Samples per chunk are read unsigned and capped by the samples left, so surplus
                // chunks add nothing.
                repeat(minOf(runSpc[run].toLong() and 0xFFFF_FFFFL, (nSamples - sample).toLong()).toInt()) {
                    offsets[sample] = offset
                    offset += sizes[sample]
                    sample++
                }
            }
            // Every sample must belong to some chunk.
            require(sample == nSamples) { "stsc covers $sample of $nSamples samples" }

            val durations = expand(b, stbl.child(STTS) ?: error("no stts"), nSamples)
            val compositionOffsets = stbl.child(CTTS)?.let {
                val version = b[it.body]
                expand(b, it, nSamples).also { offs ->
                    if (version == 1.toByte()) for (i in offs.indices) offs[i] = offs[i].toInt().toLong()
                }
            }
            val syncSamples = stbl.child(STSS)?.let { stss ->
                IntArray(b.tableCount(stss, 4, 4)) { b.u32(stss.body + 8 + it * 4).toInt() - 1 }
            }

            val entry = stbl.child(STSD) ?: error("no stsd")
            require(entry.body + 16 <= entry.end) { "stsd too short" }
            val entrySize = b.u32(entry.body + 8).toInt()
            val codec = b.u32(entry.body + 12).toInt()
            // VisualSampleEntry fields precede the child boxes; a parse failure leaves no children.
            val nalLengthSize = if (handler == VIDE && entrySize > 86) {
                val children = runCatching { Box.parse(b, entry.body + 8 + 86, entry.body + 8 + entrySize) }.getOrDefault(emptyList())
                // The low two bits hold the length size minus one, giving 1 to 4. hvcC wins when
                // both hvcC and avcC are present.
                children.firstOrNull { it.type == HVCC }?.takeIf { it.body + 22 <= it.end }
                    ?.let { (b[it.body + 21].toInt() and 3) + 1 }
                    ?: (children.firstOrNull { it.type == AVCC }?.takeIf { it.body + 5 <= it.end }
                        ?.let { (b[it.body + 4].toInt() and 3) + 1 } ?: 0)
            } else 0
            return Track(trak, handler, codec, nalLengthSize, timescale, sizes, offsets, durations, compositionOffsets, syncSamples)
        }

        /** A run-length table (stts/ctts shape: [count, value] pairs) expanded per-sample. */
        private fun expand(b: ByteArray, box: Box, n: Int): LongArray {
            val out = LongArray(n)
            var i = 0
            repeat(b.tableCount(box, 4, 8)) { e ->
                val count = b.u32(box.body + 8 + e * 8)
                val value = b.u32(box.body + 12 + e * 8)
                // Entries past n are dropped; a short table leaves the remaining samples at zero.
                val end = minOf(n.toLong(), i + count).toInt()
                while (i < end) out[i++] = value
            }
            return out
        }

        /** Declared entry count of a fixed-size table, checked to fit in its box. */
        private fun ByteArray.tableCount(box: Box, countAt: Int, entryBytes: Int): Int {
            require(box.body + countAt + 4 <= box.end) { "table header past its box" }
            val n = u32(box.body + countAt)
            // The count is Long, so the product cannot overflow.
            require(entryBytes * n <= box.end - (box.body + countAt + 4)) { "table count past its box" }
            return n.toInt()
        }
    }
}
