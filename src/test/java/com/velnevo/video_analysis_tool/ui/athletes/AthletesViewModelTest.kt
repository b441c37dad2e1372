/*
 * Exercises AthletesViewModel end to end under Robolectric. It writes athletes to the Room
 * database reached through MyApplication.db and to the backend tables held in BackendStandIn.db,
 * then checks both sides along with the toast flags and messages the view model exposes. View
 * model work is asynchronous, so every step is followed by waitUntil on the state it should
 * produce. Tests that read vm.athletes keep a collector running on a Main-dispatcher scope and
 * cancel it in finally. Most tests call signInCoach before building the view model, and the cloud
 * rows then carry that coach's user id.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.backend.str
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.testing.otherUserWithCode
import com.velnevo.video_analysis_tool.testing.signInCoach
import com.velnevo.video_analysis_tool.testing.waitUntil
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.home.SearchSuggestion
import com.velnevo.video_analysis_tool.ui.home.SuggestionType
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AthletesViewModelTest {
    /**
     * Order 0 makes the backend rule the outermost of the three. It is in place before the
     * activity and compose rules start, and it is torn down after them.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val registerActivity = ComposeActivityRule()

    @get:Rule(order = 2)
    val compose = createComposeRule()

    /**
     * A getter, so MyApplication.db is read again on each access rather than when the test
     * instance is built.
     */
    private val dao get() = MyApplication.db.athleteDao()
    /**
     * runBlocking makes the DAO read synchronous, so assertions see the database as it is at that
     * moment.
     */
    private fun local(): List<Athlete> = runBlocking { dao.getAll() }
    /**
     * Returns null while no row with that name exists. The waitUntil conditions below rely on this
     * to poll until the cloud write lands.
     */
    private fun cloudRow(name: String) = BackendStandIn.db["athletes"].find("name" to name)

    @Test
    fun addEditAndDeleteAnAthleteLocallyAndInTheCloud() {
        val coach = signInCoach()
        val vm = AthletesViewModel()

        vm.createAthleteWithoutVideoSharing("Ann Lee", "Tennis", "Blue")
        // Waits for both the success toast and the cloud row, so the checks below see the local
        // and the remote write.
        waitUntil { vm.showSuccessToast.value && cloudRow("Ann Lee") != null }
        // single() throws if zero or more than one athlete was stored, so it also catches a
        // duplicate local insert.
        val added = local().single()
        assertEquals("Blue", added.team)
        // The local row's cloudUuid must equal the id of the cloud row. That is the link between
        // the two copies.
        assertEquals(added.cloudUuid, cloudRow("Ann Lee")!!.str("id"))
        assertEquals(coach.userID, cloudRow("Ann Lee")!!.str("user_id"))

        // The toast flag is cleared before each step. Otherwise the next waitUntil would pass at
        // once on the previous step's toast.
        vm.hideSuccessToast()
        vm.updateAthleteDetails(added.id, "Ann Smith", "Golf", "Red")
        waitUntil { vm.showSuccessToast.value }
        assertEquals("Athlete Ann Smith has been updated.", vm.successToastMessage.value)
        assertEquals(listOf("Ann Smith", "Golf", "Red"), local().single().let { listOf(it.name, it.sport, it.team) })
        // The cloud row is found under the new name, which shows the rename reached the backend
        // and not only Room.
        assertEquals("Golf", cloudRow("Ann Smith")!!.str("sport"))

        vm.hideSuccessToast()
        // Passes the row as read just now, so it carries the current id and cloudUuid.
        vm.removeAthlete(local().single())
        waitUntil { vm.showSuccessToast.value }
        assertTrue(local().isEmpty())
        // The cloud row is soft-deleted.
        assertEquals("true", cloudRow("Ann Smith")!!.str("deleted"))
    }

    @Test
    fun updatingAMissingAthleteShowsTheErrorToast() {
        signInCoach()
        val vm = AthletesViewModel()
        // The table is empty in this test, so id 404 matches no athlete and the update has to
        // fail.
        vm.updateAthleteDetails(404, "Nobody", "", "")
        waitUntil { vm.showErrorToast.value }
        assertEquals("Could not update Nobody. Please try again.", vm.errorToastMessage.value)
        vm.hideErrorToast()
        // Checked without waiting: hideErrorToast is expected to clear the flag synchronously.
        assertFalse(vm.showErrorToast.value)
    }

    @Test
    fun searchFiltersBySuggestionAndText() {
        runBlocking {
            // The athletes are inserted out of alphabetical order. The first list assertion then
            // shows that the view model sorts by name.
            dao.insert(Athlete(0, "Zoe Park", "Tennis", "Blue", "", "", null, "", Date()))
            dao.insert(Athlete(0, "Adam Cole", "Golf", "Blue", "", "", null, "", Date()))
            dao.insert(Athlete(0, "Mia Tenn", "Swim", "Red", "", "", null, "", Date()))
        }
        val vm = AthletesViewModel()
        val scope = CoroutineScope(Dispatchers.Main)
        // Keeps vm.athletes collected for the whole test. scope.cancel in finally stops the
        // collector even when an assertion throws.
        scope.launch { vm.athletes.collect {} }
        try {
            waitUntil { vm.athletes.value.size == 3 }
            assertEquals(listOf("Adam Cole", "Mia Tenn", "Zoe Park"), vm.athletes.value.map { it.name })

            // The lower-case query matches two athletes: one whose name contains "Tenn" and one
            // whose sport is Tennis. The Golf player matches neither.
            vm.updateSearchQuery("tenn")
            waitUntil { vm.athletes.value.size == 2 }
            assertEquals(listOf("Mia Tenn", "Zoe Park"), vm.athletes.value.map { it.name })
            // The count of 1 in the suggestion is the number of athletes whose sport is Tennis.
            assertTrue(vm.searchSuggestions.value.contains(SearchSuggestion("Tennis", SuggestionType.SPORT, 1)))

            vm.addFilter(SearchSuggestion("Blue", SuggestionType.TEAM, 2))
            // Adding a chip is expected to clear the text query, so the wait covers both. The Blue
            // team filter alone leaves the two Blue athletes.
            waitUntil { vm.athletes.value.size == 2 && vm.searchQuery.value.isEmpty() }
            assertEquals(listOf("Adam Cole", "Zoe Park"), vm.athletes.value.map { it.name })

            // The suggestion passed here has count 0 rather than 2, and the test still expects the
            // Blue filter to go and all three athletes to return.
            vm.removeFilter(SearchSuggestion("Blue", SuggestionType.TEAM, 0))
            waitUntil { vm.athletes.value.size == 3 }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun connectByCodeSucceedsOnceThenReportsAlreadyConnectedAndRejectsABadCode() {
        val coach = signInCoach()
        // Registers another user reachable by the code SAM12345; this is the target of the
        // connection requests below.
        otherUserWithCode("athlete-1", "Sam Runner", "SAM12345")
        val vm = AthletesViewModel()

        // The dialog is opened first, as the screen does, so the test can check that a successful
        // send closes it.
        vm.showConnectDialog()
        vm.sendConnectionRequest("SAM12345")
        waitUntil { vm.showRequestSentDialog.value }
        assertEquals("Sam Runner", vm.requestSentRecipientName.value)
        assertFalse(vm.showConnectDialog.value)
        assertTrue(vm.connectionDialogState.value.requestSent)
        // The stored request names the signed-in coach as requester_id and the target user as
        // linked_id.
        assertEquals(coach.userID, BackendStandIn.db["account_link_requests"].find("linked_id" to "athlete-1")!!.str("requester_id"))

        // Once the two accounts are linked the backend answers ACCEPTED.
        val me = BackendStandIn.db["users"].find("user_id" to coach.userID)!!
        BackendStandIn.db.update("users", me, mapOf("linked_accounts" to JsonArray(listOf(JsonPrimitive("athlete-1")))))
        // The request-sent dialog is closed and the connect dialog reopened, so the second send
        // starts from the same state as the first.
        vm.hideRequestSentDialog()
        vm.showConnectDialog()
        vm.sendConnectionRequest("SAM12345")
        waitUntil { vm.connectionDialogState.value.isError }
        assertEquals("You are already connected with Sam Runner", vm.connectionDialogState.value.message)
        // When the send reports an error, the connect dialog stays open so the user can see the
        // message.
        assertTrue(vm.showConnectDialog.value)

        vm.showConnectDialog()
        vm.sendConnectionRequest("NOPE0000")
        waitUntil { vm.connectionDialogState.value.isError }
        assertFalse(vm.connectionDialogState.value.requestSent)
        assertFalse(vm.showRequestSentDialog.value)
        // Exactly one request row remains. Neither the already-connected attempt nor the unknown
        // code added a row.
        assertEquals(1, BackendStandIn.db["account_link_requests"].rows.size)
    }

    @Test
    fun acceptingAPendingRequestLinksTheAthlete() {
        signInCoach(email = "lee@example.com", name = "Lee Swim")
        // A pending request from another coach; the local entry carries the request's code.
        val request = BackendStandIn.db.insert(
            "account_link_requests",
            mapOf("requester_id" to JsonPrimitive("coach-2"), "requester_name" to JsonPrimitive("Coach Two")),
        )
        // The request's id is read back from the inserted backend row, so the local entry and the
        // pending request refer to the same request.
        runBlocking { dao.insert(Athlete(0, "Coach Two", "", "", "", "", null, request.str("id")!!, Date())) }
        val vm = AthletesViewModel()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { vm.athletes.collect {} }
        try {
            waitUntil { vm.athletes.value.size == 1 }
            // Polling starts only once the local list holds the athlete. It is stopped as soon as
            // the request appears, so no poll runs during the accept.
            vm.startPendingRequestPolling()
            waitUntil { vm.pendingRequests.value.size == 1 }
            vm.stopPendingRequestPolling()

            vm.acceptConnectionRequest(vm.pendingRequests.value.single())
            waitUntil { vm.showSuccessToast.value }
            // Accepting fills the local athlete's userId with the requester's id taken from the
            // request row.
            assertEquals("coach-2", local().single().userId)
            assertEquals("Connection with Coach Two has been accepted.", vm.successToastMessage.value)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun anAthleteAddedFromAthletesIsAnnouncedOnAthletes() {
        signInCoach()
        // lateinit because the controller only exists once composition runs rememberNavController.
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = Screen.Athletes.route) {
                composable(Screen.Athletes.route) { AthletesScreen(nav) }
                composable(Screen.AddAthleteWithoutVideoSharing.route) { AddAthleteScreen(nav) }
            }
        }
        // Navigates inside runOnIdle, after the first composition has assigned nav.
        compose.runOnIdle { nav.navigate(Screen.AddAthleteWithoutVideoSharing.route) }
        compose.onNodeWithText("Name").performTextInput("Ann Lee")
        // hasClickAction narrows the match to a clickable node with that text, so a plain label
        // with the same words is not picked.
        compose.onNode(hasText("Add athlete") and hasClickAction()).performClick()
        // The toast text is polled through the semantics tree for up to 10 000 ms.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Athlete Ann Lee has been added.").fetchSemanticsNodes().isNotEmpty() }
        // After adding, the app is back on the Athletes route, where the toast was shown.
        assertEquals(Screen.Athletes.route, nav.currentDestination?.route)
    }
}
