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
class EditorViewModelTest {
    @get:Rule val backend = BackendRule()

    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    private val db get() = MyApplication.db

    /** Runs the main looper (its clock 100 ms a turn) and waits for background work until [done]. */
    private fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not reached" }
            Thread.sleep(10)
        }
    }

    private fun storeVideo(
        title: String = "Sprint start",
        tags: List<String> = emptyList(),
        athleteIds: List<String> = emptyList(),
        cloudUuid: String? = null,
    ): Video = runBlocking {
        val name = "clip_${System.nanoTime()}.mp4"
        File(MyApplication.getRootDir(app), "video").mkdirs()
        File(MyApplication.getRootDir(app), "video/$name").writeBytes(ByteArray(64))
        val video = Video(
            title = title, videoPath = "video/$name", thumbnailPath = "", created = Date(), resolution = "1920x1080",
            frameRate = 25, tags = tags.toMutableList(), athleteId = -1, cloudAthleteIds = athleteIds.toMutableList(),
            cloudUuid = cloudUuid, updatedAt = Date(), lastViewed = Date(), fileSize = 64,
        )
        video.id = db.videoDao().insert(video).toInt()
        video
    }

    private fun open(video: Video, drawingView: DrawingView? = null): EditorViewModel {
        val vm = EditorViewModel()
        drawingView?.let { vm.setDrawingView(it) }
        vm.initializeVideo(video.id, video.videoPath, app)
        idleUntil { vm.uiState.value.video?.id == video.id && !vm.uiState.value.isLoading }
        return vm
    }

    private fun drawingView() = DrawingView(app).apply {
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 400)
    }

    private fun DrawingView.drag(from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (action, p) ->
            val e = MotionEvent.obtain(t, t, action, p.first, p.second, 0)
            dispatchTouchEvent(e)
            e.recycle()
        }
    }

    /** What the player content does for the selected tool and colour. */
    private fun EditorViewModel.drawWith(view: DrawingView, tool: DrawingTool, y: Float) {
        onDrawingToolSelected(tool)
        view.setTool(uiState.value.selectedDrawingTool)
        view.setColor(uiState.value.selectedDrawingColor)
        view.setEditing(uiState.value.isEditingMode)
        view.drag(40f to y, 300f to y + 20f)
    }

    @Test
    fun openedVideoPlaysPausesScrubsAndStepsFrames() {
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
            assertEquals(25f, videoFrameRate)
        }

        val player = ExoPlayer.Builder(app).build()
        player.setMediaSource(SilenceMediaSource(10_000_000L))
        player.prepare()
        vm.setExoPlayer(player)
        idleUntil { player.playbackState == Player.STATE_READY }
        vm.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(10_000L, vm.uiState.value.duration)

        vm.onPlayPauseClick()
        assertTrue(player.playWhenReady)
        vm.onIsPlayingChanged(true)
        assertTrue(vm.uiState.value.isPlaying)
        vm.pauseVideo()
        assertFalse(player.playWhenReady)

        // A one-off seek moves the player; positions are clamped to the duration.
        vm.onSeekBarChange(1_000L)
        assertEquals(1_000L, player.currentPosition)
        vm.onSeekBarChange(25_000L)
        assertEquals(10_000L, player.currentPosition)
        vm.onSeekBarChange(1_000L)

        // Scrub: a slow filmstrip drag of one frame's width steps to the next frame of the timeline.
        vm.onScrubStart()
        assertTrue(vm.uiState.value.isScrubbing)
        assertTrue(player.isScrubbingModeEnabled)
        val timeline = FrameTimeline.of(LongArray(250) { it * 40L })
        val density = app.resources.displayMetrics.density
        val mapper = ScrubScrollMapper()
        var position = 1_000L
        repeat(3) {
            position = mapper.map(position, (FINE_SCRUB_DP_PER_FRAME * density).toInt(), 100L, 10_000L, 25f,
                FINE_SCRUB_DP_PER_FRAME * density, density, timeline).positionMs
            vm.onSeekBarChange(position)
        }
        assertEquals(1_120L, position)
        assertEquals(1_120L, player.currentPosition)
        vm.onScrubStop()
        assertFalse(vm.uiState.value.isScrubbing)
        assertTrue(vm.uiState.value.isSeeking)
        assertEquals(1_120L, vm.uiState.value.currentPosition)
        vm.onSeekPositionDiscontinuity(1_120L)
        assertFalse(vm.uiState.value.isSeeking)
        player.release()
    }

    @Test
    fun drawingsAreSavedLocallyAndLoadBackInTheNextEditor() {
        val video = storeVideo()
        val view = drawingView()
        val vm = open(video, view)
        vm.onToggleEditingMode()
        vm.drawWith(view, DrawingTool.CIRCLE, 50f)
        vm.drawWith(view, DrawingTool.STRAIGHT_ARROW, 150f)
        vm.drawWith(view, DrawingTool.SQUARE, 250f)
        vm.onUndoDrawing()
        val stored = File(app.filesDir, "annotations/${video.id}.json")
        idleUntil { stored.exists() && stored.readText().contains("arrow") }
        assertFalse(stored.readText().contains("rect"))

        val next = drawingView()
        open(video, next)
        idleUntil { next.shapes.size == 2 }
        assertEquals(listOf("ellipse", "arrow"), next.shapes.map { it.tool })
    }

    @Test
    fun drawingsOfASignedInUserGoThroughTheBackend() {
        val userId = runBlocking {
            MyApplication.supabase.auth.signUpWith(Email) { email = "coach@example.com"; password = "secret1" }
            MyApplication.supabase.auth.currentUserOrNull()!!.id
        }
        MyApplication.userRepository.currentUser =
            VisualEyesUser(userID = userId, email = "coach@example.com", displayName = "Coach", accountType = "coach", _updatedAt = 0L)
        val video = storeVideo(cloudUuid = "5b0c1d2e-0000-4000-8000-000000000001")
        val view = drawingView()
        val vm = open(video, view)
        vm.onToggleEditingMode()
        vm.drawWith(view, DrawingTool.ANGLE, 100f)
        vm.drawWith(view, DrawingTool.STRAIGHT_LINE, 200f)
        idleUntil {
            runBlocking { MyApplication.storageRepository.loadAnnotations(userId, video.cloudUuid!!) }?.size == 1
        }
        // Once the cloud holds them, the local copy goes.
        idleUntil { !File(app.filesDir, "annotations/${video.id}.json").exists() }

        val next = drawingView()
        open(video, next)
        idleUntil { next.shapes.size == 1 }
        assertEquals("line", next.shapes.single().tool)
    }

    @Test
    fun titleTagsAndAthleteChangesAreStored() {
        val athlete = runBlocking {
            db.tagDao().insert(Tag(null, "sprint"))
            db.tagDao().insert(Tag(null, "start"))
            val a = Athlete(name = "Ben", sport = "", team = "", userId = "", profilePicture = "", cloudUuid = "ath-2", lastUpdated = Date())
            a.id = db.athleteDao().insert(a).toInt()
            a
        }
        val video = storeVideo(tags = listOf("sprint"))
        val vm = open(video)

        vm.onEditTitleClick()
        assertTrue(vm.uiState.value.showEditTitleSheet)
        vm.onTitleChanged("Block start")
        vm.saveVideoTitle()
        idleUntil { !vm.uiState.value.showEditTitleSheet }

        vm.onEditTagsClick()
        assertTrue(vm.uiState.value.showEditTagsSheet)
        vm.onTagsSelected(runBlocking { db.tagDao().getAll() })
        idleUntil { !vm.uiState.value.showEditTagsSheet }

        vm.onAthleteClick()
        assertTrue(vm.uiState.value.showEditAthletesSheet)
        vm.onAthleteSelected(athlete)
        idleUntil { !vm.uiState.value.showEditAthletesSheet }

        val row = runBlocking { db.videoDao().findById(video.id) }!!
        assertEquals("Block start", row.title)
        assertEquals(listOf("sprint", "start"), row.tags)
        assertEquals(listOf("ath-2"), row.cloudAthleteIds)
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
        vm.onDeleteDialogDismiss()
        assertFalse(vm.uiState.value.showDeleteDialog)
        assertTrue(file.exists())

        vm.onDeleteClick()
        vm.onDeleteConfirmed()
        assertFalse(vm.uiState.value.showDeleteDialog)
        idleUntil { runBlocking { db.videoDao().findById(video.id) } == null }
        assertFalse(file.exists())
    }

    @Test
    fun toolAndColourDefaultsComeFromSettings() {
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
            assertEquals("video/${File(kept).name}", recordedVideo!!.videoPath.removePrefix("/"))
        }
        val videos = runBlocking { db.videoDao().getAll() }
        assertEquals(before + 1, videos.size)
    }

    @Test
    fun voiceOverErrorShowsTheDialogWhichRetriesOrCloses() {
        val vm = open(storeVideo())
        vm.onVoiceOverRecordingComplete(VoiceOverRecordingResult.Failure("Encoder failed"))
        with(vm.uiState.value.voiceOverState) {
            assertEquals("Encoder failed", errorMessage)
            assertTrue(canRetry)
            assertFalse(isProcessing)
        }
        // Retry starts a new take; with no player views on screen yet it reports that instead.
        vm.onVoiceOverRetry()
        assertEquals("The video is not ready to record yet", vm.uiState.value.voiceOverState.errorMessage)
        assertFalse(vm.uiState.value.voiceOverState.canRetry)
        vm.onVoiceOverErrorDismiss()
        assertNull(vm.uiState.value.voiceOverState.errorMessage)
    }
}
