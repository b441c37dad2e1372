/*
 * Tests NotificationsViewModel together with the action objects the notification list runs, from
 * server events through to their effects. Other users made through SocialTesting.Other cause
 * notifications by calling RPCs such as request_connection_with_code or respond_to_join_request.
 * The view model then loads them, and each action is built with the view model and a notification
 * and invoked directly. Results are checked by waiting for read flags, the unread count, the
 * navigation destination or rows on the server. The helpers below pull notifications out of the
 * Success state and poll with awaitUntil.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.Other
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.awaitUntil
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.navController
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.signInApp
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val backend = BackendRule()

    /**
     * Flattens every section only when the state is Success. Any other state gives an empty list,
     * so waits keep polling instead of failing.
     */
    private fun NotificationsViewModel.all(): List<Notification> =
        (uiState.value as? NotificationsUiState.Success)?.sections?.flatMap { it.notifications }.orEmpty()

    /**
     * Waits until a notification of the type appears, then returns the first one of that type in
     * section order.
     */
    private fun NotificationsViewModel.awaitType(type: NotificationType): Notification {
        awaitUntil("$type") { all().any { it.type == type } }
        return all().first { it.type == type }
    }

    /**
     * Polls until the notification with this id shows as read.
     */
    private fun NotificationsViewModel.awaitRead(id: String) = awaitUntil("read") { all().first { it.id == id }.isRead }

    /**
     * Creates a team through the app user's own client. The RPC returns an array, and its first
     * row gives the id and the join code.
     */
    private fun appTeam(name: String): Pair<String, String> {
        val row = runBlocking { MyApplication.supabase.postgrest.rpc("create_team", buildJsonObject { put("p_name", name) }).data }
        val team = Json.parseToJsonElement(row).jsonArray[0].jsonObject
        return team["id"]!!.jsonPrimitive.content to team["join_code"]!!.jsonPrimitive.content
    }

    @Test fun connectionRequestsAreAcceptedAndDeclined() {
        val me = signInApp("coach@example.com", "Coach Carter")
        // Gives the app user the connection code COACH1 for the others to request with.
        runBlocking { MyApplication.supabase.from("connection_codes").insert(buildJsonObject { put("user_id", me); put("code", "COACH1") }) }
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val sam = Other("sam@example.com", "Sam Lee")
        // Jordan requests before the view model exists, so its first load shows one request.
        jordan.rpc("request_connection_with_code", buildJsonObject { put("p_code", "COACH1") })
        val vm = NotificationsViewModel()
        awaitUntil("two requests") { vm.all().count { it.type == NotificationType.CONNECTION_REQUEST } == 1 }
        sam.rpc("request_connection_with_code", buildJsonObject { put("p_code", "COACH1") })
        // Sam's request arrives after that first load, so a refresh is needed to see it.
        vm.refresh()
        awaitUntil("two requests") { vm.all().count { it.type == NotificationType.CONNECTION_REQUEST } == 2 }
        awaitUntil("unread count") { vm.unreadCount.value == 2 }

        // The destructuring relies on the order in which the view model lists requests. The name
        // check on the next line confirms Sam's request comes first.
        val (fromSam, fromJordan) = vm.all().filter { it.type == NotificationType.CONNECTION_REQUEST }
        assertEquals("Sam Lee", fromSam.name)
        // Each action is built from the view model and a notification, then invoked as a function.
        AcceptConnectionRequest(vm, fromJordan)()
        vm.awaitRead(fromJordan.id)
        DeclineConnectionRequest(vm, fromSam)()
        vm.awaitRead(fromSam.id)
        // Accepting and declining both mark the requests read, so the unread count falls from 2 to
        // 0.
        awaitUntil("count") { vm.unreadCount.value == 0 }
        assertTrue(jordan.rpc("lookup_connection_code_profile", buildJsonObject { put("p_code", "COACH1") }).contains("Coach Carter"))
        // Reads the app user's row or rows from users. Jordan's id appears there after acceptance,
        // and Sam's does not after the decline.
        val linked = runBlocking { MyApplication.supabase.from("users").select { filter { eq("user_id", me) } }.data }
        assertTrue(linked.contains(jordan.id))
        assertTrue(!linked.contains(sam.id))
    }

    @Test fun joinRequestsAreApprovedAndDeclinedWithTheirDecisionShown() {
        signInApp("coach@example.com", "Coach Carter")
        val (teamId, code) = appTeam("Varsity Track")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val sam = Other("sam@example.com", "Sam Lee")
        jordan.rpc("request_to_join_team", buildJsonObject { put("p_code", code) })
        sam.rpc("request_to_join_team", buildJsonObject { put("p_code", code) })

        val vm = NotificationsViewModel()
        awaitUntil("requests") { vm.all().count { it.type == NotificationType.TEAM_JOIN_REQUEST } == 2 }
        // Pending requests carry no decision.
        assertTrue(vm.handledJoinRequests.value.isEmpty())
        val (fromSam, fromJordan) = vm.all().filter { it.type == NotificationType.TEAM_JOIN_REQUEST }
        AcceptTeamJoinRequest(vm, fromJordan)()
        DeclineTeamJoinRequest(vm, fromSam)()
        awaitUntil("decisions") { vm.handledJoinRequests.value.size == 2 }
        // The decisions are keyed by the lower-cased request id.
        assertEquals("APPROVED", vm.handledJoinRequests.value[fromJordan.requestId.lowercase()])
        assertEquals("DECLINED", vm.handledJoinRequests.value[fromSam.requestId.lowercase()])
        // The approval made Jordan a member of the team.
        assertTrue(jordan.rpc("get_teams").contains(teamId))

        // A fresh screen reads the decisions back from the server.
        val again = NotificationsViewModel()
        awaitUntil("statuses") { again.handledJoinRequests.value.size == 2 }
        assertEquals("DECLINED", again.handledJoinRequests.value[fromSam.requestId.lowercase()])

        val nav = navController()
        // The action navigates straight to the PendingRequests route.
        OpenPendingRequests(vm, fromJordan, nav)()
        assertEquals(Screen.PendingRequests.route, nav.currentDestination?.route)
    }

    @Test fun openActionsNavigateAndMarkRead() {
        // The app user is an athlete here. The coach produces three kinds of event: a direct
        // message, adding the athlete to a team, and approving the athlete's request to join a
        // second team.
        val me = signInApp("athlete@example.com", "Alex Athlete")
        val coach = Other("coach@example.com", "Coach Carter")
        val conversationId = coach.directConversationWith(me)
        coach.send(conversationId, "Great session")
        val team = coach.rpcObject("create_team", buildJsonObject { put("p_name", "Varsity Track") })
        val teamId = team["id"]!!.jsonPrimitive.content
        coach.rpc("add_team_members", buildJsonObject { put("p_team_id", teamId); putJsonArray("p_user_ids") { add(me) } })
        val other = coach.rpcObject("create_team", buildJsonObject { put("p_name", "JV Track") })
        // The join request is made with the app's client, so the later approval notifies the app
        // user.
        MyApplication.supabase.let { runBlocking { it.postgrest.rpc("request_to_join_team", buildJsonObject { put("p_code", other["join_code"]!!.jsonPrimitive.content) }) } }
        val requests = coach.rpc("get_team_join_requests", buildJsonObject { put("p_team_id", other["id"]!!.jsonPrimitive.content) })
        val requestId = Json.parseToJsonElement(requests).jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        coach.rpc("respond_to_join_request", buildJsonObject { put("p_request_id", requestId); put("p_approve", true) })

        val vm = NotificationsViewModel()
        val nav = navController()
        val message = vm.awaitType(NotificationType.MESSAGE_RECEIVED)
        assertEquals("Great session", message.preview)
        // Opening the message navigates to the chat and passes the conversation id as a route
        // argument.
        OpenConversation(vm, message, nav)()
        assertEquals(conversationId, nav.currentBackStackEntry?.arguments?.getString("conversationId"))
        vm.awaitRead(message.id)

        val added = vm.awaitType(NotificationType.TEAM_MEMBER_ADDED)
        OpenTeam(vm, added, nav)()
        assertEquals(teamId, nav.currentBackStackEntry?.arguments?.getString("teamId"))

        val approved = vm.awaitType(NotificationType.TEAM_JOIN_APPROVED)
        // This action takes a coroutine scope on the main dispatcher and completes asynchronously.
        // It must land on the Chat route with a conversation other than the direct one, so the
        // test waits for that.
        OpenTeamConversationAction(vm, approved, CoroutineScope(Dispatchers.Main), nav)()
        awaitUntil("team chat") { nav.currentDestination?.route == Screen.Chat.route && nav.currentBackStackEntry?.arguments?.getString("conversationId") != conversationId }
        vm.awaitRead(approved.id)

        // Marking all as read leaves an unread count of 0 and every notification read.
        vm.markAllAsRead()
        awaitUntil("all read") { vm.unreadCount.value == 0 && vm.all().all { it.isRead } }
    }

    @Test fun connectedAndDeclinedNoticesOnlyMarkRead() {
        val me = signInApp("athlete@example.com", "Alex Athlete")
        val coach = Other("coach@example.com", "Coach Carter")
        // The code COACH1 belongs to the coach this time. The app user requests with it, and the
        // coach accepts, which produces CONNECTED for the app user.
        runBlocking { coach.client.from("connection_codes").insert(buildJsonObject { put("user_id", coach.id); put("code", "COACH1") }) }
        runBlocking { MyApplication.supabase.postgrest.rpc("request_connection_with_code", buildJsonObject { put("p_code", "COACH1") }) }
        // The coach reads its own notifications and takes request_id from the first one's
        // metadata.
        val request = Json.parseToJsonElement(runBlocking { coach.client.from("notifications").select().data }).jsonArray[0]
            .jsonObject["metadata"]!!.jsonObject["request_id"]!!.jsonPrimitive.content
        coach.rpc("handle_connection_request", buildJsonObject { put("p_request_id", request); put("p_action", "ACCEPTED") })
        val team = coach.rpcObject("create_team", buildJsonObject { put("p_name", "JV Track") })
        runBlocking { MyApplication.supabase.postgrest.rpc("request_to_join_team", buildJsonObject { put("p_code", team["join_code"]!!.jsonPrimitive.content) }) }
        val requestId = Json.parseToJsonElement(coach.rpc("get_team_join_requests", buildJsonObject { put("p_team_id", team["id"]!!.jsonPrimitive.content) }))
            .jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        // The coach rejects the join request, which produces TEAM_JOIN_DECLINED for the app user.
        coach.rpc("respond_to_join_request", buildJsonObject { put("p_request_id", requestId); put("p_approve", false) })

        val vm = NotificationsViewModel()
        val connected = vm.awaitType(NotificationType.CONNECTED)
        MarkAsReadItem(vm, connected)()
        vm.awaitRead(connected.id)
        val declined = vm.awaitType(NotificationType.TEAM_JOIN_DECLINED)
        MarkAsReadOnly(vm, declined)()
        vm.awaitRead(declined.id)
        // Handling these notices leaves the app's current user unchanged.
        assertEquals(me, MyApplication.userRepository.currentUser!!.userID)
    }
}
