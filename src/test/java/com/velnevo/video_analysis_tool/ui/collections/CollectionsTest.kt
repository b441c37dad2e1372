/*
 * Seeds three athletes, three tags and four videos through LibraryTestSupport, one video marked
 * deleted. It then checks CollectionsViewModel's overview lists and VideoListViewModel in each
 * list type it is initialised with: by athlete, by tag, the athlete grid, and all videos with
 * search, chips, sort and bulk delete. Results arrive asynchronously, so every test waits with
 * idleUntil on the flows it reads. The last test builds a bare NavHostController graph to check
 * that the all-videos route still resolves when its id is empty.
 */
package com.velnevo.video_analysis_tool.ui.collections

import android.content.Context
import androidx.navigation.NavType
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.createGraph
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.DAY
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.idleUntil
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.storeAthlete
import com.velnevo.video_analysis_tool.ui.LibraryTestSupport.storeVideo
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.home.SearchSuggestion
import com.velnevo.video_analysis_tool.ui.home.SuggestionType
import com.velnevo.video_analysis_tool.utils.VideoSortOption
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URLDecoder
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class CollectionsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * now is captured once, so the video dates set at fixed DAY offsets from it keep a stable
     * order.
     */
    private val now = System.currentTimeMillis()

    /** Ana has two videos, Ben one, Cleo none; "drill" tags two videos, "race" one, "unused" none. */
    @Before
    fun store(): Unit = runBlocking {
        storeAthlete("Ana", cloudUuid = "a-1")
        storeAthlete("Ben", cloudUuid = "b-1")
        storeAthlete("Cleo", cloudUuid = "c-1")
        listOf("drill", "race", "unused").forEach { MyApplication.db.tagDao().insert(Tag(null, it)) }
        storeVideo("Bounds", Date(now - 2 * DAY), tags = listOf("drill"), cloudAthleteIds = listOf("a-1"))
        storeVideo("Acceleration", Date(now - DAY), tags = listOf("drill", "race"), cloudAthleteIds = listOf("a-1"))
        storeVideo("Cooldown", Date(now), cloudAthleteIds = listOf("b-1"))
        // The deleted video is the only one for Cleo and for "unused". Both must therefore drop
        // out of the counts and lists.
        storeVideo("Deleted", Date(now), tags = listOf("unused"), cloudAthleteIds = listOf("c-1"), deleted = true)
    }

    /**
     * Flattens the grouped map in its key order. Titles therefore come group by group, in the
     * order within each group.
     */
    private fun titles(viewModel: VideoListViewModel) = viewModel.filteredVideos.value.values.flatten().map { it.title }

    @Test
    fun overviewCountsAthletesAndTagsWithVideos() {
        val viewModel = CollectionsViewModel()
        idleUntil { viewModel.recentAthletes.value.isNotEmpty() && viewModel.recentTags.value.isNotEmpty() && viewModel.latestVideos.value.isNotEmpty() }

        // Most recent video first; athletes and tags without a (non-deleted) video are left out.
        assertEquals(listOf("Cooldown", "Acceleration", "Bounds"), viewModel.latestVideos.value.map { it.title })
        // Ben comes first because his video is dated now, while Ana's newest is one DAY old. Cleo
        // is absent.
        assertEquals(listOf("Ben" to 1, "Ana" to 2), viewModel.recentAthletes.value.map { it.athlete.name to it.videoCount })
        assertEquals(listOf("drill" to 2, "race" to 1), viewModel.recentTags.value.map { it.tag.name to it.videoCount })
    }

    @Test
    fun listsByAthleteByTagAndTheAthleteGrid() {
        // The athlete list is keyed by the athlete's cloud uuid and the tag list by the tag name;
        // the third argument is the title.
        val byAthlete = VideoListViewModel().apply { initialize("athlete", "a-1", "Ana") }
        val byTag = VideoListViewModel().apply { initialize("tag", "race", "race") }
        val athletes = VideoListViewModel().apply { initialize("athletes", "", "All Athletes") }
        // Waits for both of Ana's videos, not just any, so a partly loaded list cannot pass the
        // check below.
        idleUntil { titles(byAthlete).size == 2 && titles(byTag).isNotEmpty() && athletes.filteredCollections.value.isNotEmpty() }

        assertEquals(listOf("Acceleration", "Bounds"), titles(byAthlete))
        assertEquals(listOf("Acceleration"), titles(byTag))
        // The grid lists only athletes with a live video, with counts 2 and 1. Cleo's only video
        // is deleted.
        assertEquals(listOf(CollectionItem("a-1", "Ana", "", 2), CollectionItem("b-1", "Ben", "", 1)), athletes.filteredCollections.value)
    }

    @Test
    fun searchChipsAndSortReorderTheList() {
        val viewModel = VideoListViewModel().apply { initialize("videos", "", "All Videos") }
        idleUntil { titles(viewModel).size == 3 }

        viewModel.setSortOption(VideoSortOption.ALPHABETICAL_AZ)
        // Alphabetical sort puts every video in a single group keyed "A → Z".
        idleUntil { viewModel.filteredVideos.value.keys == setOf("A → Z") }
        assertEquals(listOf("Acceleration", "Bounds", "Cooldown"), titles(viewModel))

        // The query matches the athlete's name too, and offers the athlete as a chip.
        viewModel.updateSearchQuery("ana")
        // No title contains "ana", so both videos match through their athlete's name, ignoring
        // case.
        idleUntil { titles(viewModel) == listOf("Acceleration", "Bounds") }
        // The athlete chip's count of 2 is the number of Ana's videos.
        assertEquals(listOf(SearchSuggestion("Ana", SuggestionType.ATHLETE, 2)), viewModel.searchSuggestions.value)
        viewModel.addFilter(viewModel.searchSuggestions.value.single())
        viewModel.addFilter(SearchSuggestion("race", SuggestionType.TAG, 1))
        // The two chips combine, so only Ana's video that is also tagged race remains.
        idleUntil { titles(viewModel) == listOf("Acceleration") }
    }

    @Test
    fun selectAllThenDeleteEmptiesTheAthletesList() {
        val viewModel = VideoListViewModel().apply { initialize("athlete", "a-1", "Ana") }
        idleUntil { titles(viewModel).size == 2 }

        viewModel.toggleSelectionMode()
        viewModel.selectAllVideos()
        // Select-all in Ana's list picks exactly her two videos.
        assertEquals(2, viewModel.getSelectedVideoCount())
        var error: String? = null
        // The callback receives an error message; it stays null when the delete succeeds.
        viewModel.deleteSelectedVideos(context) { error = it }

        idleUntil { titles(viewModel).isEmpty() }
        // The view model leaves selection mode once the delete completes.
        assertFalse(viewModel.isSelectionMode.value)
        assertEquals(null, error)
        // Only Ana's two rows are removed; the soft-deleted one stays. The titles are sorted
        // because the order of getAll is not under test.
        assertEquals(listOf("Cooldown", "Deleted"), runBlocking { MyApplication.db.videoDao().getAll() }.map { it.title }.sorted())
    }

    @Test
    fun theAllVideosRouteWithAnEmptyIdFindsTheListDestination() {
        // ComposeNavigator is added by hand because no NavHost registers it here, and composable
        // destinations need it.
        val nav = NavHostController(context).apply { navigatorProvider.addNavigator(ComposeNavigator()) }
        nav.graph = nav.createGraph(startDestination = "start") {
            composable("start") {}
            // All three arguments are declared as strings, the same as the app's VideoList
            // destination.
            composable(Screen.VideoList.route, arguments = listOf("type", "id", "title").map { navArgument(it) { type = NavType.StringType } }) {}
        }

        // As Collections opens it: an empty id in the path.
        nav.navigate(Screen.VideoList.createRoute("videos", "", "All Videos"))

        val entry = nav.currentBackStackEntry!!
        assertEquals(Screen.VideoList.route, entry.destination.route)
        // Values are URL-decoded before comparing, so the check holds whether or not createRoute
        // encoded them.
        assertEquals(listOf("videos", "", "All Videos"), listOf("type", "id", "title").map { URLDecoder.decode(entry.arguments!!.getString(it), "UTF-8") })
    }
}
