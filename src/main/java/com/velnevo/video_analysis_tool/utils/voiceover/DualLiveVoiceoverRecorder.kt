package com.velnevo.video_analysis_tool.utils.voiceover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.TextureView
import android.view.View
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Records the comparison screen - both panes and the annotations drawn over them -
 * together with narration from the microphone, and writes the result to one mp4 in the
 * app's "video" directory.
 *
 * A dedicated frame thread composites the two panes' [TextureView] frames and the
 * [DrawingView]'s annotations into an off-screen bitmap at export resolution, and submits
 * that bitmap to a [VoiceoverEncoder] through an [EncoderSurfaceRenderer].
 *
 * Only the area around the two panes is recorded (see [recordedRect]); [recordOriginX] and
 * [recordOriginY] give its offset within the stage, and [captureScaleX] / [captureScaleY]
 * map on-screen pixels to output pixels. Panes and annotations are drawn with the same
 * offset and scale, so they stay aligned within each frame.
 */
class DualLiveVoiceoverRecorder(private val context: Context, private val isFreeUser: Boolean) {

    companion object {
        const val TAG = "DualVoiceoverRecorder"
        const val FPS = 30
        const val MAX_EDGE = 1920
        const val MIN_EDGE = 16

        /** The watermark's width as a fraction of the video's width. */
        const val WATERMARK_WIDTH_FRACTION = 0.28f
        /** The space between the watermark and the corner of the video. */
        const val WATERMARK_INSET_PX = 12f

        /**
         * Applies one pane's on-screen transform to [canvas], so that a frame drawn at the
         * video's rect inside the pane lands where it appears on screen, in export pixels.
         *
         * In order: scale from on-screen to output pixels, move to the pane's origin, apply
         * the pane's pan and zoom, and finally mirror horizontally about the pane's centre
         * when [flipped].
         *
         * @param paneWidth the pane's width in on-screen pixels; only read when [flipped].
         */
        fun applyPaneTransform(
            canvas: Canvas,
            captureScaleX: Float,
            captureScaleY: Float,
            paneLeft: Float,
            paneTop: Float,
            translateX: Float,
            translateY: Float,
            zoom: Float,
            flipped: Boolean = false,
            paneWidth: Float = 0f,
        ) {
            // Canvas calls compose so that the last one acts first on what is drawn. The frame is
            // mirrored, then zoomed, then panned, then placed at the pane's origin, and only then
            // scaled to output pixels. So pan and pane origin are in on-screen pixels.
            canvas.scale(captureScaleX, captureScaleY)
            canvas.translate(paneLeft, paneTop)
            canvas.translate(translateX, translateY)
            canvas.scale(zoom, zoom)
            // Because this comes last, the pivot is measured in the coordinates videoRect is drawn
            // in, at half the pane's on-screen width.
            if (flipped) canvas.scale(-1f, 1f, paneWidth / 2f, 0f)
        }

        /**
         * The cumulative offset of [view]'s origin within [ancestor], found by walking up
         * the parent chain and summing each view's left/top.
         *
         * Returns null if [ancestor] is not actually an ancestor of [view].
         */
        fun offsetInAncestor(view: View, ancestor: View): PointF? {
            var x = 0f
            var y = 0f
            var current = view
            while (current !== ancestor) {
                x += current.left
                y += current.top
                // Reaching a parent that is not a View means the top of the hierarchy was passed
                // without meeting ancestor.
                current = current.parent as? View ?: return null
            }
            return PointF(x, y)
        }
    }

    /**
     * Everything the recorder samples for one pane.
     *
     * [zoomableLayout] carries the pan (translateX/translateY) and zoom (scale);
     * [textureView] supplies the frame and the video rect; [isFlipped] tells whether the
     * pane is currently mirrored.
     */
    class Pane(
        val textureView: TextureView,
        val zoomableLayout: ZoomableLayout,
        val isFlipped: () -> Boolean = { false },
    )

    private class PaneSource(val pane: Pane) {
        /** Reused as the target of [TextureView.getBitmap] while its size stays the same. */
        var scratch: Bitmap? = null
        /** The last frame read successfully. */
        var heldFrame: Bitmap? = null

        fun release() {
            scratch?.recycle()
            scratch = null
            heldFrame = null
        }
    }

    /** Outcome of [start] and [stop]. */
    sealed class Result {
        data class Success(val filePath: String) : Result()
        data class Failure(val message: String) : Result()
    }

    /**
     * Written from the caller's thread and read by the frame loop on its own thread.
     */
    @Volatile
    var isRecording: Boolean = false
        private set

    private var stage: DrawingView? = null
    private var primary: PaneSource? = null
    private var secondary: PaneSource? = null
    private var secondaryAlpha: () -> Float = { 1f }
    private var watermark: Bitmap? = null

    private var outputFile: File? = null
    private var encoder: VoiceoverEncoder? = null
    private var renderer: EncoderSurfaceRenderer? = null

    /** The bitmap each frame is composited into, reused every frame. */
    private var composite: Bitmap? = null
    /** The top-left of the recorded rect within the stage, in on-screen px. See [recordedRect]. */
    private var recordOriginX = 0f
    private var recordOriginY = 0f
    /** Output px per on-screen px, per axis. */
    private var captureScaleX = 1f
    private var captureScaleY = 1f

    private var frameThread: HandlerThread? = null
    private var frameHandler: Handler? = null
    @Volatile private var startupError: String? = null
    private var onStartupFailure: ((String) -> Unit)? = null

    private val canvasPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * 191 of 255 is about 75% opacity.
     */
    private val watermarkPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 191 }
    /** Reused for a faded pane. */
    private val fadedPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /** Fills the area of a pane around its video with the pane's background colour. */
    private val letterboxPaint = Paint()

    fun start(
        stage: DrawingView,
        primary: Pane,
        secondary: Pane,
        secondaryAlpha: () -> Float,
        onStartupFailure: (String) -> Unit,
    ): Result {
        if (isRecording) return Result.Failure("Already recording")
        if (stage.width < MIN_EDGE || stage.height < MIN_EDGE) {
            return Result.Failure("The videos are not on screen yet")
        }

        val recorded = recordedRect(stage, primary, secondary)
            ?: return Result.Failure("The videos are not on screen yet")
        // Rounded to whole pixels, and these rounded sizes, not the float rect, set the capture
        // scales.
        val sourceWidth = recorded.width().roundToInt()
        val sourceHeight = recorded.height().roundToInt()
        if (sourceWidth < MIN_EDGE || sourceHeight < MIN_EDGE) {
            return Result.Failure("The videos are not on screen yet")
        }
        recordOriginX = recorded.left
        recordOriginY = recorded.top

        // Cap the longer edge while preserving the recorded region's shape. Encoders
        // require even dimensions; cropping a tiny odd edge is invisible and avoids
        // stretching the videos in the exported file.
        val scale = minOf(1f, MAX_EDGE / maxOf(sourceWidth, sourceHeight).toFloat())
        // Example: a 2400x1080 area gives scale 0.8 and an output of 1920x864. A 1001x600 area
        // keeps scale 1 and becomes 1000x600.
        val outWidth = evenSize((sourceWidth * scale).roundToInt())
        val outHeight = evenSize((sourceHeight * scale).roundToInt())
        // Scaling a very elongated area can push its short edge back under MIN_EDGE.
        if (outWidth < MIN_EDGE || outHeight < MIN_EDGE) {
            return Result.Failure("The videos are not on screen yet")
        }
        // Per-axis scales absorb the even-size crop, for example 1000/1001 horizontally, so the
        // two axes can differ slightly.
        captureScaleX = outWidth / sourceWidth.toFloat()
        captureScaleY = outHeight / sourceHeight.toFloat()
        Log.d(TAG, "Recording ${outWidth}x$outHeight from a ${sourceWidth}x$sourceHeight area of the stage")

        this.stage = stage
        this.primary = PaneSource(primary)
        this.secondary = PaneSource(secondary)
        this.secondaryAlpha = secondaryAlpha
        this.onStartupFailure = onStartupFailure
        startupError = null
        return try {
            outputFile = File(videoDirectory(), "voiceover-${UUID.randomUUID()}.mp4")
            composite = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            // Only a free user's recording carries the watermark, so it is only loaded for them.
            if (isFreeUser && watermark == null) {
                watermark = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.ve_logo_white_horizontal,
                )
            }
            primeReadback(this.primary)
            primeReadback(this.secondary)
            val newEncoder = VoiceoverEncoder(outputFile!!.absolutePath, outWidth, outHeight, FPS)
            encoder = newEncoder
            newEncoder.start()
            // Set before the loop starts, since the loop's first run returns at once while this is
            // false.
            isRecording = true
            startFrameLoop(newEncoder)
            Result.Success(outputFile!!.absolutePath)
        } catch (e: SecurityException) {
            releaseEverything()
            Result.Failure("Microphone permission is needed to record a voice-over")
        } catch (e: Exception) {
            Log.e(TAG, "Could not start the recording", e)
            releaseEverything()
            Result.Failure(e.message ?: "Could not start the recording")
        }
    }

    /**
     * Stops the recording and finalises the file on the recorder's frame thread, then
     * reports the outcome to [onResult].
     */
    fun stop(onResult: (Result) -> Unit) {
        if (!isRecording) return onResult(Result.Failure("Not recording"))
        // Cleared first so the frame loop stops reposting itself.
        isRecording = false
        val handler = frameHandler ?: return onResult(Result.Failure("Recorder was not running"))
        // Posted to the frame thread so finalising never runs alongside drawFrame. A delayed frame
        // still queued sees isRecording false and returns.
        handler.post {
            val file = outputFile
            val failure = startupError
            val result = try {
                when {
                    failure != null -> {
                        // Errors from abort and release are swallowed so the partial file is still
                        // deleted and the failure reported.
                        runCatching { encoder?.abort() }
                        runCatching { renderer?.release() }
                        file?.delete()
                        Result.Failure(failure)
                    }
                    else -> {
                        try {
                            encoder?.stop()
                        } finally {
                            renderer?.release()
                        }
                        when {
                            file == null || !file.exists() -> Result.Failure("The recording came out empty")
                            !isPlayable(file) -> {
                                file.delete()
                                Result.Failure("The recording came out empty")
                            }
                            else -> Result.Success(file.absolutePath)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Could not finish the recording", e)
                Result.Failure(e.message ?: "Could not finish the recording")
            } finally {
                outputFile = null
                encoder = null
                renderer = null
                releaseBitmaps()
            }
            quitFrameThread()
            // Here onResult runs on the frame thread; the early failures above report on the
            // caller's thread.
            onResult(result)
        }
    }

    /** Abandons the take without producing a file. */
    fun cancel() {
        // Cleared first so a running frame loop stops reposting before the clean-up below runs.
        isRecording = false
        val handler = frameHandler
        // With no frame thread there is nothing to post to, so clean-up runs on the caller's
        // thread.
        if (handler == null) {
            releaseEverything()
            return
        }
        handler.post {
            runCatching { encoder?.abort() }
            runCatching { renderer?.release() }
            encoder = null
            renderer = null
            outputFile?.delete()
            outputFile = null
            releaseBitmaps()
            quitFrameThread()
        }
    }

    /** Runs [drawFrame] at [FPS] until [isRecording] goes false or start-up fails. */
    private fun startFrameLoop(activeEncoder: VoiceoverEncoder) {
        val thread = HandlerThread("compare-voiceover-frames")
        thread.start()
        frameThread = thread
        val handler = Handler(thread.looper)
        frameHandler = handler

        // A Handler runs posts in order, so this runs before the first frame. If it fails,
        // drawFrame returns early because renderer is null, and the loop stops on startupError.
        // onStartupFailure is invoked on the frame thread.
        handler.post {
            try {
                renderer = EncoderSurfaceRenderer(activeEncoder.inputSurface)
            } catch (e: Exception) {
                Log.e(TAG, "Could not set up the encoder surface", e)
                startupError = e.message ?: "Could not set up the recording surface"
                runCatching { activeEncoder.abort() }
                onStartupFailure?.invoke(startupError!!)
            }
        }

        val frameIntervalMs = (1000 / FPS).toLong()
        handler.post(object : Runnable {
            override fun run() {
                if (!isRecording || startupError != null) return
                val frameStartedAt = System.currentTimeMillis()
                try {
                    drawFrame()
                } catch (e: Exception) {
                    Log.e(TAG, "Dropped a frame", e)
                }
                val elapsed = System.currentTimeMillis() - frameStartedAt
                // With FPS 30 the interval is 33 ms by integer division. A frame that took 40 ms
                // schedules the next one at once rather than with a negative delay. Frame
                // timestamps come from the encoder, not from this clock.
                handler.postDelayed(this, maxOf(0L, frameIntervalMs - elapsed))
            }
        })
    }

    /**
     * Draws one frame: both panes' current video frames plus the stage's annotations, into
     * the off-screen [composite] bitmap. Then submits that bitmap to the encoder and drains
     * whatever the encoder has ready.
     */
    private fun drawFrame() {
        val bitmap = composite ?: return
        val activeEncoder = encoder ?: return
        val glRenderer = renderer ?: return
        val stageLocal = stage ?: return

        val canvas = Canvas(bitmap)
        // Clears the previous frame, so any part of the recorded rect not covered by a pane shows
        // black.
        canvas.drawColor(Color.BLACK)

        // The primary pane first, then the secondary over it at its current opacity.
        primary?.let { drawPane(canvas, stageLocal, it, alpha = 1f) }
        // Clamped so an out-of-range opacity cannot take the paint alpha outside 0 to 255.
        secondary?.let { drawPane(canvas, stageLocal, it, alpha = secondaryAlpha().coerceIn(0f, 1f)) }

        if (stageLocal.width > 0 && stageLocal.height > 0) {
            // The annotations on top of both panes: scaled to export pixels and shifted by
            // the recorded rect's origin, the same way the panes are.
            canvas.save()
            canvas.scale(captureScaleX, captureScaleY)
            // The panes are already offset by the record origin in paneRectInStage, so only the
            // annotations need this shift.
            canvas.translate(-recordOriginX, -recordOriginY)
            try {
                stageLocal.draw(canvas)
            } catch (e: Exception) {
                Log.w(TAG, "Skipped this frame's annotations", e)
            }
            canvas.restore()
        }

        // The watermark goes on last, over the annotations.
        if (isFreeUser) drawWatermark(canvas, bitmap.width, bitmap.height)

        // A frame whose annotations failed is still submitted, and a pane with no frame is simply
        // missing from it.
        glRenderer.submit(bitmap, activeEncoder.frameTimestampNanos())
        activeEncoder.drainVideo()
    }

    /** Draws one pane's current video frame (if it has one) into its composited region. */
    private fun drawPane(canvas: Canvas, stageLocal: DrawingView, source: PaneSource, alpha: Float) {
        // A fully transparent pane draws nothing.
        if (alpha <= 0f) return
        // These checks come before the letterbox, so a pane that is not laid out or has no frame
        // yet draws nothing, not even its background.
        val paneRect = paneRectInStage(stageLocal, source.pane) ?: return
        val videoRect = videoRectInPane(source.pane) ?: return
        val frame = currentVideoFrame(source) ?: return

        val zoomable = source.pane.zoomableLayout
        // The letterbox first, underneath this pane's video, in the pane's background colour.
        letterboxPaint.color = (source.pane.zoomableLayout.background as? ColorDrawable)?.color
            ?: Color.BLACK
        // This is set after the colour, because setting a colour also replaces the paint's alpha.
        letterboxPaint.alpha = (255 * alpha).roundToInt()
        canvas.drawRect(
            paneRect.left * captureScaleX,
            paneRect.top * captureScaleY,
            paneRect.right * captureScaleX,
            paneRect.bottom * captureScaleY,
            letterboxPaint,
        )

        canvas.save()
        // Map the pane's position in the recorded rect, then its pan, zoom and flip.
        applyPaneTransform(
            canvas = canvas,
            captureScaleX = captureScaleX,
            captureScaleY = captureScaleY,
            paneLeft = paneRect.left,
            paneTop = paneRect.top,
            translateX = zoomable.translateX,
            translateY = zoomable.translateY,
            zoom = zoomable.scale,
            flipped = source.pane.isFlipped(),
            paneWidth = paneRect.width(),
        )
        // A full-opacity pane uses canvasPaint; a faded one fadedPaint with its alpha set.
        val paint = if (alpha >= 1f) canvasPaint else {
            fadedPaint.apply { this.alpha = (255 * alpha).roundToInt() }
        }
        canvas.drawBitmap(frame, null, videoRect, paint)
        canvas.restore()
    }

    /** The pane's rect relative to the recorded rect's origin. Null before the first layout. */
    private fun paneRectInStage(stageLocal: DrawingView, pane: Pane): RectF? {
        val layout = pane.zoomableLayout
        if (layout.width <= 0 || layout.height <= 0) return null
        val layoutLoc = IntArray(2)
        val stageLoc = IntArray(2)
        layout.getLocationInWindow(layoutLoc)
        stageLocal.getLocationInWindow(stageLoc)
        // Window coordinates let the pane sit anywhere under the stage, not only as a direct
        // child. Subtracting the record origin puts the rect in the recorded rect's space.
        val left = (layoutLoc[0] - stageLoc[0]).toFloat() - recordOriginX
        val top = (layoutLoc[1] - stageLoc[1]).toFloat() - recordOriginY
        return RectF(left, top, left + layout.width, top + layout.height)
    }

    /**
     * The TextureView's video rect inside its pane, found by walking up from the view to
     * the pane's [ZoomableLayout].
     */
    private fun videoRectInPane(pane: Pane): RectF? {
        val view = pane.textureView
        if (view.width <= 0 || view.height <= 0) return null

        // left/top exclude a view's translation and scale, so this is the video's place in the
        // pane before pan and zoom. applyPaneTransform adds those.
        val viewInPane = offsetInAncestor(view, pane.zoomableLayout) ?: return null
        return RectF(
            viewInPane.x,
            viewInPane.y,
            viewInPane.x + view.width,
            viewInPane.y + view.height,
        )
    }

    /**
     * The pane's current frame, read into a scratch bitmap kept per pane and replaced only
     * when the read size changes. The last successful frame is kept as a fallback for when
     * the view is unavailable or the read fails.
     */
    private fun currentVideoFrame(source: PaneSource): Bitmap? {
        val view = source.pane.textureView
        if (!view.isAvailable || view.width <= 0 || view.height <= 0) return source.heldFrame
        // Read at a resolution that covers the pane's zoom and the capture scale; see readEdge().
        val bitmapW = readEdge(view.width, source.pane.zoomableLayout.scale, captureScaleX)
        val bitmapH = readEdge(view.height, source.pane.zoomableLayout.scale, captureScaleY)
        var scratch = source.scratch
        // A new scratch is created whenever the zoom or capture scale changes the read size.
        if (scratch == null || scratch.width != bitmapW || scratch.height != bitmapH) {
            scratch?.recycle()
            // After a read, heldFrame is the scratch bitmap itself, since getBitmap(Bitmap) fills
            // and returns its argument. It must be dropped before scratch is recycled, or the
            // fallback would point at a recycled bitmap.
            source.heldFrame = null
            scratch = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
            source.scratch = scratch
        }
        return try {
            source.heldFrame = view.getBitmap(scratch)
            source.heldFrame
        } catch (e: IllegalStateException) {
            source.heldFrame
        }
    }

    /**
     * One throwaway frame read while recording is starting, so that a failing
     * [TextureView.getBitmap] shows up in the log before the first frame. Failures are
     * logged and otherwise ignored.
     */
    private fun primeReadback(source: PaneSource?) {
        source ?: return
        runCatching { currentVideoFrame(source) }
            .onFailure { Log.w(TAG, "Could not prime a pane's readback", it) }
    }

    /**
     * A [TextureView.getBitmap] edge: the view's edge times the zoom (at least 1, rounded up
     * to a quarter) times the capture scale, never below the view's own edge, capped at
     * [MAX_EDGE], made even and at least [MIN_EDGE].
     */
    private fun readEdge(viewEdge: Int, zoom: Float, captureScale: Float): Int {
        // The zoom is rounded up to a quarter so that small pinch changes keep the same read size
        // and the scratch bitmap is not reallocated every frame. Example: edge 1080 at zoom 1.3
        // rounds to 1.5, and capture scale 0.8 gives 1296. That is above 1080 and under MAX_EDGE,
        // so the result is 1296.
        val capturedAtZoom = (viewEdge * (ceil(zoom.coerceAtLeast(1f) * 4f) / 4f) * captureScale)
            .roundToInt()
        return evenSize(minOf(MAX_EDGE, maxOf(viewEdge, capturedAtZoom))).coerceAtLeast(MIN_EDGE)
    }

    /**
     * Draws the watermark onto the bottom-right corner of [canvas], sized to a fraction of
     * the video's width.
     */
    private fun drawWatermark(canvas: Canvas, width: Int, height: Int) {
        val bitmap = watermark ?: return
        val watermarkWidth = width * WATERMARK_WIDTH_FRACTION
        // Keeps the logo's aspect ratio. At a width of 1920 the watermark is 537.6 px wide.
        val watermarkHeight = watermarkWidth * bitmap.height / bitmap.width
        val right = width - WATERMARK_INSET_PX
        val bottom = height - WATERMARK_INSET_PX
        canvas.drawBitmap(
            bitmap,
            Rect(0, 0, bitmap.width, bitmap.height),
            RectF(right - watermarkWidth, bottom - watermarkHeight, right, bottom),
            watermarkPaint,
        )
    }

    /**
     * The on-screen rect the recording composites, in the stage's own coordinate space:
     * the union of the panes, grown about its centre to the root view's aspect ratio.
     * Null if no pane is laid out on the stage yet.
     */
    private fun recordedRect(stageLocal: DrawingView, vararg panes: Pane): RectF? {
        val union = paneUnion(stageLocal, *panes) ?: return null
        return grownToScreenShape(union, stageLocal)
    }

    /**
     * The bounding rect over [panes], in [stageLocal]'s coordinate space and limited to the
     * stage, or null if none has been laid out yet or none lies on the stage.
     */
    private fun paneUnion(stageLocal: DrawingView, vararg panes: Pane): RectF? {
        val stageLoc = IntArray(2)
        stageLocal.getLocationInWindow(stageLoc)
        val union = RectF()
        var started = false
        for (pane in panes) {
            val layout = pane.zoomableLayout
            if (layout.width <= 0 || layout.height <= 0) continue
            val layoutLoc = IntArray(2)
            layout.getLocationInWindow(layoutLoc)
            val left = (layoutLoc[0] - stageLoc[0]).toFloat()
            val top = (layoutLoc[1] - stageLoc[1]).toFloat()
            val paneRect = RectF(left, top, left + layout.width, top + layout.height)
            if (started) union.union(paneRect) else { union.set(paneRect); started = true }
        }
        if (!started) return null
        // Never reach past the stage.
        if (!union.intersect(0f, 0f, stageLocal.width.toFloat(), stageLocal.height.toFloat())) {
            return null
        }
        return union
    }

    /**
     * [union] expanded about its centre until it shares the root view's aspect ratio.
     * Returned unchanged when either has no size.
     */
    private fun grownToScreenShape(union: RectF, stageLocal: DrawingView): RectF {
        // The root view's ratio, not the stage's, so the recording has the screen's shape.
        val rootView = stageLocal.rootView
        val width = rootView.width.toFloat()
        val height = rootView.height.toFloat()
        if (width <= 0 || height <= 0 || union.width() <= 0 || union.height() <= 0) return union

        val targetRatio = width / height
        val unionRatio = union.width() / union.height()
        val grown = RectF(union)
        // Example: a 1000x500 union on a 1080x2340 root (ratio about 0.46) is too wide, so about
        // 833 px is added above and below. The grown rect is not clipped again and can reach past
        // the stage.
        if (unionRatio < targetRatio) {
            // Too narrow for the box: split the needed width between the two sides.
            val halfExtra = (union.height() * targetRatio - union.width()) / 2f
            grown.left -= halfExtra; grown.right += halfExtra
        } else {
            // Too wide for the box: split the needed height instead.
            val halfExtra = (union.width() / targetRatio - union.height()) / 2f
            grown.top -= halfExtra; grown.bottom += halfExtra
        }
        return grown
    }

    /**
     * Whether the finished file opens as video with a positive duration, rather than merely
     * existing.
     */
    private fun isPlayable(file: File): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // A missing or unparsable duration counts as zero, so the file is treated as empty.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            duration > 0L
        } catch (e: Exception) {
            false
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun quitFrameThread() {
        // quitSafely lets messages already due finish but drops the pending delayed frame.
        frameThread?.quitSafely()
        frameThread = null
        frameHandler = null
        stage = null
        primary = null
        secondary = null
        secondaryAlpha = { 1f }
        onStartupFailure = null
    }

    private fun releaseBitmaps() {
        composite?.recycle()
        composite = null
        // Recycling scratch also covers heldFrame, which is either that bitmap or null.
        primary?.release()
        secondary?.release()
    }

    private fun releaseEverything() {
        isRecording = false
        runCatching { encoder?.abort() }
        runCatching { renderer?.release() }
        encoder = null
        renderer = null
        releaseBitmaps()
        quitFrameThread()
    }

    /** Where finished voice-overs live: the "video" directory under the app's root, created if missing. */
    private fun videoDirectory(): File {
        val dir = File(MyApplication.getRootDir(context), "video")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** Rounds down to an even number, since encoder dimensions must be even. */
    private fun evenSize(value: Int) = (value / 2) * 2
}
