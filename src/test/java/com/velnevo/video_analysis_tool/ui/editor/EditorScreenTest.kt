package com.velnevo.video_analysis_tool.ui.editor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor screen as the nav graph shows it. */
@RunWith(RobolectricTestRunner::class)
class EditorScreenTest : EditorTestBase() {
    @get:Rule(order = 0)
    val registerActivity = ComposeActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun editTitleFromTheMenuSavesTheNewTitle() {
        val video = storeVideo()
        compose.setContent {
            val nav = rememberNavController()
            VisualEyesTheme(darkTheme = true) {
                NavHost(nav, startDestination = "editor") { composable("editor") { EditorScreen(nav, video.id, video.videoPath, null) } }
            }
        }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Edit title").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Block start")
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { runBlocking { db.videoDao().findById(video.id) }!!.title == "Block start" }
    }
}
