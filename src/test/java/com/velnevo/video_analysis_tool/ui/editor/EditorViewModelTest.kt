/*
 * Exercises EditorViewModel against the real database, files and settings, mostly without any UI.
 * Each test opens a stored video through the base class, calls the view model's handlers, and
 * checks the UI state, the database rows, the files on disk or the shared preferences.
 * Asynchronous work is awaited with idleUntil. One test attaches a real ExoPlayer on a silent
 * source to cover playback, seeking and frame-by-frame scrubbing.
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

@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest : EditorTestBase() {
    @Test
    fun openedVideoPlaysPausesScrubsAndStepsFrames() {
        // Seeds a tag named "sprint" and an athlete with cloud id "ath-1", so the video's tag and
        // athlete id resolve when it opens.
        runBlocking {
            db.tagDao().insert(Tag(null, "sprint"))
            db.athleteDao().insert(Athlete(name = "Ana", sport = "", team = "", userId = "", profilePicture = "", cloudUuid = "ath-1", lastUpdated = Date()))
        }
        val vm = open(storeVideo(tags = listOf("sprint"), athleteIds = listOf("ath-1")))
        with(vm.uiState.value) {
            assertEquals("Sprint start", video!!.title)
            assertEquals("Ana", currentAthlete!!.name)
            assertEquals(listOf("sprint"), currentTags.map { it.name })
            assertNull(errorMessage)
            // storeVideo records a frame rate of 25, which the state exposes as a float.
            assertEquals(25f, videoFrameRate)
        }

        val player = ExoPlayer.Builder(app).build()
        // SilenceMediaSource takes its duration in microseconds, so 10_000_000 is a 10 s clip.
        player.setMediaSource(SilenceMediaSource(10_000_000L))
        player.prepare()
        vm.setExoPlayer(player)
        idleUntil { player.playbackState == Player.STATE_READY }
        // The view model is not attached as the player's listener here, so the test reports the
        // state change by hand.
        vm.onPlaybackStateChanged(Player.STATE_READY)
        val duration = vm.uiState.value.duration
        assertEquals(player.duration, duration)
        // The lower bound is kept loose because the player, not the test, reports the exact
        // duration.
        assertTrue(duration > 9_000L)

        vm.onPlayPauseClick()
        assertTrue(player.playWhenReady)
        vm.onIsPlayingChanged(true)
        assertTrue(vm.uiState.value.isPlaying)
        vm.pauseVideo()
        assertFalse(player.playWhenReady)

        // A one-off seek moves the player; positions are clamped to the duration.
        vm.onSeekBarChange(1_000L)
        assertEquals(1_000L, player.currentPosition)
        // 25 s is past the 10 s clip, so the state should hold the duration itself. The player may
        // stop one millisecond short of it.
        vm.onSeekBarChange(25_000L)
        assertEquals(duration, vm.uiState.value.currentPosition)
        assertTrue(player.currentPosition >= duration - 1)
        // Returns to 1000 ms so the scrub below starts from a known position.
        vm.onSeekBarChange(1_000L)

        // Scrub: each slow filmstrip scroll of one frame's width (dx > 0) steps one frame of the timeline back.
        vm.onScrubStart()
        assertTrue(vm.uiState.value.isScrubbing)
        assertTrue(player.isScrubbingModeEnabled)
        // The timeline has 250 frames spaced 40 ms apart (0 to 9960 ms), which is 25 fps over the
        // clip.
        val timeline = FrameTimeline.of(LongArray(250) { it * 40L })
        val density = app.resources.displayMetrics.density
        val mapper = ScrubScrollMapper()
        var position = 1_000L
        repeat(3) {
            // Each call maps a scroll of one frame's width in pixels. Three steps back from 1000
            // go to 960, then 920, then 880.
            position = mapper.map(position, (FINE_SCRUB_DP_PER_FRAME * density).toInt(), 100L, duration, 25f,
                FINE_SCRUB_DP_PER_FRAME * density, density, timeline).positionMs
            vm.onSeekBarChange(position)
        }
        assertEquals(880L, position)
        assertEquals(880L, player.currentPosition)
        vm.onScrubStop()
        assertFalse(vm.uiState.value.isScrubbing)
        // After scrubbing stops, the state stays in seeking until the player reports a position
        // discontinuity.
        assertTrue(vm.uiState.value.isSeeking)
        assertEquals(880L, vm.uiState.value.currentPosition)
        vm.onSeekPositionDiscontinuity(880L)
        assertFalse(vm.uiState.value.isSeeking)
        player.release()
    }

    @Test
    fun closingBeforeThePlayerIsSetDoesNotThrow() {
        // cleanup must cope with a view model that never received a player.
        open(storeVideo()).cleanup()
    }

    @Test
    fun drawingsAreSavedLocallyAndLoadBackInTheNextEditor() {
        val video = storeVideo()
        val view = drawingView()
        val vm = open(video, view)
        vm.onToggleEditingMode()
        // The three shapes get different y values so they do not overlap.
        vm.drawWith(view, DrawingTool.CIRCLE, 50f)
        vm.drawWith(view, DrawingTool.STRAIGHT_ARROW, 150f)
        vm.drawWith(view, DrawingTool.SQUARE, 250f)
        // Undo removes the last shape, the square.
        vm.onUndoDrawing()
        val stored = File(app.filesDir, "annotations/${video.id}.json")
        // Without a signed-in user, drawings are saved to a JSON file named after the video id. In
        // that file the arrow is stored as "arrow", the square would be "rect", and the circle
        // loads back as "ellipse".
        idleUntil { stored.exists() && stored.readText().contains("arrow") }
        assertFalse(stored.readText().contains("rect"))

        val next = drawingView()
        open(video, next)
        idleUntil { next.shapes.size == 2 }
        assertEquals(listOf("ellipse", "arrow"), next.shapes.map { it.tool })
    }

    @Test
    fun titleTagsAndAthleteChangesAreStored() {
        val athlete = runBlocking {
            db.tagDao().insert(Tag(null, "sprint"))
            db.tagDao().insert(Tag(null, "start"))
            val a = Athlete(name = "Ben", sport = "", team = "", userId = "", profilePicture = "", cloudUuid = "ath-2", lastUpdated = Date())
            // The athlete's generated id is kept, since onAthleteSelected receives this object.
            a.id = db.athleteDao().insert(a).toInt()
            a
        }
        val video = storeVideo(tags = listOf("sprint"))
        val vm = open(video)

        vm.onEditTitleClick()
        assertTrue(vm.uiState.value.showEditTitleSheet)
        vm.onTitleChanged("Block start")
        vm.saveVideoTitle()
        // The title sheet closes once the save has gone through, which is the point the test waits
        // for.
        idleUntil { !vm.uiState.value.showEditTitleSheet }

        vm.onEditTagsClick()
        assertTrue(vm.uiState.value.showEditTagsSheet)
        // Selecting every stored tag should leave the video with "sprint" and "start".
        vm.onTagsSelected(runBlocking { db.tagDao().getAll() })
        idleUntil { !vm.uiState.value.showEditTagsSheet }

        vm.onAthleteClick()
        assertTrue(vm.uiState.value.showEditAthletesSheet)
        vm.onAthleteSelected(athlete)
        idleUntil { !vm.uiState.value.showEditAthletesSheet }

        val row = runBlocking { db.videoDao().findById(video.id) }!!
        assertEquals("Block start", row.title)
        assertEquals(listOf("sprint", "start"), row.tags)
        // Choosing an athlete stores that athlete's cloud id on the video, not its local id.
        assertEquals(listOf("ath-2"), row.cloudAthleteIds)
        // A fresh view model reads the stored row back, proving the changes were persisted rather
        // than only held in state.
        with(open(video).uiState.value) {
            assertEquals("Ben", currentAthlete!!.name)
            assertEquals(2, currentTags.size)
        }
    }

    @Test
    fun deleteAsksFirstThenRemovesTheVideoAndItsFile() {
        val video = storeVideo()
        val file = File(MyApplication.getRootDir(app), video.videoPath)
        val vm = open(video)
        vm.onDeleteClick()
        assertTrue(vm.uiState.value.showDeleteDialog)
        // Dismissing the dialog must leave both the row and the file untouched.
        vm.onDeleteDialogDismiss()
        assertFalse(vm.uiState.value.showDeleteDialog)
        assertTrue(file.exists())

        vm.onDeleteClick()
        vm.onDeleteConfirmed()
        assertFalse(vm.uiState.value.showDeleteDialog)
        // Removal is asynchronous, so the test waits for the row to go before checking the file.
        idleUntil { runBlocking { db.videoDao().findById(video.id) } == null }
        assertFalse(file.exists())
    }

    @Test
    fun toolAndColourDefaultsComeFromSettings() {
        // commit writes synchronously, so the settings are in place before the view model reads
        // them.
        MyApplication.sharedPrefsEditor.putString("default_tool", "CIRCLE").putInt("CIRCLE_color", Color.MAGENTA).commit()
        val vm = open(storeVideo())
        with(vm.uiState.value) {
            assertEquals(DrawingTool.CIRCLE, selectedDrawingTool)
            assertEquals(Color.MAGENTA, selectedDrawingColor)
            // Unset tools take the palette's defaults.
            assertEquals(Color.parseColor("#208BE2"), toolColors[DrawingTool.STRAIGHT_LINE])
        }
        vm.onDrawingToolSelected(DrawingTool.STRAIGHT_LINE)
        assertEquals(Color.parseColor("#208BE2"), vm.uiState.value.selectedDrawingColor)
        vm.onColorSelected(Color.GREEN)
        assertEquals(Color.GREEN, vm.uiState.value.selectedDrawingColor)
        // Selecting a tool also saves it as the default tool in preferences.
        assertEquals("STRAIGHT_LINE", MyApplication.sharedPrefs.getString("default_tool", null))
    }

    private fun take(): String {
        val file = File(MyApplication.getRootDir(app), "video/voiceover_${System.nanoTime()}.mp4")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(128))
        return file.absolutePath
    }

    @Test
    fun voiceOverTakeGoesThroughTheSaveDialogIntoANewVideo() {
        val vm = open(storeVideo())
        val before = runBlocking { db.videoDao().getAll() }.size

        // A discarded take is deleted.
        val discarded = take()
        vm.onVoiceOverRecordingComplete(VoiceOverRecordingResult.Success(discarded))
        idleUntil { vm.uiState.value.voiceOverState.showSaveConfirmationDialog }
        vm.onVoiceOverSaveDiscard()
        assertFalse(vm.uiState.value.voiceOverState.showSaveConfirmationDialog)
        assertFalse(File(discarded).exists())

        val kept = take()
        vm.onVoiceOverRecordingComplete(VoiceOverRecordingResult.Success(kept))
        idleUntil { vm.uiState.value.voiceOverState.showSaveConfirmationDialog }
        assertEquals(kept, vm.uiState.value.voiceOverState.pendingRecordingFilePath)
        vm.onVoiceOverSaveConfirm()
        idleUntil { vm.uiState.value.voiceOverState.recordedVideo != null }
        with(vm.uiState.value.voiceOverState) {
            assertFalse(isProcessing)
            assertTrue(showSuccessDialog || showSuccessToast)
            // The new video's path is stored relative to the root folder; a leading slash, if any,
            // is stripped before comparing.
            assertEquals("video/${File(kept).name}", recordedVideo!!.videoPath.removePrefix("/"))
        }
        val videos = runBlocking { db.videoDao().getAll() }
        // Only the confirmed take adds a video; the discarded one adds none.
        assertEquals(before + 1, videos.size)
    }

    @Test
    fun voiceOverErrorShowsTheDialogWhichRetriesOrCloses() {
        val vm = open(storeVideo())
        // A failure result surfaces its message directly and allows a retry, without any
        // processing step.
        vm.onVoiceOverRecordingComplete(VoiceOverRecordingResult.Failure("Encoder failed"))
        with(vm.uiState.value.voiceOverState) {
            assertEquals("Encoder failed", errorMessage)
            assertTrue(canRetry)
            assertFalse(isProcessing)
        }
        // Retry starts a new take; with no player views on screen yet it reports that instead.
        vm.onVoiceOverRetry()
        // Retrying needs player views on screen. Without them, the retry reports this message and
        // turns retry off.
        assertEquals("The video is not ready to record yet", vm.uiState.value.voiceOverState.errorMessage)
        assertFalse(vm.uiState.value.voiceOverState.canRetry)
        vm.onVoiceOverErrorDismiss()
        assertNull(vm.uiState.value.voiceOverState.errorMessage)
    }
}
