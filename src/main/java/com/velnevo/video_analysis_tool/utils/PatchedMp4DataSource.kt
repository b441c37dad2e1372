/*
 * Implements a media3 DataSource over a virtual stream. Offsets below fileLength read from the
 * file on disk, and offsets from fileLength up to totalLength read from the in-memory patched box.
 * open checks the file's length and the requested position, then fixes how many bytes may be read.
 * read serves one region per call, never crossing the boundary, and overwrites the type bytes at
 * renameAt as they pass through. Each ProgressiveMediaSource request builds a new instance, with
 * its own position and file handle.
 */
package com.velnevo.video_analysis_tool.utils

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Presents a damaged recording as a playable MP4: the patched `moov` is served from memory
 * after the end of the file, and the original `moov` box is renamed to `free` so it is skipped.
 */
class PatchedMp4DataSource(
    private val file: File,
    private val damage: DamagedRecording
) : BaseDataSource(false) {

    /**
     * The length recorded for the damaged file. open rejects the file if its current length
     * differs, so the stored offsets stay valid.
     */
    private val fileLength = damage.fileLength
    /**
     * For example, a 10,000-byte file with a 2,000-byte patched box gives 12,000.
     */
    private val totalLength = fileLength + damage.patchedMoov.size
    private val renameAt = damage.moovOffset + 4 // the 4-byte type, after the 4-byte size

    private var uri: Uri? = null
    private var raf: RandomAccessFile? = null
    private var opened = false
    private var position = 0L
    private var bytesRemaining = 0L

    override fun getUri(): Uri? = uri

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)

        // A position equal to totalLength passes this check and yields a readable length of zero.
        if (file.length() != fileLength || dataSpec.position > totalLength) {
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }
        raf = RandomAccessFile(file, "r")
        position = dataSpec.position
        // An unbounded request runs to the end of the virtual stream. Otherwise the length is
        // clipped: position 11,500 with length 1,000 out of 12,000 gives 500.
        bytesRemaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            totalLength - position
        } else {
            dataSpec.length.coerceAtMost(totalLength - position)
        }
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val toRead = minOf(length.toLong(), bytesRemaining).toInt()

        val read = if (position < fileLength) {
            val raf = raf ?: throw DataSourceException(PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            raf.seek(position)
            // Stops at the end of the file. At position 9,900 with toRead 500, this call reads 100
            // bytes from disk, and the next call reads from memory.
            val inFile = minOf(toRead.toLong(), fileLength - position).toInt()
            val read = raf.read(buffer, offset, inFile)
            if (read < 0) return C.RESULT_END_OF_INPUT
            // Runs before position advances, because renameMoov measures offsets from the start of
            // this read.
            renameMoov(buffer, offset, read)
            read
        } else {
            // The offset into patchedMoov. toRead never exceeds the remaining in-memory bytes,
            // since bytesRemaining is clipped to totalLength.
            val inMemory = (position - fileLength).toInt()
            damage.patchedMoov.copyInto(buffer, offset, inMemory, inMemory + toRead)
            toRead
        }

        position += read
        bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    /** The box size bytes are left unchanged; only the four-character type is replaced. */
    private fun renameMoov(buffer: ByteArray, offset: Int, count: Int) {
        for (i in FREE_BYTES.indices) {
            // Only bytes inside this read are replaced, so a type split across two reads is still
            // renamed. With renameAt 1004 and position 1000, a 6-byte read patches buffer indices
            // 4 and 5; the read starting at 1006 patches the other two.
            val at = renameAt + i - position
            if (at in 0 until count) buffer[offset + at.toInt()] = FREE_BYTES[i]
        }
    }

    override fun close() {
        uri = null
        try {
            raf?.close()
        } finally {
            raf = null
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    companion object {
        /**
         * ByteBuffer writes big-endian, which matches the byte order of an MP4 box type.
         */
        private val FREE_BYTES =
            ByteBuffer.allocate(4).putInt(FREE).array()

        fun mediaSource(file: File, damage: DamagedRecording): MediaSource =
            ProgressiveMediaSource.Factory { PatchedMp4DataSource(file, damage) }
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
    }
}
