package com.velnevo.video_analysis_tool.supabase

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * InputStream backed by a seekable RandomAccessFile. skip() seeks instead of
 * reading bytes, and mark/reset is supported by seeking back to the recorded position.
 */
class SeekableFileStream(file: File) : InputStream() {
    private val raf = RandomAccessFile(file, "r")
    /**
     * Starts at 0, so reset() without an earlier mark rewinds to the file start.
     */
    private var markPosition = 0L
    override fun read(): Int = raf.read()
    override fun read(b: ByteArray, off: Int, len: Int): Int = raf.read(b, off, len)
    override fun skip(n: Long): Long {
        if (n <= 0) return 0L
        val pos = raf.filePointer
        // Clamped to the file length, so skip(500) at position 900 of 1000 moves and returns 100.
        val target = (pos + n).coerceAtMost(raf.length())
        raf.seek(target)
        return target - pos
    }
    /**
     * Clamped because remaining bytes in files over Int.MAX_VALUE would overflow an Int.
     */
    override fun available(): Int = (raf.length() - raf.filePointer).coerceIn(0L..Int.MAX_VALUE.toLong()).toInt()
    // readlimit is ignored: a disk-backed file is always rewindable by seeking back.
    override fun mark(readlimit: Int) { markPosition = raf.filePointer }
    override fun reset() { raf.seek(markPosition) }
    override fun markSupported(): Boolean = true
    override fun close() = raf.close()
}
