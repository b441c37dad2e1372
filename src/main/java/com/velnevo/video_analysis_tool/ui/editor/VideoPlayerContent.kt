package com.velnevo.video_analysis_tool.ui.editor

import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.PlayerView
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.pose.PoseOverlayController
import com.velnevo.video_analysis_tool.pose.TextureViewFrameSource
import com.velnevo.video_analysis_tool.utils.DamagedRecording
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.PatchedMp4DataSource
import com.velnevo.video_analysis_tool.utils.PoseOverlayView
import com.velnevo.video_analysis_tool.utils.ZoomableLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerContent(
    modifier: Modifier = Modifier,
    viewModel: EditorViewModel,
    video: Video?,
    playbackSpeed: Float,
    isMuted: Boolean,
    isEditingMode: Boolean,
    selectedDrawingTool: DrawingTool,
    selectedDrawingColor: Int,
    poseController: PoseOverlayController,
    ) {
    val context = LocalContext.current

    // Keyed on the video id, so each video gets a fresh player. The DisposableEffect below is
    // keyed on this instance, so its onDispose releases the old player when the id changes.
    val exoPlayer = remember(video?.id) {
        Log.d("VideoPlayerContent", "Creating ExoPlayer instance for video ID: ${video?.id}")
        ExoPlayer.Builder(context)
            .build()
    }

    // Video dimensions, updated when the player reports a size change. Held as
    // state so the pose overlay can be matched to them below.
    var videoSize by remember(video?.id) { mutableStateOf(0 to 0) }

    // PoseOverlayView lives inside the AndroidView factory; capture it so the pose
    // state collector below can push frames into it once it exists.
    var poseOverlayView by remember { mutableStateOf<PoseOverlayView?>(null) }

    // The TextureView displaying the player; used as the pose controller's frame source.
    var playerTextureView by remember { mutableStateOf<TextureView?>(null) }

    // Set up the player listeners.
    val playerListener = remember(exoPlayer, viewModel) {
        // Keyed on exoPlayer because onTracksChanged reads that instance. A listener kept from an
        // earlier player would report the wrong format.
        object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.d("VideoPlayerContent", "Playback state changed: $playbackState")
                viewModel.onPlaybackStateChanged(playbackState)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.d("VideoPlayerContent", "Is playing changed: $isPlaying")
                viewModel.onIsPlayingChanged(isPlaying)
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Report the selected video format's frame rate to the ViewModel.
                // Null when there is no video format.
                val frameRate = exoPlayer.videoFormat?.frameRate
                Log.d(
                    "VideoPlayerContent",
                    "Selected video track frame rate: $frameRate (${tracks.groups.size} track groups)"
                )
                viewModel.onPlayerVideoFrameRateChanged(frameRate)
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {


                // Only seeks update the ViewModel position. Automatic transitions and other
                // discontinuity reasons are ignored.
                if (reason == Player.DISCONTINUITY_REASON_SEEK ||
                    reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {

                    viewModel.onSeekPositionDiscontinuity(newPosition.positionMs)

                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("VideoPlayerContent", "Player error: ${error.message}", error)
                viewModel.onPlaybackError(error.message)
            }

            override fun onVideoSizeChanged(size: VideoSize) {

                // Passes the display width, not the stored width, so non-square pixels keep their
                // shown shape. For example, 1440x1080 with a 4/3 pixel ratio reports 1920 x 1080.
                viewModel.onVideoSizeChanged(
                    size.width * size.pixelWidthHeightRatio,
                    size.height.toFloat()
                )
                // Keeps the raw pixel size, without the pixel ratio, for the pose overlay. It
                // stays 0 to 0 until the first size report.
                videoSize = size.width to size.height
            }
        }
    }

    // Only logs seeks that the player dropped while scrubbing. It has no effect on playback.
    val analyticsListener = remember(exoPlayer) {
        object : AnalyticsListener {
            override fun onDroppedSeeksWhileScrubbing(
                eventTime: AnalyticsListener.EventTime,
                droppedSeeks: Int,
            ) {
                Log.d("VideoPlayerContent", "Dropped seeks while scrubbing: $droppedSeeks")
            }
        }
    }

    // Add and remove the listeners
    DisposableEffect(exoPlayer, playerListener, analyticsListener) {

        exoPlayer.addListener(playerListener)
        exoPlayer.addAnalyticsListener(analyticsListener)


        // Make sure to dispose of the ExoPlayer when this Composable is removed from the screen.
        // This is important to release resources and prevent memory leaks.
        onDispose {
            Log.d("VideoPlayerContent", "Disposing ExoPlayer")
            exoPlayer.removeListener(playerListener)
            exoPlayer.removeAnalyticsListener(analyticsListener)
            // Listeners are removed and the ViewModel drops its reference before stop and release.
            // No callback or ViewModel call should then reach a released player.
            viewModel.clearExoPlayer(exoPlayer)
            exoPlayer.playWhenReady = false
            exoPlayer.stop()
            exoPlayer.release()
        }
    }

    LaunchedEffect(video?.videoPath) {

        Log.d("VideoPlayerContent", "LaunchedEffect triggered with video: $video")
        Log.d("VideoPlayerContent", "Video path: ${video?.videoPath}")

        // A null video leaves the player with no media and reports nothing to the ViewModel.
        if (video == null) {

            Log.w("VideoPlayerContent", "No video in uiState")
            return@LaunchedEffect

        } else {


            Log.d("VideoPlayerContent", "Processing video: ${video.title}, path: ${video.videoPath}")

            // An empty path only logs. Neither the player nor the ViewModel is told, so the
            // previous state stays as it is.
            if (video!!.videoPath.length > 0) {
                val rootDir = MyApplication.getRootDir(context)
                val videoFile = File(rootDir, video!!.videoPath)

                Log.d("VideoPlayerContent", "Root dir: ${rootDir.absolutePath}")
                Log.d("VideoPlayerContent", "Full video path: ${videoFile.absolutePath}")
                Log.d("VideoPlayerContent", "Video file exists: ${videoFile.exists()}")

                if (videoFile.exists()) {
                    // Inspect the file off the main thread. A damaged recording is
                    // played through a patched media source; intact files return null
                    // and are loaded by URI.
                    val damaged = withContext(Dispatchers.IO) {
                        DamagedRecording.inspect(videoFile)
                    }

                    try {
                        if (damaged != null) {
                            Log.w(
                                "VideoPlayerContent",
                                "Recording damaged; playing ${damaged.playableMs} of ${damaged.durationMs} ms"
                            )
                            // A damaged file plays only up to its playable length. The ViewModel
                            // is told that limit so it can bound playback and seeking.
                            exoPlayer.setMediaSource(PatchedMp4DataSource.mediaSource(videoFile, damaged))
                            viewModel.onRecordingDamaged(damaged.playableMs)
                        } else {
                            // Built from the same root and path as videoFile, so it names the file
                            // whose existence was just checked.
                            val videoUrl = "${rootDir.absolutePath}/${video!!.videoPath}"
                            Log.d("VideoPlayerContent", "Creating MediaItem with URI: $videoUrl")
                            val mediaItem = MediaItem.fromUri(videoUrl)
                            exoPlayer.setMediaItem(mediaItem)
                        }
                        exoPlayer.prepare()
                        Log.d("VideoPlayerContent", "MediaItem set and player prepared")
                        // The ViewModel only receives the player after the media is set and
                        // prepare returned without throwing. If either fails, the failure is
                        // reported as a missing file, and the player is not handed over.
                        viewModel.setExoPlayer(exoPlayer)
                        Log.d("VideoPlayerContent", "ExoPlayer set in ViewModel")
                    } catch (e: Exception) {
                        Log.e("VideoPlayerContent", "Error setting up video player", e)
                        viewModel.onVideoFileNotFound()
                    }

                } else {
                    Log.w("VideoPlayerContent", "Video file doesn't exist at path: ${videoFile.absolutePath}")
                    viewModel.onVideoFileNotFound()
                }
            } else {
                Log.w("VideoPlayerContent", "Video path is empty")
            }
        }
    }


    LaunchedEffect(exoPlayer, playbackSpeed) {
        Log.d("VideoPlayerContent", "Updating playback speed: $playbackSpeed")
        // This constructor changes speed only and leaves pitch at 1.0.
        exoPlayer.setPlaybackParameters(PlaybackParameters(playbackSpeed))
    }

    LaunchedEffect(exoPlayer, isMuted) {
        Log.d("VideoPlayerContent", "Updating mute state: $isMuted")
        val volume =
            if (isMuted) {
                0f
            } else {
                1f
            }
        exoPlayer.volume = volume
    }

    // Attach the player's texture view to the pose controller as its frame source,
    // and detach it when the view, player or controller changes.
    DisposableEffect(playerTextureView, exoPlayer, poseController) {
        // Copied to a local because a delegated state property can't be smart-cast after the null
        // check.
        val textureView = playerTextureView
        val source = textureView?.let { TextureViewFrameSource(it) { exoPlayer.currentPosition } }
        source?.let { poseController.attach(it) }
        // detach runs on every dispose, including when no view was attached because the surface
        // was not a TextureView; the source's scratch bitmap is freed with it.
        onDispose {
            poseController.detach()
            source?.release()
        }
    }

    // Stream the current pose into the overlay view (imperative View call, kept
    // off the Compose tree).
    LaunchedEffect(poseOverlayView, poseController) {
        // collect never returns on its own. It stops only when poseOverlayView or poseController
        // changes and this effect is cancelled.
        val view = poseOverlayView ?: return@LaunchedEffect
        poseController.currentPose.collect { pose -> view.setPose(pose) }
    }
    // Keep the overlay frame matched to the video dimensions.
    LaunchedEffect(poseOverlayView, videoSize) {
        poseOverlayView?.setVideoSize(videoSize.first, videoSize.second)
    }
    // Give the overlay the player's texture view as its source view.
    LaunchedEffect(poseOverlayView, playerTextureView) {
        poseOverlayView?.setSourceView(playerTextureView)
    }
    // Reset pose tracking when a different video is loaded.
    LaunchedEffect(video?.id) {
        // This also runs on the first composition, and again on every id change, in step with the
        // new player instance.
        poseController.resetForNewVideo()
    }
    // Inflate the layout
    AndroidView(
        factory = { ctx ->
            Log.d("VideoPlayerContent", "Creating AndroidView")
            val inflater = LayoutInflater.from(ctx)
            val view = inflater.inflate(R.layout.video_player_content, null, false)

            val zoomableLayout = view.requireViewById<ZoomableLayout>(R.id.zoomableLayout)
            val drawingView = view.requireViewById<DrawingView>(R.id.drawingView)
            val playerView = view.requireViewById<PlayerView>(R.id.player_view)

            // Register the DrawingView with the ViewModel
            viewModel.setDrawingView(drawingView)

            // Sets the layout the viewModel draws recording composites from: video frame plus drawing.
            val videoSurface = playerView.videoSurfaceView
            if (videoSurface is TextureView) {
                // The lambda reads the pose each time it is called, so recordings use the latest
                // pose rather than the value at inflation time.
                viewModel.setRecordingSources(videoSurface, zoomableLayout) {
                    poseController.currentPose.value
                }
            }
            Log.d("VideoPlayerContent", "Views found - ZoomableLayout: $zoomableLayout, DrawingView: $drawingView, PlayerView: $playerView")

            // Configure PlayerView
            playerView.player = exoPlayer
            playerView.useController = false
            Log.d("VideoPlayerContent", "PlayerView configured with ExoPlayer")

            drawingView.setEditing(isEditingMode)
            zoomableLayout.setOnScaleChangeListener { scale ->
                drawingView.setZoomScale(scale.toFloat())
            }
            zoomableLayout.requestDisallowInterceptTouchEvent(true)

            // Capture the pose overlay view for the effects above.
            poseOverlayView = view.requireViewById<PoseOverlayView>(R.id.poseOverlayView)

            // The player's own surface is the frame source for pose analysis.
            val textureView = playerView.videoSurfaceView as? TextureView
            if (textureView == null) {
                // When this happens playerTextureView stays null, so the controller is never
                // attached and the overlay gets a null source view.
                Log.w(
                    "VideoPlayerContent",
                    "Player surface is not a TextureView \u2014 pose detection will find no frames"
                )
            }
            playerTextureView = textureView

            Log.d("VideoPlayerContent", "AndroidView setup complete")
            view
        },
        // Update the AndroidView when the state changes
        update = { view ->
            val playerView = view.requireViewById<PlayerView>(R.id.player_view)
            playerView.player = exoPlayer

            val drawingView = view.requireViewById<DrawingView>(R.id.drawingView)
            drawingView.setOnDrawingStarted { viewModel.onDrawingStarted() }
            drawingView.setEditing(isEditingMode)
            drawingView.setTool(selectedDrawingTool)
            drawingView.setColor(selectedDrawingColor)
        },
        modifier = modifier.fillMaxSize()
    )

}
