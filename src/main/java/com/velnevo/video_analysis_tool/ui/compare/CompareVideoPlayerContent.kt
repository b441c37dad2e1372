/*
 * Builds one pane of a side-by-side video comparison. A Compose function keeps an ExoPlayer for
 * each pane and video, and reports its state, tracks, seeks and errors to CompareViewModel, tagged
 * with isPrimary. Loading runs in a LaunchedEffect that checks the file, inspects it for damage
 * off the main thread, and picks a patched or a plain media source before preparing. The player is
 * then hosted in an inflated view with zoom and drawing layers. The factory and update paths of
 * that view both reapply alpha, flip, zoom and drawing state and rebind the TextureView recording
 * sources, and disposal detaches the listeners and releases the player.
 */
package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import androidx.annotation.ColorInt
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.PlayerView
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.DamagedRecording
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.PatchedMp4DataSource
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders one pane of the comparison screen: an [ExoPlayer] for [video] shown in a
 * [PlayerView] inside a zoomable layout with a drawing overlay.
 *
 * When [useTextureView] is `true` the pane inflates `R.layout.compare_video_player_content`,
 * otherwise `R.layout.video_player_content`.
 */
@Composable
fun CompareVideoPlayerContent(
    modifier: Modifier = Modifier,
    viewModel: CompareViewModel,
    video: Video?,
    isPrimary: Boolean,
    playbackSpeed: Float,
    isMuted: Boolean,
    isZoomEnabled: Boolean,
    isDrawingToolsActive: Boolean,
    /** Draws the pane mirrored horizontally. See [applyFlip]. */
    isFlipped: Boolean = false,
    /**
     * 0f (video hidden) … 1f (full opacity). Applied to the `R.id.player_view`;
     * the letterbox background is faded correspondingly.
     */
    playerAlpha: Float = 1f,
    useTextureView: Boolean = false,
    /** Pane letterbox color. */
    @ColorInt letterboxColor: Int,
    onZoomScaleChanged: ((Float) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Both are null when no video is given; they key the loading effect below, so changing either
    // one reloads the pane.
    val videoId = video?.id
    val videoPath = video?.videoPath

    // One player per pane per video; playback rate is applied separately below.
    val player = remember(videoId, isPrimary) {
        // Passing false to setAudioAttributes means ExoPlayer does not manage audio focus for this
        // player.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        // REPEAT_MODE_ONE loops the current item endlessly once it reaches the end.
        ExoPlayer.Builder(context)
            .setAudioAttributes(audioAttributes, false)
            .build()
            .apply { repeatMode = Player.REPEAT_MODE_ONE }
    }

    // Each callback passes isPrimary so the view model can tell which pane an event came from; the
    // listener is rebuilt whenever the player changes.
    val playerListener = remember(player, viewModel, isPrimary) {
        object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // duration is C.TIME_UNSET until the player knows the length, so early state
                // changes can carry that value.
                viewModel.onComparePlaybackStateChanged(isPrimary, state, player.duration)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                viewModel.onCompareIsPlayingChanged(isPrimary, isPlaying)
            }

            override fun onTracksChanged(tracks: Tracks) {
                // videoFormat is null while no video track is selected, so the view model can
                // receive a null frame rate.
                viewModel.onCompareFrameRateChanged(isPrimary, player.videoFormat?.frameRate)
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Only seek-driven jumps are forwarded; loop restarts from REPEAT_MODE_ONE arrive
                // with other reasons and are ignored.
                when (reason) {
                    Player.DISCONTINUITY_REASON_SEEK,
                    Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT ->
                        viewModel.onCompareSeekPositionDiscontinuity(isPrimary, newPosition.positionMs)
                    else -> Unit
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                SentryLogcatAdapter.e("CompareVideoPlayer", "${if (isPrimary) "Primary" else "Secondary"} player error", error)
                // `message` is null for some errors.
                viewModel.onComparePlaybackError(isPrimary, error.message)
            }
        }
    }

    // Logs only; the count tells how many scrub seeks the player skipped.
    val analyticsListener = remember(player, isPrimary) {
        object : AnalyticsListener {
            override fun onDroppedSeeksWhileScrubbing(
                eventTime: AnalyticsListener.EventTime,
                droppedSeeks: Int,
            ) {
                Log.d("CompareVideoPlayer", "${if (isPrimary) "Primary" else "Secondary"} dropped seeks: $droppedSeeks")
            }
        }
    }

    // When remember builds a new player, this effect disposes the old one first. The view model is
    // told to drop the old player before it is stopped and released, so it does not keep a
    // released instance.
    DisposableEffect(player, playerListener, analyticsListener) {
        player.addListener(playerListener)
        player.addAnalyticsListener(analyticsListener)
        onDispose {
            player.removeListener(playerListener)
            player.removeAnalyticsListener(analyticsListener)
            viewModel.clearComparePlayer(player, isPrimary)
            player.playWhenReady = false
            player.stop()
            player.release()
        }
    }

    // Keyed on videoPath as well as videoId, so a new path for the same record reloads the pane.
    LaunchedEffect(videoId, videoPath, player) {
        val comparisonVideo = video ?: return@LaunchedEffect
        // With an empty path nothing is set or prepared, and the player is never handed to the
        // view model.
        if (comparisonVideo.videoPath.isEmpty()) return@LaunchedEffect

        // videoPath is resolved relative to the app root directory, not used as an absolute path.
        val videoFile = File(MyApplication.getRootDir(context), comparisonVideo.videoPath)
        if (!videoFile.exists()) {
            viewModel.onCompareVideoFileNotFound(isPrimary)
            return@LaunchedEffect
        }
        // Damaged recordings are played through a patched data source. The
        // inspection reads the file, so it runs on the IO dispatcher.
        val strippedRecording = withContext(Dispatchers.IO) { DamagedRecording.inspect(videoFile) }
        // A non-null inspection result selects the patched source, and its playableMs is reported
        // so the view model knows how much of the file can play.
        if (strippedRecording != null) {
            player.setMediaSource(PatchedMp4DataSource.mediaSource(videoFile, strippedRecording))
            viewModel.onCompareRecordingDamaged(isPrimary, strippedRecording.playableMs)
        } else {
            player.setMediaItem(MediaItem.fromUri(videoFile.absolutePath))
        }
        // prepare comes after the source is set, and setComparePlayer comes last. As a result, the
        // view model only ever receives players that have a source, and missing files never
        // register one.
        player.prepare()
        viewModel.setComparePlayer(player, isPrimary)
    }

    // This also runs on first composition, so the initial speed is applied; the one-argument
    // PlaybackParameters keeps pitch at 1.
    LaunchedEffect(playbackSpeed, player) {
        player.playbackParameters = PlaybackParameters(playbackSpeed)
    }

    // The mute flag itself is not passed; the key only makes the view model re-evaluate mute state
    // whenever it changes.
    LaunchedEffect(isMuted, player, viewModel, isPrimary) {
        viewModel.onCompareMuteStateChanged()
    }

    // The scale animates through 0 on its way between 1 and -1 over 300 ms, so the pane narrows to
    // a line mid-flip before it mirrors.
    val flipScale by animateFloatAsState(
        targetValue = if (isFlipped) -1f else 1f,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "pane_flip",
    )

    // factory runs once per view instance and update runs on later recompositions. Both apply the
    // same settings, so the first frame already reflects the current state. onRelease drops the
    // recording sources when the view leaves composition.
    AndroidView(
        factory = { viewContext: Context ->
            val root = LayoutInflater.from(viewContext).inflate(
                if (useTextureView) R.layout.compare_video_player_content
                else R.layout.video_player_content,
                null,
                false,
            )
            val zoomableLayout = root.requireViewById<ZoomableLayout>(R.id.zoomableLayout)
            val drawingView = root.requireViewById<DrawingView>(R.id.drawingView)
            val playerView = root.requireViewById<PlayerView>(R.id.player_view)

            // No controller: it would float over the video and swallow taps
            // meant for zoom / draw / annotate.
            playerView.player = player
            playerView.useController = false
            playerView.setShutterBackgroundColor(letterboxColor)
            applyOverlayAlpha(root, playerView, letterboxColor, playerAlpha)
            applyFlip(playerView, flipScale)
            bindRecordingSources(viewModel, playerView, zoomableLayout, isPrimary)
            drawingView.setEditing(isDrawingToolsActive)
            zoomableLayout.setZoomingEnabled(isZoomEnabled)
            zoomableLayout.onScaleChangeListener = onZoomScaleChanged
            zoomableLayout.requestDisallowInterceptTouchEvent(true)

            root
        },
        modifier = modifier.fillMaxSize(),
        onRelease = { viewModel.clearRecordingSources(isPrimary) },
        update = { root ->
            val playerView = root.requireViewById<PlayerView>(R.id.player_view)
            playerView.player = player
            playerView.setShutterBackgroundColor(letterboxColor)
            applyOverlayAlpha(root, playerView, letterboxColor, playerAlpha)
            applyFlip(playerView, flipScale)
            root.requireViewById<DrawingView>(R.id.drawingView).setEditing(isDrawingToolsActive)
            val zoomableLayout = root.requireViewById<ZoomableLayout>(R.id.zoomableLayout)
            zoomableLayout.setZoomingEnabled(isZoomEnabled)
            zoomableLayout.onScaleChangeListener = onZoomScaleChanged
            // While drawing, the zoomable layout must not take clicks or focus.
            zoomableLayout.isClickable = !isDrawingToolsActive
            zoomableLayout.isFocusable = !isDrawingToolsActive
            bindRecordingSources(viewModel, playerView, zoomableLayout, isPrimary)
        },
    )
}

/**
 * Hands the pane's [TextureView] and [zoomableLayout] to [viewModel] as the
 * sources a recording reads from.
 *
 * When the player surface is not a `TextureView` only a warning is logged and
 * nothing is bound.
 */
private fun bindRecordingSources(
    viewModel: CompareViewModel,
    playerView: PlayerView,
    zoomableLayout: ZoomableLayout,
    isPrimary: Boolean,
) {
    // Whether this is a TextureView depends on the surface type set in the inflated layout.
    val textureView = playerView.videoSurfaceView as? TextureView
    if (textureView == null) {
        SentryLogcatAdapter.w(
            "CompareVideoPlayer",
            "Player surface is not a TextureView - voice-over has no frames to record",
        )
        return
    }
    // The TextureView supplies frames and the zoomable layout supplies the letterbox background
    // and zoom, keyed by pane.
    viewModel.setRecordingSources(isPrimary, textureView, zoomableLayout)
}

/**
 * Fades the player view by [playerAlpha] (clamped to 0…1) and fades the zoomable layout's
 * [letterboxColor] background by the same amount (the recorder paints the letterbox in that
 * layout's colour); the root itself stays opaque.
 */
private fun applyOverlayAlpha(
    root: android.view.View,
    playerView: PlayerView,
    @ColorInt letterboxColor: Int,
    playerAlpha: Float,
) {
    // Out-of-range input is clamped, for example 1.5 becomes 1 and -0.2 becomes 0.
    val alpha = playerAlpha.coerceIn(0f, 1f)
    // The root is reset to opaque on every call, so only the player view and the letterbox fade.
    root.alpha = 1f
    playerView.alpha = alpha
    // Only the alpha channel is scaled. For example, opaque black with alpha 0.5 gives 255 * 0.5 =
    // 127.5, which toInt truncates to 127, and RGB stays unchanged.
    root.requireViewById<ZoomableLayout>(R.id.zoomableLayout).setBackgroundColor(
        Color.argb(
            (Color.alpha(letterboxColor) * alpha).toInt(),
            Color.red(letterboxColor),
            Color.green(letterboxColor),
            Color.blue(letterboxColor),
        )
    )
}

/** Mirrors the player view horizontally; [scaleX] is -1 for flipped, 1 for normal. */
private fun applyFlip(playerView: PlayerView, scaleX: Float) {
    // The value comes from the flip animation, so a scale between -1 and 1 squeezes the view
    // horizontally around its pivot.
    playerView.scaleX = scaleX
}
