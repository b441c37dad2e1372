/*
 * Gives the editor tests shared helpers on the Robolectric application and its database. idleUntil
 * advances the main looper in 100 ms steps while giving background threads time to work, and most
 * other helpers rely on it. storeVideo writes a small file and a database row. open builds a view
 * model and waits until it has loaded. The drawing helpers lay out a 400 by 400 view and feed it
 * touch drags the way the editor's player content would.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.VoiceOverRecordingResult
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Date

/** What the editor tests share: a stored video, an opened editor, a laid-out drawing view, the looper. */
abstract class EditorTestBase {
    protected val app = ApplicationProvider.getApplicationContext<MyApplication>()
    /**
     * This is a getter, so every access reads MyApplication.db again rather than keeping one
     * instance.
     */
    protected val db get() = MyApplication.db

    /** Runs the main looper (its clock 100 ms a turn) and waits for background work until [done]. */
    protected fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The deadline is measured in wall-clock time, independent of the looper's simulated
        // clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Advances the looper's clock by 100 ms and runs every task due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            // Fails with "condition not reached" once the timeout (15 s by default) has passed
            // without done() returning true.
            check(System.currentTimeMillis() < end) { "condition not reached" }
            // The short real sleep gives coroutines on other threads a chance to finish before the
            // next check.
            Thread.sleep(10)
        }
    }

    protected fun storeVideo(
        title: String = "Sprint start",
        tags: List<String> = emptyList(),
        athleteIds: List<String> = emptyList(),
        cloudUuid: String? = null,
    ): Video = runBlocking {
        // The nanosecond timestamp keeps file names distinct across videos stored in one test.
        val name = "clip_${System.nanoTime()}.mp4"
        File(MyApplication.getRootDir(app), "video").mkdirs()
        // The 64 bytes match the fileSize recorded on the row below.
        File(MyApplication.getRootDir(app), "video/$name").writeBytes(ByteArray(64))
        val video = Video(
            title = title, videoPath = "video/$name", thumbnailPath = "", created = Date(), resolution = "1920x1080",
            frameRate = 25, tags = tags.toMutableList(), athleteId = -1, cloudAthleteIds = athleteIds.toMutableList(),
            cloudUuid = cloudUuid, updatedAt = Date(), lastViewed = Date(), fileSize = 64,
        )
        // insert returns the new row id as a Long. Assigning it back lets callers use video.id for
        // lookups.
        video.id = db.videoDao().insert(video).toInt()
        video
    }

    protected fun open(video: Video, drawingView: DrawingView? = null): EditorViewModel {
        val vm = EditorViewModel()
        // The view is attached before initializeVideo, so it is in place when the video loads.
        drawingView?.let { vm.setDrawingView(it) }
        vm.initializeVideo(video.id, video.videoPath, app)
        // The wait ends only when this video is loaded and isLoading has cleared.
        idleUntil { vm.uiState.value.video?.id == video.id && !vm.uiState.value.isLoading }
        return vm
    }

    protected fun drawingView() = DrawingView(app).apply {
        // Exact 400 by 400 measure and layout give the view a real size, so touch coordinates land
        // inside it.
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 400)
    }

    protected fun DrawingView.drag(from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        // A drag is three events: down at the start point, then a move and an up both at the end
        // point, all stamped with the same time.
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (action, p) ->
            val e = MotionEvent.obtain(t, t, action, p.first, p.second, 0)
            dispatchTouchEvent(e)
            // Events from MotionEvent.obtain are pooled, so each one is recycled after dispatch.
            e.recycle()
        }
    }

    /** What the player content does for the selected tool and colour. */
    protected fun EditorViewModel.drawWith(view: DrawingView, tool: DrawingTool, y: Float) {
        // The view takes the tool, colour and editing flag from the view model's state after the
        // selection. A test therefore sees whatever the view model chose, including its colour for
        // the tool.
        onDrawingToolSelected(tool)
        view.setTool(uiState.value.selectedDrawingTool)
        view.setColor(uiState.value.selectedDrawingColor)
        view.setEditing(uiState.value.isEditingMode)
        // Drags from (40, y) to (300, y + 20). Tests use different y values to keep the shapes
        // apart.
        view.drag(40f to y, 300f to y + 20f)
    }

}
