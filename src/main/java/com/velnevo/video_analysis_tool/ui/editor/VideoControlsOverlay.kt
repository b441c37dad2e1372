/*
 * Builds the scrub area from classic Android views inside Compose: an endless horizontal
 * RecyclerView filmstrip above a seek bar, stacked in a vertical LinearLayout. The factory wires
 * both views once, so their listeners read the callbacks and frame data through remembered State
 * holders that stay current. The update block pushes duration and position from the UI state into
 * the seek bar. It leaves the seek bar alone while a scrub is under way, so it does not fight the
 * user's finger.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.material3.MaterialTheme
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnevo.video_analysis_tool.utils.TextThumbSeekBar
import kotlin.jvm.internal.Ref

/**
 * The scrub area under the video: a filmstrip that steps frames as it is dragged (slow drags step
 * whole frames of the video's [FrameTimeline]) over a seek bar whose thumb shows the position.
 * Both report through [onSeek] between [onScrubStart] and [onScrubStop].
 */
@Composable
fun VideoControlsOverlay(
    modifier: Modifier = Modifier,
    uiState: EditorUiState,
    isLandscape: Boolean,
    onSeek: (Long) -> Unit,
    onScrubStart: () -> Unit,
    onScrubStop: () -> Unit,
    onPlayPauseClick: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    onMuteClick: () -> Unit,
    onShareClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // The factory runs only once, so these delegates let the listeners call the callbacks of the
    // latest composition instead of those captured at creation.
    val seek by rememberUpdatedState(onSeek)
    val start by rememberUpdatedState(onScrubStart)
    val stop by rememberUpdatedState(onScrubStop)
    // These are kept as State objects, not unwrapped with by, so the scroll listener receives the
    // holder and can read the current value later.
    val frameRate = rememberUpdatedState(uiState.videoFrameRate)
    val timeline = rememberUpdatedState(uiState.frameTimeline)
    // A plain mutable ref rather than Compose state, shared by the scroll listener and the update
    // block; changing it triggers no recomposition.
    val isUserDragging = remember { Ref.BooleanRef() }
    val tint = MaterialTheme.colorScheme.onPrimary.toArgb()

    AndroidView(
        modifier = modifier,
        factory = { context ->
            val density = context.resources.displayMetrics.density
            val seekBar = TextThumbSeekBar(context)
            val strip = RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // The adapter gets a single tick tile and the onPrimary tint as an ARGB int.
                adapter = BitmapAdapter(listOf(filmstripTile(density)), tint)
                // The strip scrolls without end both ways from the middle.
                scrollToPosition(Int.MAX_VALUE / 2)
                addOnScrollListener(
                    ScrubScrollListener(
                        isUserDragging = isUserDragging,
                        lastScrollTime = Ref.LongRef(),
                        scrollMapper = ScrubScrollMapper(),
                        hapticGate = ScrubHapticGate(),
                        onScrubStart = { start() },
                        onScrubStop = { stop() },
                        seekBar = seekBar,
                        // The mapper compares against raw pixels.
                        pixelsPerFrame = FINE_SCRUB_DP_PER_FRAME * density,
                        displayDensity = density,
                        onSeekBarChange = { seek(it) },
                        currentFrameRateDelegate = frameRate,
                        currentFrameTimelineDelegate = timeline,
                    )
                )
            }
            seekBar.setOnSeekBarChangeListener(
                ScrubSeekBarChangeListener({ seek(it) }, { start() }, { stop() })
            )
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The 48 dp strip height matches the tile height from filmstripTile.
                addView(strip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt()))
                addView(seekBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        },
        update = { root ->
            val seekBar = (root as LinearLayout).getChildAt(1) as TextThumbSeekBar
            val max = uiState.duration.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            seekBar.max = max
            // While the user moves it, the seek bar leads and the state follows.
            if (!uiState.isScrubbing && !isUserDragging.element) {
                // Clamping guards both ends: a negative position shows as 0 and one past the end
                // as max. Duration was clamped above, so a Long beyond Int range still fits the
                // Int-based SeekBar max.
                seekBar.progress = uiState.currentPosition.coerceIn(0L, max.toLong()).toInt()
                // The thumb text is set in the same branch as progress, so the label also holds
                // still while the user is scrubbing.
                seekBar.setThumbText(uiState.currentPosition, max)
            }
        },
    )
}

/** One tile of the filmstrip: a frame tick. */
private fun filmstripTile(density: Float): Bitmap {
    // The width is at least 2 px, so createBitmap never gets a zero width at low density; the
    // height is 48 dp to match the strip.
    val width = (FINE_SCRUB_DP_PER_FRAME * density).toInt().coerceAtLeast(2)
    val height = (48 * density).toInt()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val paint = Paint().apply { strokeWidth = density }
    // Draws a vertical tick, one dp wide, at the tile's left edge over the middle 40 percent of
    // the height: at density 2 the tile is 96 px tall and the line runs from y 28.8 to 67.2.
    Canvas(bitmap).drawLine(0f, height * 0.3f, 0f, height * 0.7f, paint)
    return bitmap
}
