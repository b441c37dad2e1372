package com.velnevo.video_analysis_tool.utils.voiceover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.TextureView
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.pose.PoseObservation
import com.velnevo.video_analysis_tool.pose.PosePainter
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Records a voice-over of what is on screen and encodes it to an MP4.
 *
 * Each frame, the video, the optional pose overlay and the freehand strokes are composited
 * into one Bitmap, a watermark is added on top for free users, and the Bitmap is handed to
 * the encoder.
 *
 * Output dimensions track whatever's currently on screen (capped at [MAX_EDGE]), and the
 * zoom and pan of the [ZoomableLayout] are applied, so a zoomed/panned view records the same
 * crop that is shown on screen.
 */
class LiveVoiceoverRecorder(
    private val context: Context,
    private val isFreeUser: Boolean,
) {

    sealed class Result {
        data class Success(val filePath: String) : Result()
        data class Failure(val message: String) : Result()
    }

    private var encoder: VoiceoverEncoder? = null
    private var renderer: EncoderSurfaceRenderer? = null

    /** Draws the pose overlay; null when no pose source was given to [start]. */
    private var posePainter: PosePainter? = null

    /** The composited frame sent to the encoder. Null until [start] picks its size. */
    private var composite: Bitmap? = null

    /**
     * The latest frame read out of the video surface. It is reused whenever a new frame
     * cannot be read, so the recording keeps showing the last known frame.
     */
    private var heldVideoFrame: Bitmap? = null

    /** A reused destination for [TextureView.getBitmap], sized in [start] from the texture view. */
    private var videoScratch: Bitmap? = null

    private val canvasPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * An alpha of 191 out of 255 is about 75% opacity.
     */
    private val watermarkPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 191 }

    /** The watermark drawn by [drawWatermark] for free users, decoded in [start]. */
    private var watermark: Bitmap? = null

    private var frameThread: HandlerThread? = null
    private var frameHandler: Handler? = null

    private var textureView: TextureView? = null
    private var drawingView: DrawingView? = null
    private var zoomableLayout: ZoomableLayout? = null
    private var poseSource: (() -> PoseObservation?)? = null

    private var outputFile: File? = null

    /**
     * Ratio between the recorded size and the DrawingView, set in [start]. Everything
     * composited is drawn in DrawingView coordinates, but the capture canvas is the
     * record-sized Bitmap, so the stage is scaled by this much before the zoom/pan is applied.
     */
    private var captureScaleX = 1f
    private var captureScaleY = 1f

    /** Set if the encoder surface could not be set up on the frame thread. */
    @Volatile
    private var startupError: String? = null

    /**
     * Read on the frame thread while other threads write it.
     */
    @Volatile
    var isRecording: Boolean = false
        private set

    /**
     * Starts recording the on-screen stage.
     *
     * [poseSource] is read every time a frame is drawn, so the pose overlay shows whatever
     * pose is current at that moment.
     */
    fun start(
        textureView: TextureView,
        drawingView: DrawingView,
        zoomableLayout: ZoomableLayout,
        poseSource: (() -> PoseObservation?)?,
    ): Result {
        if (isRecording) return Result.Failure("Already recording")

        val viewWidth = drawingView.width
        val viewHeight = drawingView.height
        if (viewWidth < MIN_EDGE || viewHeight < MIN_EDGE) {
            return Result.Failure("The video is not on screen yet")
        }

        // Scale the on-screen stage into encoder-friendly dimensions.
        val scale = minOf(1f, MAX_EDGE.toFloat() / maxOf(viewWidth, viewHeight))
        val width = evenSize((viewWidth * scale).roundToInt())
        val height = evenSize((viewHeight * scale).roundToInt())
        // This is rechecked after scaling and rounding down to even, since a thin view can fall
        // under MIN_EDGE here.
        if (width < MIN_EDGE || height < MIN_EDGE) return Result.Failure("The video is not on screen yet")

        // Even-rounding can make the two axes differ slightly. A 1081-high view records at 1080,
        // giving captureScaleY of about 0.9991.
        captureScaleX = width.toFloat() / viewWidth
        captureScaleY = height.toFloat() / viewHeight

        Log.d(TAG, "Recording ${width}x$height from a ${viewWidth}x$viewHeight stage " +
            "(video surface ${textureView.width}x${textureView.height})")

        this.textureView = textureView
        this.drawingView = drawingView
        this.zoomableLayout = zoomableLayout
        this.poseSource = poseSource
        this.posePainter = poseSource?.let { PosePainter(drawingView.context) }

        return try {
            val file = File(videoDirectory(), "voiceover-${UUID.randomUUID()}.mp4")
            outputFile = file

            composite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Sized from the texture view, at least MIN_EDGE on each edge.
            videoScratch = Bitmap.createBitmap(
                evenSize(textureView.width).coerceAtLeast(MIN_EDGE),
                evenSize(textureView.height).coerceAtLeast(MIN_EDGE),
                Bitmap.Config.ARGB_8888,
            )
            heldVideoFrame = null
            // The watermark is decoded once and kept across recordings. releaseBitmaps does not
            // recycle it.
            if (isFreeUser && watermark == null) {
                watermark = BitmapFactory.decodeResource(context.resources, R.drawable.ve_logo_white_horizontal)
            }

            val mediaEncoder = VoiceoverEncoder(file.absolutePath, width, height, FPS)
            encoder = mediaEncoder
            mediaEncoder.start()
            startupError = null

            // This must be true before the loop starts, or the first loop run returns at once and
            // the loop is never reposted.
            isRecording = true
            startFrameLoop(mediaEncoder)
            Result.Success(file.absolutePath)
        } catch (error: SecurityException) {
            // Release whatever was already set up before the failure.
            releaseEverything()
            Result.Failure("Microphone permission is needed to record a voice-over")
        } catch (error: Exception) {
            SentryLogcatAdapter.e(TAG, "Could not start the recording", error)
            releaseEverything()
            Result.Failure(error.message ?: "Could not start the recording")
        }
    }

    /**
     * Stops capturing and finalizes the file. [onResult] is called on the frame thread, so the
     * caller decides which thread to touch UI on. It is called after the encoder, the bitmaps
     * and the frame thread have been released.
     */
    fun stop(onResult: (Result) -> Unit) {
        // A failed surface setup has already cleared isRecording, but what it started still needs
        // the teardown below.
        if (!isRecording && startupError == null) {
            onResult(Result.Failure("Not recording"))
            return
        }
        // This is cleared before posting, so any loop run still queued returns without drawing.
        isRecording = false

        val handler = frameHandler
        if (handler == null) {
            onResult(Result.Failure("Recorder was not running"))
            return
        }

        // Teardown runs on the frame thread, after any frame already being drawn, so the encoder,
        // renderer and bitmaps are never freed while drawFrame is using them.
        handler.post {
            val finished = outputFile
            val result = try {
                encoder?.stop()
                renderer?.release()

                // A surface setup error takes priority over whatever file the encoder left behind.
                startupError?.let { Result.Failure(it) }
                    ?: if (finished == null || !finished.exists()) {
                        Result.Failure("The recording came out empty")
                    } else if (!isPlayable(finished)) {
                        // A file can exist without a readable duration; treat it as empty.
                        Result.Failure("The recording came out empty")
                    } else {
                        Result.Success(finished.absolutePath)
                    }
            } catch (error: Exception) {
                SentryLogcatAdapter.e(TAG, "Could not finish the recording", error)
                Result.Failure(error.message ?: "Could not finish the recording")
            } finally {
                encoder = null
                renderer = null
                releaseBitmaps()
            }
            // quitSafely lets this message finish, so onResult still runs on the frame thread.
            // Delayed loop posts that are not yet due are dropped.
            quitFrameThread()
            onResult(result)
        }
    }

    /** Abandons an in-progress recording and deletes the partial file. */
    fun cancel() {
        isRecording = false
        val handler = frameHandler
        if (handler == null) {
            // With no handler the frame loop never started, so teardown runs on the caller's
            // thread.
            releaseEverything()
            return
        }
        handler.post {
            // Discard rather than finish. Each step is guarded on its own so a failure in
            // one does not skip the rest of the teardown.
            try {
                encoder?.abort()
            } catch (_: Throwable) {
                // Keep tearing down.
            }
            try {
                renderer?.release()
            } catch (_: Throwable) {
                // Keep tearing down.
            }
            encoder = null
            renderer = null
            // The partial file is deleted only after the encoder has been aborted.
            outputFile?.delete()
            outputFile = null
            releaseBitmaps()
            quitFrameThread()
        }
    }

    // ------------------------------------------------------------------
    // Frame loop
    // ------------------------------------------------------------------

    private fun startFrameLoop(activeEncoder: VoiceoverEncoder) {
        val thread = HandlerThread("voiceover-frames")
        thread.start()
        frameThread = thread
        val handler = Handler(thread.looper)
        frameHandler = handler

        // The renderer is created on the frame thread, which also draws into it.
        fun setUpSurface() {
            try {
                renderer = EncoderSurfaceRenderer(activeEncoder.inputSurface)
            } catch (error: Exception) {
                SentryLogcatAdapter.e(TAG, "Could not set up the encoder surface", error)
                startupError = error.message ?: "Could not set up the recording surface"
                isRecording = false
            }
        }

        // This is posted before the loop, so the renderer exists before the first draw. If setup
        // fails, drawFrame returns early and setUpSurface stops the loop.
        handler.post {
            setUpSurface()
        }

        // Draw a frame every FRAME_INTERVAL_MS, less the time the last draw took.
        val loop = object : Runnable {
            override fun run() {
                if (!isRecording) return
                val drawStartedAt = System.currentTimeMillis()
                try {
                    drawFrame()
                } catch (error: Exception) {
                    // One bad frame should not kill the whole recording.
                    SentryLogcatAdapter.e(TAG, "Dropped a frame", error)
                }
                val drawDurationMs = System.currentTimeMillis() - drawStartedAt
                // The delay is shortened by the draw time. A draw slower than FRAME_INTERVAL_MS
                // reposts with no delay instead of a negative one.
                handler.postDelayed(this, max(0L, FRAME_INTERVAL_MS - drawDurationMs))
            }
        }
        handler.post(loop)
    }

    /** Renders one frame and pushes it to the encoder. Runs on [frameThread]. */
    private fun drawFrame() {
        val bitmap = this.composite ?: return
        // Until the encoder and the renderer both exist, frames are skipped rather than drawn.
        val activeEncoder = encoder ?: return
        val activeRenderer = renderer ?: return

        // The same composite Bitmap is reused every frame, so it is cleared to black to wipe the
        // previous frame.
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)

        val zoom = zoomableLayout?.scale ?: 1f
        val panX = zoomableLayout?.translateX ?: 0f
        val panY = zoomableLayout?.translateY ?: 0f

        // The stage is drawn in DrawingView coordinates. Scale it down to the capture size,
        // then follow ZoomableLayout's pan and zoom. The video rect, the pose and the strokes
        // all live in this space; the watermark is drawn after restoring, on top of it all.
        canvas.save()
        applyStageTransform(canvas, captureScaleX, captureScaleY, panX, panY, zoom)

        // Video, read out of the TextureView's surface.
        val videoBitmap = currentVideoFrame()
        val videoRect = videoRectInStage()
        if (videoBitmap != null && videoRect != null) {
            canvas.drawBitmap(videoBitmap, null, videoRect, canvasPaint)
        }

        // Skeleton over the video, read from the source at draw time.
        if (videoRect != null) {
            posePainter?.draw(canvas, poseSource?.invoke(), videoRect)
        }

        // Strokes, read out of the DrawingView.
        drawingView?.let { stage ->
            if (stage.width > 0 && stage.height > 0) {
                val strokes = stage.getBitmap()
                canvas.drawBitmap(strokes, 0f, 0f, canvasPaint)
                // This is recycled as soon as it is drawn, so no stroke Bitmap is kept from one
                // frame to the next.
                strokes.recycle()
            }
        }

        canvas.restore()

        // This is drawn after restore, so the watermark stays fixed at the bottom right of the
        // output whatever the zoom or pan.
        if (isFreeUser) {
            drawWatermark(canvas, bitmap.width, bitmap.height)
        }

        activeRenderer.submit(bitmap, activeEncoder.frameTimestampNanos())
        activeEncoder.drainVideo()
    }

    /**
     * The rect, in DrawingView coordinates, that the video surface occupies, taken from the
     * offset between the two views in the window.
     */
    private fun videoRectInStage(): RectF? {
        val videoSurface = textureView ?: return null
        val stage = drawingView ?: return null
        if (videoSurface.width <= 0 || videoSurface.height <= 0) return null

        val videoAt = IntArray(2).also(videoSurface::getLocationInWindow)
        val stageAt = IntArray(2).also(stage::getLocationInWindow)
        // Both views are measured in window coordinates, so the difference is the video's offset
        // inside the stage. A video at (0, 200) in a stage at (0, 150) gives top = 50.
        val left = (videoAt[0] - stageAt[0]).toFloat()
        val top = (videoAt[1] - stageAt[1]).toFloat()
        return RectF(left, top, left + videoSurface.width, top + videoSurface.height)
    }

    /**
     * The current frame of the video surface. Returns [heldVideoFrame] when the surface is
     * missing, not available, has no size, or cannot be read right now.
     */
    private fun currentVideoFrame(): Bitmap? {
        val videoSurface = textureView ?: return heldVideoFrame
        val scratch = videoScratch ?: return heldVideoFrame
        if (!videoSurface.isAvailable) return heldVideoFrame
        if (videoSurface.width <= 0 || videoSurface.height <= 0) return heldVideoFrame

        try {
            // getBitmap(scratch) draws into the scratch Bitmap and returns it, so heldVideoFrame
            // is the same object as videoScratch. That is why releaseBitmaps recycles only
            // videoScratch and just drops heldVideoFrame.
            heldVideoFrame = videoSurface.getBitmap(scratch)
        } catch (error: IllegalStateException) {
            // Keep the last frame that could be read.
        }
        return heldVideoFrame
    }

    private fun drawWatermark(canvas: Canvas, width: Int, height: Int) {
        val mark = watermark ?: return
        // At a width of 1920 the mark is 537.6 px wide, with its height set by the logo's aspect
        // ratio, and it sits 12 px in from the right and bottom edges.
        val markWidth = width * WATERMARK_WIDTH_FRACTION
        val markHeight = markWidth * (mark.height.toFloat() / mark.width)
        val right = width - WATERMARK_INSET_PX
        val bottom = height - WATERMARK_INSET_PX
        val destination = RectF(right - markWidth, bottom - markHeight, right, bottom)
        canvas.drawBitmap(mark, Rect(0, 0, mark.width, mark.height), destination, watermarkPaint)
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private fun isPlayable(file: File): Boolean {
        val retriever = MediaMetadataRetriever()
        var result = false
        try {
            retriever.setDataSource(file.absolutePath)
            val duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration counts as 0, so the file is treated as not
            // playable.
            val durationMs = duration?.toLongOrNull() ?: 0L
            result = durationMs > 0
        } catch (_: Exception) {
            result = false
        } finally {
            // A failure here is ignored so it cannot override the result already worked out.
            try { retriever.release() } catch (_: Throwable) { /* ignore */ }
        }
        return result
    }

    private fun quitFrameThread() {
        frameThread?.quitSafely()
        frameThread = null
        frameHandler = null
        textureView = null
        drawingView = null
        zoomableLayout = null
        poseSource = null
        posePainter = null
    }

    private fun releaseBitmaps() {
        composite?.recycle()
        composite = null
        videoScratch?.recycle()
        videoScratch = null
        heldVideoFrame = null
    }

    // Releases the encoder, the renderer and the bitmaps and quits the frame thread.
    private fun releaseEverything() {
        isRecording = false
        // Each step is guarded so a failure does not skip the rest of the teardown.
        try {
            encoder?.abort()
        } catch (_: Throwable) {
            // Keep tearing down.
        }
        try {
            renderer?.release()
        } catch (_: Throwable) {
            // Keep tearing down.
        }
        encoder = null
        renderer = null
        releaseBitmaps()
        quitFrameThread()
    }

    private fun videoDirectory(): File {
        val folder = File(MyApplication.getRootDir(context), "video")
        if (!folder.exists()) folder.mkdirs()
        return folder
    }

    /**
     * This rounds down to an even number: 17 becomes 16 and 1081 becomes 1080.
     */
    private fun evenSize(value: Int): Int = (value / 2) * 2

    companion object {
        const val TAG = "LiveVoiceoverRecorder"

        const val FPS = 30
        /**
         * Integer division gives 33 ms, so the loop runs at just over FPS.
         */
        private const val FRAME_INTERVAL_MS = 1_000L / FPS

        /** Largest recorded edge. */
        const val MAX_EDGE = 1920

        const val MIN_EDGE = 16

        const val WATERMARK_WIDTH_FRACTION = 0.28f
        const val WATERMARK_INSET_PX = 12f

        /**
         * Maps DrawingView coordinates into the recorded Bitmap's coordinates: scale down to the
         * capped record size first, then apply [ZoomableLayout]'s pan and zoom.
         */
        fun applyStageTransform(
            canvas: Canvas,
            captureScaleX: Float,
            captureScaleY: Float,
            translateX: Float,
            translateY: Float,
            zoom: Float,
        ) {
            // Canvas calls stack, so a stage point p lands at captureScale * (pan + zoom * p). The
            // pan is therefore in DrawingView pixels and gets scaled down with everything else.
            // For example, with captureScale 0.5, pan 100 and zoom 2, the point 10 maps to 0.5 *
            // (100 + 20) = 60.
            canvas.scale(captureScaleX, captureScaleY)
            canvas.translate(translateX, translateY)
            canvas.scale(zoom, zoom)
        }
    }
}
