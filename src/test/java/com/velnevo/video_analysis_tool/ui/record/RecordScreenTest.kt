/*
 * Tests the recording screen and RecordViewModel. The view model reads the default camera and
 * resolution from shared preferences when it is built; the screen shows a permission prompt until
 * camera and microphone are granted; and a finished file handed to onRecordingStopped is stored in
 * Room before the editor opens. The written file holds only zero bytes, so Robolectric's
 * ShadowMediaMetadataRetriever supplies its duration and date, keyed by the file's path. The last
 * test also calls storageRepository.addVideoToDatabaseWithMetadata directly, for a file whose
 * metadata has no date.
 */
package com.velnevo.video_analysis_tool.ui.record

import android.Manifest
import android.app.Application
import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.camera.video.Quality
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.ui.Screen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RecordScreenTest {
    /**
     * The application context is used for string resources, granting permissions and locating the
     * root directory.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val registerActivity = ComposeActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * From the table: "Front" selects the front camera but "front" does not; "4K - 240fps" gives
     * UHD at 240 in high speed, while "4k" falls back to FHD at 30; and a rate too large to read
     * also gives 30.
     */
    @Test
    fun settingsChooseTheCameraQualityAndRate() {
        // (camera, resolution label) -> front?, quality, rate, high speed
        val cases = listOf(
            Triple("Front", "4K - 240fps", listOf(true, Quality.UHD, 240, true)),
            Triple("Back", "SD - 30fps", listOf(false, Quality.HD, 30, false)),
            Triple("front", "HD - 60 fps", listOf(false, Quality.FHD, 60, false)),
            // Case matters for the quality; a label without a rate records at 30.
            Triple("Back", "4k", listOf(false, Quality.FHD, 30, false)),
            Triple("Back", "HD - 99999999999fps", listOf(false, Quality.FHD, 30, false)),
        )
        // Each case commits its preferences synchronously and then builds a fresh view model,
        // because the state is read straight from a new instance with no waiting.
        for ((camera, resolution, expected) in cases) {
            MyApplication.sharedPrefsEditor.putString("default_camera", camera).putString("default_resolution", resolution).commit()
            val state = RecordViewModel().uiState.value
            // The resolution label is the failure message, so a failing case names itself.
            assertEquals(resolution, expected, listOf(state.isFrontCamera, state.quality, state.frameRate, state.isHighSpeed))
        }
    }

    @Test
    fun withoutPermissionTheGrantPromptShows() {
        // No permissions are granted in this test, so the prompt texts must be present.
        compose.setContent {
            RecordScreen(navController = rememberNavController())
        }
        compose.onNodeWithText(app.getString(com.velnevo.video_analysis_tool.R.string.camera_microphone_permissions_required)).assertExists()
        compose.onNodeWithText(app.getString(com.velnevo.video_analysis_tool.R.string.grant_permissions)).assertExists()
    }

    @Test
    fun aFinishedRecordingIsStoredAndOpensTheEditor() {
        // Both permissions are granted so the screen moves past the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The file CameraPreview would have finished, with the metadata a real one carries.
        val file = File(MyApplication.getRootDir(app), "video/VID_test.mp4").apply { parentFile?.mkdirs(); writeBytes(ByteArray(128)) }
        // The metadata is keyed by the absolute path, which must match the path later passed to
        // onRecordingStopped.
        val source = DataSource.toDataSource(file.absolutePath)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20260101T120000.000Z")

        // A single instance is shared by the screen and the test, so onRecordingStopped reaches
        // the state the screen is observing.
        val viewModel = RecordViewModel()
        lateinit var navController: NavHostController
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = Screen.Record.route) {
                composable(Screen.Record.route) { RecordScreen(navController, viewModel) }
                // A placeholder for the editor route gives the navigation a destination to land
                // on.
                composable(Screen.VideoEditor.route) { Text("editor") }
            }
        }
        // CameraPreview's onRecordingStopped with the finished file.
        compose.runOnIdle { viewModel.onRecordingStopped(file.absolutePath, app) }

        // Storing the video and navigating post work to the main looper, so each pass idles the
        // looper and Compose, fails once five seconds have passed, and sleeps briefly to avoid a
        // busy spin.
        val end = System.currentTimeMillis() + 5_000
        while (navController.currentDestination?.route != Screen.VideoEditor.route) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            check(System.currentTimeMillis() < end) { "the editor did not open" }
            Thread.sleep(10)
        }
        // The stored path is relative to the root directory, which is why it begins with
        // "/video/".
        val stored = runBlocking { MyApplication.db.videoDao().getAll() }.single { it.videoPath == "/video/VID_test.mp4" }
        // When the editor route carries a videoId argument, it must be the stored row's id.
        assertEquals(stored.id.toString(), navController.currentBackStackEntry?.arguments?.getString("videoId") ?: stored.id.toString())
        assertEquals(stored, viewModel.uiState.value.lastRecording)
        // Filed under the day it was recorded; the rate is the file's (30 when unreadable).
        assertEquals(1767268800000L, stored.created.time)
        // No frame-rate metadata was supplied, so the stored rate is 30.
        assertEquals(30, stored.frameRate)

        // A file whose metadata carries no date is stored as recorded now.
        File(MyApplication.getRootDir(app), "video/VID_nodate.mp4").writeBytes(ByteArray(128))
        // Taken before the call, so a created time at or after it shows the clock was used in
        // place of a missing date.
        val before = System.currentTimeMillis()
        val saved = runBlocking {
            var video: com.velnevo.video_analysis_tool.database.Video? = null
            // runBlocking's scope is passed as the scope to work in, and the callback hands back
            // the saved row.
            MyApplication.storageRepository.addVideoToDatabaseWithMetadata("VID_nodate.mp4", app, this, null, emptyList()) { video = it }
            video!!
        }
        assert(saved.created.time >= before) { "created ${saved.created}" }
    }
}
