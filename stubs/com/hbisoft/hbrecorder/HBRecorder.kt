// Stand-in for the HBRecorder screen recorder (JitPack only, not served): there is no screen capture or MediaRecorder here, so a recording is a valid MP4 container with no tracks, written to <outputPath>/<fileName>.mp4.
package com.hbisoft.hbrecorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

class HBRecorder(private val context: Context, private val listener: HBRecorderListener) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var audioEnabled = true
    private var outputPath: String? = null
    private var fileName: String? = null
    private var videoEncoder = "DEFAULT"
    private var videoFrameRate = 30
    private var videoBitrate = 0
    private var recording: File? = null

    fun isAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
    }

    fun setOutputPath(path: String) {
        outputPath = path
    }

    fun setFileName(name: String) {
        fileName = name
    }

    fun setVideoEncoder(encoder: String) {
        videoEncoder = encoder
    }

    fun setVideoFrameRate(frameRate: Int) {
        videoFrameRate = frameRate
    }

    fun setVideoBitrate(bitrate: Int) {
        videoBitrate = bitrate
    }

    /** data and resultCode are the screen-capture consent the user gave. */
    fun startScreenRecording(data: Intent, resultCode: Int) {
        if (resultCode != Activity.RESULT_OK) {
            report { HBRecorderOnError(ERROR_START, "Screen capture was not allowed") }
            return
        }
        val dir = outputPath?.let(::File)
            ?: File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "HBRecorder")
        val file = File(dir, (fileName ?: "HBRecorder-${System.currentTimeMillis()}") + ".mp4")
        try {
            dir.mkdirs()
            file.createNewFile()
        } catch (e: IOException) {
            report { HBRecorderOnError(ERROR_START, e.message) }
            return
        }
        recording = file
        report { HBRecorderOnStart() }
    }

    /** Finishes the file of the running recording; does nothing when none runs. */
    fun stopScreenRecording() {
        val file = recording ?: return
        recording = null
        try {
            writeEmptyMp4(file)
        } catch (e: IOException) {
            report { HBRecorderOnError(ERROR_STOP, e.message) }
            return
        }
        report { HBRecorderOnComplete() }
    }

    /** Listener calls arrive on the main thread, after the call that caused them has returned. */
    private fun report(call: HBRecorderListener.() -> Unit) {
        mainHandler.post { listener.call() }
    }

    /** An ftyp box and a moov box holding only a movie header: duration 0, no tracks. */
    private fun writeEmptyMp4(file: File) {
        DataOutputStream(file.outputStream().buffered()).use { out ->
            out.writeInt(24)
            out.writeBytes("ftypisom")
            out.writeInt(0x200)
            out.writeBytes("isommp41")
            out.writeInt(8 + 108)
            out.writeBytes("moov")
            out.writeInt(108)
            out.writeBytes("mvhd")
            out.writeInt(0) // version 0, flags
            out.writeInt(0) // creation time
            out.writeInt(0) // modification time
            out.writeInt(1000) // timescale
            out.writeInt(0) // duration
            out.writeInt(0x00010000) // rate 1.0
            out.writeShort(0x0100) // volume 1.0
            out.write(ByteArray(10)) // reserved
            for (m in intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)) out.writeInt(m)
            out.write(ByteArray(24)) // pre-defined
            out.writeInt(1) // next track id
        }
    }

    private companion object {
        const val ERROR_START = 100
        const val ERROR_STOP = 101
    }
}
