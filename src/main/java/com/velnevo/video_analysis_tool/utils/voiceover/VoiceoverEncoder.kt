package com.velnevo.video_analysis_tool.utils.voiceover

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Writes one MP4 from two sources:
 *
 * - video comes from frames drawn onto an input [Surface]
 * - audio comes from the microphone, captured on a background thread
 *
 * Audio is stamped by the running microphone sample count, never by wall clock. When the
 * microphone delivers nothing, counted silence is written so the audio timeline keeps up with
 * wall clock.
 *
 * MediaMuxer's tracks can only be added from the codecs' output formats, so tracks are added as
 * the codecs report them and the muxer is not started until both exist.
 */
class VoiceoverEncoder(
    private val outputPath: String,
    width: Int,
    height: Int,
    private val frameRate: Int,
) {
    val inputSurface: Surface

    private val videoCodec: MediaCodec
    private val audioCodec: MediaCodec
    private val muxer: MediaMuxer

    /** Both threads write through here once the tracks exist. */
    private val muxerLock = Any()
    /**
     * Track indices and muxerStarted are read and written only under muxerLock.
     */
    private var videoTrack = -1
    private var audioTrack = -1
    private var muxerStarted = false

    /** Total size of the packets held in [pending]. */
    private var pendingBytes = 0

    /** Set once the cap on [pending] has been hit, so the overflow warning is logged only once. */
    private var pendingOverflowed = false
    /**
     * After start() this is read and written only on the audio thread.
     */
    private var samplesWritten = 0L

    private var audioRecord: AudioRecord? = null
    private var audioThread: Thread? = null
    private val recording = AtomicBoolean(false)

    /** Wall-clock time of the first video frame; [UNSTARTED] until then. */
    private val startNanos = AtomicLong(UNSTARTED)

    /** Whether the audio timeline has been placed against the video timeline yet. */
    private var audioAnchored = false

    /**
     * Output packets that arrived before [MediaMuxer.start] had been called for both tracks.
     *
     * The two codecs report their output formats independently and the audio thread starts
     * draining at once, so packets can be produced before both tracks exist. They are held here
     * and written as soon as the muxer starts.
     *
     * Bounded by [MAX_PENDING_BYTES]; past the cap the oldest packets are dropped.
     */
    private val pending = mutableListOf<PendingSample>()

    /** A packet held until the muxer can accept it; see [pending]. */
    class PendingSample(
        val isVideo: Boolean,
        val bytes: ByteArray,
        val presentationTimeUs: Long,
        val flags: Int
    ) {
        val size get() = bytes.size
        val isKeyFrame get() = flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
    }

    init {
        val videoFormat =
            MediaFormat
                .createVideoFormat(VIDEO_MIME, width, height)
                .apply {
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE)
                    setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)

                    // One key frame per second.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
        videoCodec = MediaCodec.createEncoderByType(VIDEO_MIME)
        videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface must be created after configure and before start.
        inputSurface = videoCodec.createInputSurface()

        val audioFormat =
            MediaFormat
                .createAudioFormat(AUDIO_MIME, SAMPLE_RATE, CHANNELS)
                .apply {
                    setInteger(
                        MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                }
        audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME)
        audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

        muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    fun start() {
        // Both codecs start before capture begins, so the audio thread can feed input right away.
        videoCodec.start()
        audioCodec.start()
        recording.set(true)
        startAudioCapture()
    }

    /** Nanoseconds since the first frame. */
    fun frameTimestampNanos(): Long {
        val now = System.nanoTime()
        // Only the first caller sets the origin, so the first frame is stamped 0 and the audio
        // thread sees the same origin.
        startNanos.compareAndSet(UNSTARTED, now)
        return now - startNanos.get()
    }

    /** Call whenever output may be available; pass true once the video stream has ended. */
    fun drainVideo(endOfStream: Boolean = false) {
        if (endOfStream) {
            videoCodec.signalEndOfInputStream()
        }
        drain(videoCodec, video = true, endOfStream = endOfStream)
    }

    private fun startAudioCapture() {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // maxOf also covers the negative error codes getMinBufferSize can return. 48,000 bytes
        // holds half a second of 16-bit mono audio.
        val record =
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, SAMPLE_RATE),
            )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            error("Microphone unavailable")
        }
        audioRecord = record
        record.startRecording()

        audioThread =
            thread(name = "voiceover-audio") {
                val buffer = ByteArray(READ_SIZE)
                val silence = ByteArray(READ_SIZE)
                try {
                    while (recording.get()) {
                        val read = record.read(buffer, 0, buffer.size)
                        val anchor = startNanos.get()

                        /**
                         * No frame has arrived yet and therefore no origin to stamp against, so
                         * nothing is fed until there is one.
                         */
                        if (anchor == UNSTARTED) {
                            // Reads made before the first frame are discarded. Sleeping only on
                            // empty reads keeps this loop from spinning when the microphone
                            // returns nothing.
                            if (read <= 0) Thread.sleep(SILENCE_PACE_MS)
                            continue
                        }

                        /** Everything else is stamped by this same microphone sample count. */
                        if (read > 0) {
                            anchorAudioTimeline(System.nanoTime() - anchor, read)
                            feedAudio(buffer, read, endOfStream = false)
                        } else {
                            /**
                             * No new audio: write exact silence (counted, so the timeline stays
                             * honest) until wall clock is caught up again.
                             */
                            val deficit =
                                silenceBytesFor(
                                    System.nanoTime() - anchor,
                                    samplesWritten,
                                    silence.size,
                                )
                            if (deficit > 0) {
                                /**
                                 * The silence already places the timeline, so a later real read
                                 * must not anchor it again.
                                 */
                                audioAnchored = true
                                feedAudio(silence, deficit, endOfStream = false)
                            }
                            Thread.sleep(SILENCE_PACE_MS)
                        }
                        drain(audioCodec, video = false, endOfStream = false)
                    }
                    // This runs after recording is cleared, so the audio encoder gets its
                    // end-of-stream flag before stop() releases the codecs.
                    feedAudio(buffer, 0, endOfStream = true)
                    drain(audioCodec, video = false, endOfStream = true)
                } catch (e: Exception) {
                    Log.e(TAG, "Audio capture failed", e)
                }
            }
    }

    private fun feedAudio(
        buffer: ByteArray,
        length: Int,
        endOfStream: Boolean,
    ) {
        var offset = 0
        // The do-while always queues at least one buffer, so a zero-length call with endOfStream
        // still delivers the end-of-stream flag.
        do {
            var index = audioCodec.dequeueInputBuffer(TIMEOUT_US)

            /**
             * Wait for an input buffer rather than drop the bytes, draining the audio output in
             * the meantime so the encoder can free one, for up to [INPUT_WAIT_LIMIT_US].
             */
            var waited = TIMEOUT_US
            // The first dequeue already counts as one timeout, so this makes up to 19 retries.
            // That is about 200 ms of waiting, plus the time spent draining.
            while (index < 0 && waited < INPUT_WAIT_LIMIT_US) {
                drain(audioCodec, video = false, endOfStream = false)
                index = audioCodec.dequeueInputBuffer(TIMEOUT_US)
                waited += TIMEOUT_US
            }
            if (index < 0) {
                /* Only a stuck encoder reaches here; drop the rest rather than stall. */
                Log.w(TAG, "Audio encoder did not free a buffer; dropped ${length - offset} bytes")
                return
            }
            val input = audioCodec.getInputBuffer(index) ?: return
            input.clear()
            // A read larger than one input buffer is split across several iterations, and each
            // piece is stamped from the updated sample count.
            val count = minOf(length - offset, input.remaining())
            if (count > 0) {
                input.put(buffer, offset, count)
            }
            /** Timestamp from the running sample count, never from wall clock. */
            val microseconds = samplesWritten * 1_000_000L / SAMPLE_RATE
            audioCodec.queueInputBuffer(
                index,
                0,
                count,
                microseconds,
                if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
            )
            samplesWritten += (count / BYTES_PER_SAMPLE).toLong()
            offset += count
        } while (offset < length)
    }

    /**
     * Places the audio timeline against the video clock, once, so that the first real read ends
     * at the present moment. Never moves the timeline backwards.
     */
    private fun anchorAudioTimeline(
        elapsedNanos: Long,
        readBytes: Int,
    ) {
        if (audioAnchored) return
        audioAnchored = true

        // The anchor is 2 s of elapsed time (96,000 samples) less a 4096-byte read (2,048
        // samples), which gives 93,952. maxOf keeps any silence already written from being
        // overwritten backwards.
        samplesWritten = maxOf(samplesWritten, anchorSamplesFor(elapsedNanos, readBytes))
    }

    private fun drain(
        codec: MediaCodec,
        video: Boolean,
        endOfStream: Boolean,
    ) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A zero timeout keeps ordinary drains from blocking the frame or audio loop. At end
            // of stream the loop waits until a buffer carrying the end-of-stream flag appears.
            val index = codec.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // When endOfStream is true this does not return, so the drain keeps polling
                    // until the end-of-stream buffer arrives.
                    if (!endOfStream) return
                }

                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    synchronized(muxerLock) {
                        if (video) {
                            videoTrack = muxer.addTrack(codec.outputFormat)
                        } else {
                            audioTrack = muxer.addTrack(codec.outputFormat)
                        }
                        // The muxer starts only once both tracks exist. muxerStarted guards
                        // against a second start.
                        if (videoTrack >= 0 && audioTrack >= 0 && !muxerStarted) {
                            muxer.start()
                            muxerStarted = true

                            /** Written under the same lock, so nothing can land between. */
                            flushPending()
                        }
                    }
                }

                index >= 0 -> {
                    val buffer = codec.getOutputBuffer(index)
                    // Codec config data is skipped because the muxer gets it from the output
                    // format passed to addTrack.
                    if (buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        synchronized(muxerLock) {
                            // Position and limit frame exactly this packet, both for
                            // writeSampleData and for the copy in hold.
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            if (muxerStarted) {
                                muxer.writeSampleData(if (video) videoTrack else audioTrack, buffer, info)
                            } else {
                                /** Copied now, since the codec buffer is released right below. */
                                hold(video, buffer, info)
                            }
                        }
                    }
                    // The buffer is released whether the packet was written, held or skipped.
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    /**
     * Copies a packet into [pending], evicting the oldest packets once the total passes
     * [MAX_PENDING_BYTES].
     */
    private fun hold(
        video: Boolean,
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo,
    ) {
        val bytes = ByteArray(info.size)
        // This reads info.size bytes from the position set in drain.
        buffer.get(bytes)
        pending.add(PendingSample(video, bytes, info.presentationTimeUs, info.flags))
        pendingBytes += info.size

        if (pendingBytes > MAX_PENDING_BYTES) evictOldest()
    }

    private fun evictOldest() {
        if (!pendingOverflowed) {
            pendingOverflowed = true
            Log.w(
                TAG,
                "Muxer still closed after ${MAX_PENDING_BYTES / 1024}KB — " +
                    "is the microphone yielding anything? Dropping the oldest packets from here.",
            )
        }
        // This may evict more than the byte cap requires, so that video resumes on a key frame.
        val drop = evictionCountFor(pending, pendingBytes, MAX_PENDING_BYTES)
        repeat(drop) { pendingBytes -= pending.removeAt(0).size }
    }

    private fun flushPending() {
        if (pending.isEmpty()) return
        Log.d(TAG, "Writing ${pending.size} packet(s) held while the muxer opened")
        for (sample in pending) {
            // Each packet is written on its own, so one rejected write does not stop the ones
            // after it.
            runCatching {
                val info =
                    MediaCodec.BufferInfo().apply {
                        set(0, sample.size, sample.presentationTimeUs, sample.flags)
                    }
                muxer.writeSampleData(
                    if (sample.isVideo) videoTrack else audioTrack,
                    ByteBuffer.wrap(sample.bytes),
                    info,
                )
            }.onFailure { Log.w(TAG, "Could not write a held packet", it) }
        }
        discardPending()
    }

    /** Drops all held packets and resets the overflow state. */
    private fun discardPending() {
        pending.clear()
        pendingBytes = 0
        pendingOverflowed = false
    }

    fun stop() {
        // getAndSet makes a repeated stop() return at once.
        if (!recording.getAndSet(false)) return
        // The join comes first so the audio thread finishes its end-of-stream drain before the
        // recorder and codecs are released. It waits at most one second.
        audioThread?.join(AUDIO_JOIN_TIMEOUT_MS)
        audioThread = null
        audioRecord?.let {
            runCatching {
                it.stop()
                it.release()
            }
        }
        audioRecord = null

        // Video end of stream is drained only after audio has finished, so both tracks have ended
        // before the muxer stops.
        runCatching { drainVideo(endOfStream = true) }
        runCatching { videoCodec.stop() }
        runCatching { audioCodec.stop() }
        videoCodec.release()
        audioCodec.release()
        synchronized(muxerLock) {
            // MediaMuxer.stop throws if start was never called.
            if (muxerStarted) {
                runCatching { muxer.stop() }
            }
            runCatching { muxer.release() }
            muxerStarted = false
            // If both tracks never appeared, the held packets are discarded here and never
            // written.
            discardPending()
        }
        inputSurface.release()
    }

    fun abort() {
        recording.set(false)
        audioThread?.join(AUDIO_JOIN_TIMEOUT_MS)
        audioThread = null
        audioRecord?.let {
            runCatching {
                it.stop()
                it.release()
            }
        }
        audioRecord = null
        // Unlike stop(), this sends no end of stream and never calls muxer.stop, so the file is
        // not finalized.
        runCatching { videoCodec.stop() }
        runCatching { audioCodec.stop() }
        videoCodec.release()
        audioCodec.release()
        synchronized(muxerLock) {
            runCatching { muxer.release() }
            muxerStarted = false
            discardPending()
        }
        inputSurface.release()
    }

    companion object {
        const val TAG = "VoiceoverEncoder"
        const val VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        const val VIDEO_BITRATE = 8_000_000
        const val AUDIO_BITRATE = 96_000
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 1

        /** 16-bit mono PCM. */
        const val BYTES_PER_SAMPLE = 2
        const val READ_SIZE = 4096
        const val TIMEOUT_US = 10_000L

        /** How long [feedAudio] waits for a free input buffer before dropping audio. */
        const val INPUT_WAIT_LIMIT_US = 200_000L

        /** Cap on the bytes held in [pending] before the muxer starts. */
        const val MAX_PENDING_BYTES = 2_000_000
        const val SILENCE_PACE_MS = 20L
        const val AUDIO_JOIN_TIMEOUT_MS = 1_000L
        const val UNSTARTED = Long.MIN_VALUE

        /**
         * Bytes of silence needed to bring the audio timeline up to [elapsedNanos], capped at
         * [maxBytes]; zero if the audio is already caught up.
         */
        fun silenceBytesFor(
            elapsedNanos: Long,
            samplesWritten: Long,
            maxBytes: Int,
        ): Int {
            // Multiplying before dividing keeps sub-second precision. At 1 s elapsed the target is
            // 48,000 samples, so with 40,000 already written the deficit is 8,000 samples (16,000
            // bytes), capped here at maxBytes. The product stays inside a Long for about 53 hours
            // of elapsed time.
            val deficit = elapsedNanos * SAMPLE_RATE / 1_000_000_000L - samplesWritten
            if (deficit <= 0L) return 0
            return minOf(deficit * BYTES_PER_SAMPLE, maxBytes.toLong()).toInt()
        }

        /**
         * The audio timeline's place in the video timeline, when it is anchored: the elapsed
         * video time less the samples the first read already carries, so that read ends at the
         * present moment. Never negative.
         */
        fun anchorSamplesFor(
            elapsedNanos: Long,
            readBytes: Int,
        ): Long = maxOf(0L, elapsedNanos * SAMPLE_RATE / 1_000_000_000L - readBytes / BYTES_PER_SAMPLE)

        /**
         * Packets to evict from the front so that what remains fits in [maxBytes], extended so
         * that the first remaining video packet is a key frame. If no key frame follows, every
         * video packet is evicted.
         */
        internal fun evictionCountFor(
            pending: List<PendingSample>,
            pendingBytes: Int,
            maxBytes: Int,
        ): Int {
            var bytes = pendingBytes
            var count = 0
            while (count < pending.size && bytes > maxBytes) {
                bytes -= pending[count].size
                count++
            }

            /**
             * Extend past delta frames rather than shrink the request: a video track must not
             * resume in the middle of a group of pictures.
             */
            while (true) {
                val nextVideo =
                    (count until pending.size).firstOrNull { pending[it].isVideo }
                        ?: return count
                if (pending[nextVideo].isKeyFrame) break
                // Audio packets ahead of the skipped delta frame are evicted with it.
                count = nextVideo + 1
            }
            return count
        }
    }
}
