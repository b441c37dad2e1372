/*
 * Exercises the home screen's view models and Compose UI under Robolectric. Videos and athletes
 * are stored locally through the LibraryTestSupport helpers, then a HomeViewModel (or a
 * ShareViewModel) is built over them. Tests that render go through showHome and then wait on
 * semantics nodes. The rest drive the view model directly and pump with idleUntil until its state
 * flows settle. Tests that touch the cloud first call signIn, so that MyApplication.userRepository
 * holds a current user whose id matches the auth session.
 */
package com.velnevo.video_analysis_tool.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.services.PendingSharedVideos
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.DAY
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.idleUntil
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.storeAthlete
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.storeVideo
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.notifications.NotificationsScreen
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date

/**
 * Robolectric runs with MyApplication as the application, so MyApplication.supabase, db and
 * userRepository used below are the ones the app code under test reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class HomeTest {
    /**
     * JUnit applies a rule with a lower order outside one with a higher order. The backend rule is
     * therefore set up before, and torn down after, ComposeActivityRule and the compose rule.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val registerActivity = ComposeActivityRule()

    @get:Rule(order = 2)
    val compose = createComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Hosts HomeScreen in a NavHost that starts at "home" and also registers the Notifications
     * route. This lets the badge test tap through to the real NotificationsScreen and come back
     * with Back.
     */
    private fun showHome(viewModel: HomeViewModel) = compose.setContent {
        VisualEyesTheme(darkTheme = true) {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") { HomeScreen(nav, viewModel) }
                composable(Screen.Notifications.route) { NotificationsScreen(nav) }
            }
        }
    }

    /**
     * Polls for up to 10 s until at least one node whose text equals the given text exactly is
     * present; otherwise compose's waitUntil fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Signs a user up on the backend stand-in and makes it the app's current user. */
    private fun signIn(): String = runBlocking {
        // The !! on the next line assumes that sign-up leaves a session with a current user.
        MyApplication.supabase.auth.signUpWith(Email) { email = "coach@example.com"; password = "secret1" }
        val id = MyApplication.supabase.auth.currentUserOrNull()!!.id
        // Sets the repository's user by hand with the auth id, so code that reads userRepository
        // sees the same id that the session carries.
        MyApplication.userRepository.currentUser = VisualEyesUser(id, "coach@example.com", "Coach", "coach", _updatedAt = 0)
        id
    }

    @Test
    fun gridShowsStoredVideosInDateSections() {
        // Sprint is dated now, Jump three days earlier, and Gone is flagged deleted. The expected
        // result is two sections with "Today" first, and no trace of Gone.
        storeVideo("Sprint", Date())
        storeVideo("Jump", Date(System.currentTimeMillis() - 3 * DAY))
        storeVideo("Gone", deleted = true)
        val viewModel = HomeViewModel()
        showHome(viewModel)

        waitForText("Sprint")
        compose.onAllNodesWithText("Today").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        // The sections form a map keyed by section label. Checking keys.first() therefore checks
        // the order of the sections, not just their content.
        val sections = viewModel.videos.value
        assertEquals(2, sections.size)
        assertEquals("Today", sections.keys.first())
        assertEquals(listOf(listOf("Sprint"), listOf("Jump")), sections.values.map { s -> s.map { it.title } })
        assertTrue(compose.onAllNodesWithText("Gone").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun searchSuggestsAndChipsFilterWithAndAcrossGroups() {
        // Tags and athletes by video: Hill run has drill and Ana; Track has drill, race and Ben;
        // Drill practice has race and Ana.
        storeAthlete("Ana", cloudUuid = "a-1")
        storeAthlete("Ben", cloudUuid = "b-1")
        storeVideo("Hill run", tags = listOf("drill"), cloudAthleteIds = listOf("a-1"))
        storeVideo("Track", tags = listOf("drill", "race"), cloudAthleteIds = listOf("b-1"))
        storeVideo("Drill practice", tags = listOf("race"), cloudAthleteIds = listOf("a-1"))
        val viewModel = HomeViewModel()
        // Flattens every date section and sorts the titles, so the assertions ignore how the
        // videos are grouped.
        fun titles() = viewModel.videos.value.values.flatten().map { it.title }.sorted()
        idleUntil { titles().size == 3 }

        // Free text matches titles and tags; suggestion counts ignore the text.
        viewModel.updateSearchQuery("dr")
        // Suggestions arrive asynchronously after the query changes, hence the wait before reading
        // them.
        idleUntil { viewModel.searchSuggestions.value.isNotEmpty() }
        // "dr" matches only the tag drill. Its count of 2 comes from Hill run and Track.
        assertEquals(listOf(SearchSuggestion("drill", SuggestionType.TAG, 2)), viewModel.searchSuggestions.value)
        // All three videos stay listed: Hill run and Track match by tag, and Drill practice
        // matches by title.
        assertEquals(listOf("Drill practice", "Hill run", "Track"), titles())

        // Adding a suggestion as a filter clears the free text, so only the drill chip remains and
        // the list narrows to Hill run and Track.
        viewModel.addFilter(viewModel.searchSuggestions.value.single())
        assertEquals("", viewModel.searchQuery.value)
        idleUntil { titles() == listOf("Hill run", "Track") }
        // Chips from different groups combine with AND: drill and Ana leave Hill run, since Track
        // is Ben's and Drill practice has no drill tag.
        viewModel.addFilter(SearchSuggestion("Ana", SuggestionType.ATHLETE, 2))
        idleUntil { titles() == listOf("Hill run") }
        // Removes the drill chip, built with the same values as the added one. Ana alone then
        // keeps Drill practice and Hill run.
        viewModel.removeFilter(SearchSuggestion("drill", SuggestionType.TAG, 2))
        idleUntil { titles() == listOf("Drill practice", "Hill run") }
    }

    @Test
    fun anAthleteFilterKeepsVideosWhereTheAthleteIsNotTheFirst() {
        storeAthlete("Ana", cloudUuid = "a-1")
        storeAthlete("Ben", cloudUuid = "b-1")
        storeVideo("Relay", cloudAthleteIds = listOf("a-1", "b-1"))
        storeVideo("Solo", cloudAthleteIds = listOf("a-1"))
        val viewModel = HomeViewModel()
        fun titles() = viewModel.videos.value.values.flatten().map { it.title }.sorted()
        idleUntil { titles() == listOf("Relay", "Solo") }

        // Ben is the second athlete on Relay, so the filter has to match any position in the list;
        // Solo, which has only Ana, drops out.
        viewModel.addFilter(SearchSuggestion("Ben", SuggestionType.ATHLETE, 1))
        idleUntil { titles() == listOf("Relay") }
    }

    @Test
    fun selectedVideosAreDeletedAndSelectionEnds() {
        val keep = storeVideo("Keep")
        val drop = storeVideo("Drop")
        // Writes a real file at Drop's videoPath, creating parent directories first, so the last
        // assertion can show that deleting the video also removes its file.
        File(MyApplication.getRootDir(context), drop.videoPath).apply { parentFile!!.mkdirs(); writeText("x") }
        val viewModel = HomeViewModel()
        idleUntil { viewModel.videos.value.values.flatten().size == 2 }

        // Selection mode is switched on before a video is toggled. getSelectedVideos then maps the
        // selected ids back to Video objects.
        viewModel.toggleSelectionMode()
        viewModel.toggleVideoSelection(drop.id)
        assertEquals(listOf("Drop"), viewModel.getSelectedVideos().map { it.title })
        var error: String? = null
        // The callback receives an error message. It is expected never to be called, leaving error
        // null.
        viewModel.deleteSelectedVideos(context) { error = it }

        // After deletion only Keep remains, selection mode is off and the selection set is empty.
        idleUntil { viewModel.videos.value.values.flatten().map { it.id } == listOf(keep.id) }
        assertFalse(viewModel.isSelectionMode.value)
        assertTrue(viewModel.selectedVideos.value.isEmpty())
        assertNull(error)
        assertFalse(File(MyApplication.getRootDir(context), drop.videoPath).exists())
    }

    @Test
    fun twoTilesTappedAreCountedInTheBarAndDeleted() {
        storeVideo("Sprint")
        storeVideo("Jump")
        showHome(HomeViewModel())
        waitForText("Sprint")

        compose.onNodeWithText("Select").performClick()
        // The query runs again on every repeat. The "2 selected" check on the next line holds only
        // if the first tapped tile no longer carries "Not selected", so the second click reaches
        // the other tile.
        repeat(2) { compose.onAllNodesWithContentDescription("Not selected")[0].performClick() }
        compose.onNodeWithText("2 selected").assertExists()
        listOf("Share", "Export", "Add tags", "Delete").forEach { compose.onNodeWithContentDescription(it).assertIsEnabled() }
        compose.onNodeWithContentDescription("Delete").performClick()
        // The Delete icon opens a confirmation, and "Delete video" confirms it.
        compose.onNodeWithText("Delete video").performClick()

        compose.waitUntil(10_000) { listOf("Sprint", "Jump").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } }
    }

    @Test
    fun badgeIsGoneOnceTheNotificationsAreRead() {
        // Notifications are addressed by receiver_id, so a signed-in user id is needed before the
        // rows are inserted.
        val id = signIn()
        // Two notification rows are inserted straight into the backend table. The home badge
        // should then read "2".
        repeat(2) { BackendStandIn.db.insert("notifications", mapOf("receiver_id" to JsonPrimitive(id), "type" to JsonPrimitive("CONNECTION_ACCEPTED"))) }
        showHome(HomeViewModel())
        waitForText("2")

        compose.onNodeWithContentDescription("Notifications").performClick()
        waitForText("Mark all read")
        compose.onNodeWithText("Mark all read").performClick()
        // Waiting for the button to disappear ensures the mark-all-read step has finished before
        // navigating back.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Mark all read").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Back").performClick()

        // The "VisualEyes" text confirms the home screen is showing again before the badge is
        // checked.
        waitForText("VisualEyes")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun shareSheetSharesAVideoWithALinkedAthleteOnly() = runBlocking {
        signIn()
        // Ana has a userId and so counts as linked; Ben has none and lands in notLinkedAthletes.
        val linked = storeAthlete("Ana", cloudUuid = "a-1", userId = "athlete-user-1")
        storeAthlete("Ben")
        // Synced carries cloud id 42, which the shared-video rows are later looked up by.
        val synced = storeVideo("Synced", cloudId = 42)
        val shareViewModel = ShareViewModel()

        shareViewModel.loadAthletesForVideos(listOf(synced))
        idleUntil { !shareViewModel.uiState.value.isLoading && shareViewModel.uiState.value.linkedAthletes.isNotEmpty() }
        assertEquals(listOf("Ben"), shareViewModel.uiState.value.notLinkedAthletes.map { it.name })
        // Athletes are selected by their userId, not by their local id.
        shareViewModel.toggleAthleteSelection(linked.userId)
        // shareVideos suspends and returns outcomes keyed by each local video's id.
        val outcomes = shareViewModel.shareVideos(listOf(synced))

        assertTrue(outcomes.getValue(synced.id).allSucceeded)
        assertEquals(SnackbarType.SUCCESS, shareResultMessage(outcomes.values).second)
        // Exactly one shared-video row exists for cloud video 42, and it points at Ana's user.
        assertEquals(listOf("athlete-user-1"), MyApplication.db.sharedVideoDao().getByVideoId(42).map { it.sharedWithUserId })

        // A video with no cloud copy can't be shared: each athlete gets the reason.
        val local = storeVideo("Local")
        val failed = shareViewModel.shareVideos(listOf(local)).getValue(local.id)
        assertTrue(failed.allFailed)
        assertEquals("The video isn't synced yet", shareResultMessage(listOf(failed)).first)
    }

    @Test
    fun addTagsAddsEachChosenTagOnce() = runBlocking {
        val video = storeVideo("Clip", tags = listOf("drill"))
        val viewModel = HomeViewModel()
        idleUntil { viewModel.videos.value.isNotEmpty() }

        // drill is already on the clip and race is new. The stored tags must end up as exactly
        // [drill, race], with no duplicate drill.
        viewModel.addTagsToVideos(listOf(Tag(null, "drill"), Tag(null, "race")), viewModel.videos.value.values.flatten())

        // The condition reads the database in runBlocking on every poll, because findById
        // suspends.
        idleUntil { runBlocking { MyApplication.db.videoDao().findById(video.id)!!.tags } == listOf("drill", "race") }
    }

    @Test
    fun aVideoSharedIntoTheAppIsImportedAndConsumed() = runBlocking {
        // A 64-byte file in the cache directory serves as the incoming video.
        val shared = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Hands the same shape of ACTION_SEND intent with an EXTRA_STREAM file Uri to
        // PendingSharedVideos, as an outside app would send.
        PendingSharedVideos.setFromIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        val viewModel = HomeViewModel()
        showHome(viewModel)

        // Seeing isLoading become true shows that the home screen picked up the pending share once
        // shown.
        compose.waitUntil(10_000) { viewModel.uiState.value.isLoading }
        // The pending list empties once the share has been consumed.
        idleUntil { PendingSharedVideos.uris.value.isEmpty() }
        val video = MyApplication.db.videoDao().getAll().single()
        // The title is the shared file's name without its extension.
        assertEquals("clip", video.title)
        assertTrue(File(MyApplication.getRootDir(context), video.videoPath).readBytes().contentEquals(shared.readBytes()))
        assertNull(viewModel.uiState.value.errorMessage)
    }

    @Test
    fun oneCloudVideoIsDownloadedAndItsProgressCleared() = runBlocking {
        val userId = signIn()
        // 4096 bytes of a repeating pattern, so a byte-for-byte comparison can show the download
        // is complete.
        val bytes = ByteArray(4096) { (it % 7).toByte() }
        // The object is uploaded to the "videos" bucket under the signed-in user's id, and the
        // local video record refers to it through cloud id 7 and its videoPath.
        MyApplication.supabase.storage.from("videos").upload("$userId/cloud.mp4", bytes)
        val video = storeVideo("Cloud", cloudId = 7, videoPath = "/video/cloud.mp4")
        val viewModel = HomeViewModel()
        assertFalse(viewModel.videoFileExists(context, video))

        viewModel.downloadSingleVideo(context, video)

        // Done once the file exists locally and the progress map no longer holds an entry.
        idleUntil { viewModel.videoFileExists(context, video) && viewModel.downloadProgress.value.isEmpty() }
        assertTrue(File(MyApplication.getRootDir(context), video.videoPath).readBytes().contentEquals(bytes))
    }
}
