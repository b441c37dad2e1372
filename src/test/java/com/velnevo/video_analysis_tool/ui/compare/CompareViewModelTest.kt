/*
 * Exercises CompareViewModel with two stored videos and a FakeExoPlayer for each pane. It covers
 * loading the pair, playing and pausing each pane on its own, attached scrubbing, overlay and
 * flip, swapping the second video, drawing, and saving a voice-over take. openPair follows the
 * screen's order: initializeVideos, wait for the load, give each pane its player, then report both
 * ready with durations of 10 000 and 8 000 ms. Most tests start from that state. Loading and
 * saving finish asynchronously, so awaitUntil runs the main looper while it polls.
 */
package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.voiceover.DualLiveVoiceoverRecorder
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompareViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each pass runs the pending main-looper work, then checks the 5 000 ms deadline and sleeps 10
     * ms before testing again.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun storedVideo(title: String, withFile: Boolean = true): Video {
        val path = "video/$title.mp4"
        // Writes 16 bytes under the app root, so the stored path points at a real file. With
        // withFile false the file is absent, which drives the missing-file error.
        if (withFile) File(MyApplication.getRootDir(context), path).apply { parentFile?.mkdirs() }.writeBytes(ByteArray(16))
        val now = Date()
        val video = Video(
            title = title, videoPath = path, thumbnailPath = "", created = now, resolution = "1920x1080",
            frameRate = 30, athleteId = -1, updatedAt = now, lastViewed = now, fileSize = 16
        )
        // insert returns the row id as a Long. It is set on the object so tests can pass video.id
        // onward.
        video.id = runBlocking { MyApplication.db.videoDao().insert(video) }.toInt()
        return video
    }

    private class Opened(val vm: CompareViewModel, val primary: FakeExoPlayer, val secondary: FakeExoPlayer)

    /** The pair opened as the screen does: load, then each pane's player reports ready. */
    private fun openPair(): Opened {
        val a = storedVideo("a")
        val b = storedVideo("b")
        val vm = CompareViewModel()
        vm.initializeVideos(a.id, b.id, context)
        /**
         * Waits on both isLoading and secondaryVideo, so the pair has actually loaded before the
         * players are attached.
         */
        awaitUntil { !vm.uiState.value.isLoading && vm.uiState.value.secondaryVideo != null }
        val primary = FakeExoPlayer()
        val secondary = FakeExoPlayer()
        vm.setComparePlayer(primary.player, true)
        vm.setComparePlayer(secondary.player, false)
        /**
         * true marks the primary pane. The primary reports 10 000 ms and the secondary 8 000 ms,
         * the lengths the wrap arithmetic in the scrub test relies on.
         */
        vm.onComparePlaybackStateChanged(true, Player.STATE_READY, 10_000L)
        vm.onComparePlaybackStateChanged(false, Player.STATE_READY, 8_000L)
        return Opened(vm, primary, secondary)
    }

    @Test
    fun openAPairLoadsBothVideosAndAMissingFileIsReported() {
        val state = openPair().vm.uiState.value
        assertEquals("a", state.primaryVideo?.title)
        assertEquals("b", state.secondaryVideo?.title)
        assertNull(state.errorMessage)

        val vm = CompareViewModel()
        vm.initializeVideos(storedVideo("c").id, storedVideo("d", withFile = false).id, context)
        awaitUntil { vm.uiState.value.errorMessage != null }
        // The error names the secondary video by title, and loading ends instead of hanging.
        assertEquals("Secondary video file not found: d", vm.uiState.value.errorMessage)
        assertFalse(vm.uiState.value.isLoading)
    }

    @Test
    fun eachPanePlaysAndPausesOnItsOwn() {
        val opened = openPair()
        val vm = opened.vm
        vm.togglePrimaryPlayback()
        assertTrue(opened.primary.playing)
        assertFalse(opened.secondary.playing)
        // The playing state is reported back before the second toggle, so the view model sees the
        // pane as playing and pauses it.
        vm.onCompareIsPlayingChanged(true, true)
        vm.togglePrimaryPlayback()
        assertFalse(opened.primary.playing)
        vm.onCompareIsPlayingChanged(true, false)

        vm.toggleSecondaryPlayback()
        assertTrue(opened.secondary.playing)
        assertFalse(opened.primary.playing)
        vm.onCompareIsPlayingChanged(false, true)
        vm.toggleSecondaryPlayback()
        assertFalse(opened.secondary.playing)
    }

    @Test
    fun attachedScrubMovesBothPanesWithTheOffsetKept() {
        val opened = openPair()
        val vm = opened.vm
        vm.onSeekBarChange(3_000L, true, CompareScrubInput.ABSOLUTE)
        vm.onSeekBarChange(1_000L, false, CompareScrubInput.ABSOLUTE)
        vm.toggleAttachment()
        // Attaching at 3 000 and 1 000 records the difference 2 000 as the offset between the
        // panes.
        assertEquals(2_000L, vm.uiState.value.differenceBetweenVideos)

        vm.onScrubStart(true)
        // Starting a scrub on one pane while attached marks both panes as scrubbing.
        assertTrue(vm.uiState.value.isPrimaryScrubbing && vm.uiState.value.isSecondaryScrubbing)
        vm.onSeekBarChange(5_000L, true, CompareScrubInput.ABSOLUTE)
        assertEquals(5_000L, opened.primary.position)
        // An absolute seek keeps the offset: 5 000 − 2 000 = 3 000.
        assertEquals(3_000L, opened.secondary.position)
        // The reel moves the second pane by the first one's motion, across the end of the shorter video.
        vm.onSeekBarChange(9_900L, true, CompareScrubInput.REEL)
        // The primary moved +4 900 from 5 000, so the secondary goes from 3 000 to 7 900.
        assertEquals(7_900L, opened.secondary.position)
        vm.onSeekBarChange(100L, true, CompareScrubInput.REEL)
        // 9 900 to 100 is +200 across the end. 7 900 + 200 = 8 100 wraps at 8 000 to 100.
        assertEquals(100L, opened.secondary.position)
        vm.onScrubStop(true)
        val state = vm.uiState.value
        assertFalse(state.isScrubbing)
        // Stopping the scrub writes the final positions of both players into the UI state.
        assertEquals(100L, state.primaryPosition)
        assertEquals(100L, state.secondaryPosition)

        // Detached, the second pane scrubs alone.
        vm.toggleAttachment()
        vm.onSeekBarChange(4_000L, false, CompareScrubInput.ABSOLUTE)
        assertEquals(4_000L, opened.secondary.position)
        // While detached, moving the secondary leaves the primary where the attached scrub left
        // it.
        assertEquals(100L, opened.primary.position)
    }

    @Test
    fun overlayOpacityAndFlip() {
        val vm = openPair().vm
        vm.toggleOverlayMode()
        assertTrue(vm.uiState.value.isOverlayMode)
        assertEquals(VideoLayoutMode.OVERLAY, vm.uiState.value.videoLayoutMode)
        vm.setOverlayOpacity(1.4f)
        // An opacity above 1 is clamped to 1, while 0.3 is kept as given.
        assertEquals(1f, vm.uiState.value.overlayOpacity)
        vm.setOverlayOpacity(0.3f)
        assertEquals(0.3f, vm.uiState.value.overlayOpacity)
        vm.toggleOverlayMode()
        assertEquals(VideoLayoutMode.SIDE_BY_SIDE, vm.uiState.value.videoLayoutMode)

        // false selects the second pane, and only that pane is flipped.
        vm.toggleFlip(false)
        assertTrue(vm.uiState.value.isSecondaryFlipped)
        assertFalse(vm.uiState.value.isPrimaryFlipped)
    }

    @Test
    fun aPickForTheSecondPaneReplacesTheSecondVideo() {
        val vm = openPair().vm
        val other = storedVideo("other")
        vm.enterChangeVideoMode()
        assertTrue(vm.uiState.value.isChangeVideoMode)
        vm.showVideoSelectionForSecondary()
        awaitUntil { !vm.uiState.value.isLoadingVideos }
        val state = vm.uiState.value
        assertTrue(state.showVideoSelectionSheet)
        assertFalse(state.isReplacingPrimaryVideo)
        assertTrue(state.availableVideos.any { it.id == other.id })

        // What the picker's selection does on the screen.
        if (state.isReplacingPrimaryVideo) vm.setPrimaryVideo(other, context) else vm.setSecondaryVideo(other, context)
        assertEquals("a", vm.uiState.value.primaryVideo?.title)
        assertEquals("other", vm.uiState.value.secondaryVideo?.title)
        // The replaced second video starts at position 0, and the first video is untouched.
        assertEquals(0L, vm.uiState.value.secondaryPosition)
    }

    @Test
    fun drawOnTheStageThenClearIt() {
        val vm = openPair().vm
        // The view is laid out at 1000 by 1000, so the touch points below fall inside it.
        val stage = DrawingView(context).apply { layout(0, 0, 1000, 1000) }
        vm.setDrawingView(stage)
        vm.toggleDrawingToolsPanel()
        vm.selectDrawingTool(DrawingTool.STRAIGHT_LINE)
        assertTrue(stage.isEditing)
        assertEquals(DrawingTool.STRAIGHT_LINE, stage.tool)

        // Down, move and up along y = 300 with the straight-line tool must yield exactly one
        // shape.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 600f)) {
            stage.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, 300f, 0))
        }
        assertEquals(1, stage.shapes.size)
        vm.clearDrawing()
        assertTrue(stage.shapes.isEmpty())
    }

    @Test
    fun aFinishedVoiceOverWaitsInTheDialogThenSavesAsANewVideo() {
        val vm = openPair().vm
        val take = File(context.cacheDir, "take.mp4").apply { writeBytes(ByteArray(64)) }
        // A successful take only opens the confirmation dialog and holds its path; nothing is
        // saved yet.
        vm.handleStoppedVoiceOver(DualLiveVoiceoverRecorder.Result.Success(take.absolutePath))
        assertTrue(vm.uiState.value.voiceOverState.showSaveConfirmationDialog)
        assertEquals(take.absolutePath, vm.uiState.value.voiceOverState.pendingRecordingFilePath)

        // The count taken first lets the test confirm that saving adds exactly one video row.
        val before = runBlocking { MyApplication.db.videoDao().getAll().size }
        vm.saveVoiceOverRecording()
        // The dialog closes at once, while the save itself finishes asynchronously and signals
        // through the success toast.
        assertFalse(vm.uiState.value.voiceOverState.showSaveConfirmationDialog)
        awaitUntil { vm.uiState.value.voiceOverState.showSuccessToast }
        val saved = vm.uiState.value.voiceOverState.recordedVideo
        assertNotNull(saved)
        assertEquals(before + 1, runBlocking { MyApplication.db.videoDao().getAll().size })

        // A failed take leaves nothing pending and reports why.
        vm.handleStoppedVoiceOver(DualLiveVoiceoverRecorder.Result.Failure("The recording came out empty"))
        assertFalse(vm.uiState.value.voiceOverState.showSaveConfirmationDialog)
        // A failed take's message is shown as the screen's errorMessage, and no dialog opens.
        assertEquals("The recording came out empty", vm.uiState.value.errorMessage)
    }
}
