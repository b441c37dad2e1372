/*
 * Drives the editor screen and the video picker through Compose, backed by the test backend and a
 * real database. One test renames a video from the overflow menu and polls the database for the
 * new title. The other shows that a cloud-only video is downloaded on the first tap and chosen
 * only on a later one. The rules are ordered so the backend starts first, then activity
 * registration, then the compose host.
 */
package com.velnevo.video_analysis_tool.ui.editor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.testing.signInCoach
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.shared.screens.VideoSelectionScreen
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The editor screen as the nav graph shows it. */
@RunWith(RobolectricTestRunner::class)
class EditorScreenTest : EditorTestBase() {
    /**
     * Order 0 puts the backend outermost, so it is running before any activity or screen exists.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val registerActivity = ComposeActivityRule()

    @get:Rule(order = 2)
    val compose = createComposeRule()

    @Test
    fun editTitleFromTheMenuSavesTheNewTitle() {
        val video = storeVideo()
        compose.setContent {
            val nav = rememberNavController()
            VisualEyesTheme(darkTheme = true) {
                // A one-destination nav graph gives EditorScreen a real NavController without the
                // rest of the app.
                NavHost(nav, startDestination = "editor") { composable("editor") { EditorScreen(nav, video.id, video.videoPath, null) } }
            }
        }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Edit title").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Block start")
        // Invokes the click action through semantics instead of a touch gesture.
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        // The save completes asynchronously, so the test polls the stored row for up to 10 s.
        compose.waitUntil(10_000) { runBlocking { db.videoDao().findById(video.id) }!!.title == "Block start" }
    }

    @Test
    fun aCloudOnlyVideoPickedForCompareIsDownloadedBeforeItIsChosen() {
        val userId = signInCoach().userID
        // Places 4096 bytes in the signed-in user's folder. Their size is what later shows the
        // download finished.
        runBlocking { MyApplication.supabase.storage.from("videos").upload("$userId/cloud.mp4", ByteArray(4096) { 3 }) }
        // As sync stores a cloud video; the thumbnail path names the image that carries the title.
        val cloud = LibraryTestSupport.storeVideo("Cloud", cloudId = 7, videoPath = "$userId/cloud.mp4")
        runBlocking { db.videoDao().updateThumbnailPath(cloud.id, "thumb.png") }
        var chosen: Video? = null
        // As the editor opens it: no view model.
        compose.setContent { VisualEyesTheme(darkTheme = true) { VideoSelectionScreen(onVideoSelected = { chosen = it }, onDismiss = {}) } }

        // Away from the download button, whose touch area reaches the middle of a small thumbnail.
        val thumbnail = compose.onNodeWithContentDescription("Cloud")
        // The first tap on a cloud-only video should start its download and leave the selection
        // callback uncalled.
        thumbnail.performTouchInput { click(percentOffset(0.2f, 0.2f)) }
        assertNull(chosen)
        // The download is still in progress while either a progress indicator or a "Download"
        // control is present.
        val busy = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo) or hasContentDescription("Download")
        // Waits until the file sits at its full 4096 bytes under the local video folder and no
        // busy indicator remains.
        compose.waitUntil(10_000) { File(MyApplication.getRootDir(app), "video/cloud.mp4").length() == 4096L && compose.onAllNodes(busy).fetchSemanticsNodes().isEmpty() }

        // With the file now local, the same tap should select the video.
        thumbnail.performTouchInput { click(percentOffset(0.2f, 0.2f)) }
        assertEquals(cloud.id, chosen!!.id)
    }
}
