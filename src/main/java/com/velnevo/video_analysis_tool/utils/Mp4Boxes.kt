package com.velnevo.video_analysis_tool.utils

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

// ISO-BMFF (MP4) box types and handler types as big-endian four-character codes, and the
// byte helpers that Box, Track, TruncatedMoov and DamagedRecording read and write boxes with.

const val AVCC = 0x61766343 // "avcC"
const val CO64 = 0x636f3634 // "co64"
const val CTTS = 0x63747473 // "ctts"
const val DINF = 0x64696e66 // "dinf"
const val EDTS = 0x65647473 // "edts"
const val ELST = 0x656c7374 // "elst"
const val FREE = 0x66726565 // "free"
const val HDLR = 0x68646c72 // "hdlr"
const val HVCC = 0x68766343 // "hvcC"
const val MDHD = 0x6d646864 // "mdhd"
const val MDIA = 0x6d646961 // "mdia"
const val MINF = 0x6d696e66 // "minf"
const val MOOV = 0x6d6f6f76 // "moov"
const val MP4A = 0x6d703461 // "mp4a"
const val MVHD = 0x6d766864 // "mvhd"
const val SBGP = 0x73626770 // "sbgp"
const val SDTP = 0x73647470 // "sdtp"
const val SOUN = 0x736f756e // "soun"
const val STBL = 0x7374626c // "stbl"
const val STCO = 0x7374636f // "stco"
const val STSC = 0x73747363 // "stsc"
const val STSD = 0x73747364 // "stsd"
const val STSS = 0x73747373 // "stss"
const val STSZ = 0x7374737a // "stsz"
const val STTS = 0x73747473 // "stts"
const val STZ2 = 0x73747a32 // "stz2"
const val TKHD = 0x746b6864 // "tkhd"
const val TRAK = 0x7472616b // "trak"
const val VIDE = 0x76696465 // "vide"

/** The unsigned big-endian 32-bit value at [pos]. */
fun u32(b: ByteArray, pos: Int): Long = ByteBuffer.wrap(b, pos, 4).int.toLong() and 0xFFFFFFFFL

@JvmName("u32Of")
fun ByteArray.u32(pos: Int): Long = u32(this, pos)

/** Writes a box: 32-bit size, type, then [body]. */
fun writeBox(out: ByteArrayOutputStream, type: Int, body: ByteArray) {
    out.write(ByteBuffer.allocate(8).putInt(8 + body.size).putInt(type).array())
    out.write(body)
}

/** Writes a full box (version byte, zero flags) whose [payloadSize] bytes [fill] puts in order. */
fun writeFullBox(out: ByteArrayOutputStream, type: Int, version: Int, payloadSize: Int, fill: ByteBuffer.() -> Unit) {
    val body = ByteBuffer.allocate(4 + payloadSize).putInt(version shl 24)
    body.fill()
    writeBox(out, type, body.array())
}
