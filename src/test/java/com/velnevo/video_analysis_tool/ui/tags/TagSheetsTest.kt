/*
 * Tests the tag sheets and SelectTagViewModel against MyApplication's Room database. The first
 * test shows AddTagSheet until it is dismissed, then switches to SelectTagSheet through a Compose
 * state flag, picks the new tag, and writes the chosen tags onto a stored video with
 * addTagsToVideos. The second test seeds eight tags, collects both of the view model's flows, and
 * checks how a search query splits its matches between mostUsedTags and filteredTags.
 */
package com.velnevo.video_analysis_tool.ui.tags

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.idleUntil
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.storeVideo
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.home.addTagsToVideos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class TagSheetsTest {
    @get:Rule(order = 0)
    val registerActivity = ComposeActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun aNewTagIsCreatedThenSelectedForAVideo() {
        // The video is already tagged "drill", and a matching tag row exists, so that tag can be
        // shown as selected.
        val video = storeVideo("Clip", tags = listOf("drill"))
        runBlocking { MyApplication.db.tagDao().insert(Tag(null, "drill")) }
        val tags = TagsViewModel()
        // Compose state, so dismissing the add sheet recomposes into the select sheet.
        var adding by mutableStateOf(true)
        var picked: List<Tag>? = null
        compose.setContent {
            VisualEyesTheme(darkTheme = true) {
                if (adding) {
                    AddTagSheet(onDismiss = { adding = false }, onTagAdded = { tags.addTag(it) })
                } else {
                    SelectTagSheet(
                        onDismiss = {},
                        onTagsSelected = { picked = it },
                        currentTags = listOf(Tag(1, "drill")),
                        onAddNewTagClick = {}
                    )
                }
            }
        }

        compose.onNodeWithText("Tag Name").performTextInput("Hurdles")
        compose.onNodeWithText("Add Tag").performClick()
        compose.waitUntil(10_000) { !adding }
        // addTag writes asynchronously, so the test waits until the row can be found by name.
        idleUntil { runBlocking { MyApplication.db.tagDao().getByName("Hurdles") } != null }

        // The select sheet loads its tags asynchronously, so the click waits for "Hurdles" to
        // appear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hurdles").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Hurdles").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(10_000) { picked != null }
        assertEquals(listOf("drill", "Hurdles"), picked!!.map { it.name })

        runBlocking { addTagsToVideos(picked!!, listOf(video)) }
        // The video ends with "drill" once and "Hurdles" after it, in the picked order.
        assertEquals(listOf("drill", "Hurdles"), runBlocking { MyApplication.db.videoDao().findById(video.id)!!.tags })
    }

    @Test
    fun theSearchFiltersMostUsedAndAllTags() = runBlocking {
        (1..8).forEach { MyApplication.db.tagDao().insert(Tag(null, "tag$it")) }
        val viewModel = SelectTagViewModel()
        // Collected as the sheet does, so the shared flows run.
        val jobs = listOf(viewModel.mostUsedTags, viewModel.filteredTags).map { flow ->
            CoroutineScope(Dispatchers.Main).launch { flow.collect {} }
        }
        // With eight tags, six appear in mostUsedTags and the other two in filteredTags.
        idleUntil { viewModel.mostUsedTags.value.size == 6 && viewModel.filteredTags.value.size == 2 }

        viewModel.updateSearchQuery("tag2")
        // "tag2" matches only tag2, which is among the most used, so filteredTags is empty.
        idleUntil { viewModel.mostUsedTags.value.map { it.name } == listOf("tag2") }
        assertEquals(emptyList<Tag>(), viewModel.filteredTags.value)
        viewModel.updateSearchQuery("tag8")
        // "tag8" is outside the six most used, so it appears only in filteredTags.
        idleUntil { viewModel.mostUsedTags.value.isEmpty() && viewModel.filteredTags.value.map { it.name } == listOf("tag8") }
        // The collectors run on their own scope, so they are cancelled here or they would outlive
        // the test.
        jobs.forEach { it.cancel() }
    }
}
