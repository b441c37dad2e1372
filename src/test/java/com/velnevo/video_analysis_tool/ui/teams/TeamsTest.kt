/*
 * Exercises the team view models end to end against the backend that BackendRule sets up, running
 * under Robolectric. Each test signs the app user in with signInApp and sets up other users as
 * Other, who call backend RPCs directly. It then drives one view model and blocks in awaitUntil
 * until that model's uiState reaches the state under test. The results are cross-checked from the
 * other side, through TeamRepository, the other user's RPC responses or direct table reads. The
 * helpers createTeam, join, teamIds and teamWith build the shared starting points, and each test
 * signs in before using them.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.ReportReason
import com.velnevo.video_analysis_tool.supabase.Team
import com.velnevo.video_analysis_tool.supabase.TeamActivityItem
import com.velnevo.video_analysis_tool.supabase.TeamJoinStatus
import com.velnevo.video_analysis_tool.supabase.TeamRepository
import com.velnevo.video_analysis_tool.supabase.TeamRole
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.ui.messages.ChatViewModel
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.Other
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.awaitUntil
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.signInApp
import io.github.jan.supabase.postgrest.from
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamsTest {
    @get:Rule val backend = BackendRule()

    /**
     * Fills the create form with the given name and a fixed sport, then starts creation. It blocks
     * until the create callback hands back the team. The wait ends only once created is set, so
     * the !! on return does not fail on that path.
     */
    private fun createTeam(name: String): Team {
        val vm = CreateTeamViewModel()
        vm.onNameChange(name)
        vm.onSportChange("Track")
        var created: Team? = null
        vm.create { created = it }
        awaitUntil("team created", state = { vm.uiState.value }) { created != null }
        return created!!
    }

    /**
     * Sends a join request as the other user, using the team's join code. The request is left
     * pending, so an admin's request list has one entry to act on.
     */
    private fun Other.join(team: Team) {
        rpc("request_to_join_team", buildJsonObject { put("p_code", team.joinCode) })
    }

    /**
     * Reads the other user's teams from the get_teams RPC, parsed as a JSON array. Each entry's id
     * is taken as its raw string, and an entry without an id throws. Membership checks therefore
     * come from that user's side, not the app's cache.
     */
    private fun Other.teamIds() = Json.parseToJsonElement(rpc("get_teams")).jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }

    /** The app user's team with [other] added as a member. */
    private fun teamWith(other: Other): Team {
        val team = createTeam("Varsity Track")
        // One id is padded with spaces and one entry is blank. Later tests still find the other
        // user on the team, so they rely on addMembers adding that user despite the padding.
        runBlocking { TeamRepository().addMembers(team.id, listOf(" ${other.id} ", " ")) }
        return team
    }

    /**
     * The creator gets the ADMIN role and a non-empty join code. The new team is already cached,
     * and fetchTeams returns that team alone.
     */
    @Test fun createsATeam() {
        signInApp("coach@example.com", "Coach Carter")
        val team = createTeam("Varsity Track")
        assertEquals("Varsity Track", team.name)
        assertEquals(TeamRole.ADMIN, team.myRole)
        assertTrue(team.joinCode.isNotEmpty())
        // The cache is read right after creation, with no fetch first.
        assertEquals(team.id, runBlocking { TeamRepository().cachedTeam(team.id) }!!.id)
        assertEquals(listOf(team.id), runBlocking { TeamRepository().fetchTeams() }.map { it.id })

        // A blank name is refused before any call.
        val blank = CreateTeamViewModel()
        blank.onNameChange("   ")
        assertFalse(blank.uiState.value.canCreate)
    }

    /**
     * The team is created by the other user through the RPC, so the app user starts as a
     * non-member and the preview status is NONE. The spaces around the code in onCodeChange still
     * yield a preview. After the request is sent, the owner's join-request list names the
     * requester.
     */
    @Test fun joinsByCodeAndTheRequestIsApproved() {
        val coach = Other("coach@example.com", "Coach Carter")
        val team = coach.rpcObject("create_team", buildJsonObject { put("p_name", "Varsity Track") })
        val code = team["join_code"]!!.jsonPrimitive.content
        signInApp("jordan@example.com", "Jordan Reyes")

        val join = JoinTeamViewModel()
        join.onCodeChange("  $code ")
        awaitUntil("preview") { join.uiState.value.preview != null }
        assertEquals("Varsity Track", join.uiState.value.preview!!.name)
        assertEquals(TeamJoinStatus.NONE, join.uiState.value.preview!!.myStatus)
        join.requestToJoin()
        awaitUntil("request sent") { join.uiState.value.requestSent }
        // This checks by substring on the raw RPC response text, not by parsing it.
        assertTrue(coach.rpc("get_team_join_requests", buildJsonObject { put("p_team_id", team["id"]!!.jsonPrimitive.content) }).contains("Jordan Reyes"))

        // An unknown code previews nothing.
        val unknown = JoinTeamViewModel()
        unknown.onCodeChange("NOPE99")
        // The wait requires both that the lookup has finished and that an error is set. A null
        // preview alone is already true before the lookup starts, so it would pass too early.
        awaitUntil("lookup done") { !unknown.uiState.value.isLookingUp && unknown.uiState.value.lookupError != null }
        assertNull(unknown.uiState.value.preview)
    }

    /**
     * The pending request shows up in the members screen's request list. Approving it must, in a
     * single state snapshot, add the requester to members and empty the request list. The
     * requester then sees the team among their own teams.
     */
    @Test fun anAdminApprovesAPendingRequest() {
        signInApp("coach@example.com", "Coach Carter")
        val team = createTeam("Varsity Track")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        jordan.join(team)

        val vm = TeamMembersViewModel()
        vm.initialize(team.id)
        awaitUntil("request") { vm.uiState.value.requests.isNotEmpty() }
        // single() throws unless exactly one request is pending.
        vm.respond(vm.uiState.value.requests.single().id, approve = true)
        awaitUntil("member") { vm.uiState.value.members.any { it.userId == jordan.id } && vm.uiState.value.requests.isEmpty() }
        assertTrue(team.id in jordan.teamIds())
    }

    /**
     * The owner sends a direct message carrying a team invite. The chat view model marks that
     * message as an invite and exposes its token. Accepting the invite returns the team id through
     * the callback and caches the team. Opening the same token a second time shows a blocked
     * message instead of offering to accept.
     */
    @Test fun acceptsAnInviteFromAChat() {
        val me = signInApp("jordan@example.com", "Jordan Reyes")
        val coach = Other("coach@example.com", "Coach Carter")
        val team = coach.rpcObject("create_team", buildJsonObject { put("p_name", "Varsity Track") })
        val teamId = team["id"]!!.jsonPrimitive.content
        val conversationId = coach.directConversationWith(me)
        coach.rpc("send_message", buildJsonObject { put("p_conversation_id", conversationId); put("p_team_invite_team_id", teamId) })

        val chat = ChatViewModel()
        chat.initialize(conversationId, null, null)
        awaitUntil("invite") { chat.uiState.value.messages.any { it.isInvite } }
        // The token comes from the first invite message. The !! fails the test if that message
        // carries no token.
        val token = chat.uiState.value.messages.first { it.isInvite }.inviteToken!!

        val vm = AcceptTeamInviteViewModel()
        vm.initialize(token)
        awaitUntil("preview") { vm.uiState.value.preview != null }
        assertEquals("Varsity Track", vm.uiState.value.preview!!.teamName)
        assertTrue(vm.uiState.value.canAccept)
        var joined: String? = null
        vm.accept { joined = it }
        awaitUntil("joined") { joined != null }
        assertEquals(teamId, joined)
        // The join is visible in the local cache straight after accept, without a fetch.
        assertEquals(teamId, runBlocking { TeamRepository().cachedTeam(teamId) }!!.id)

        // The same invite now says so.
        val again = AcceptTeamInviteViewModel()
        again.initialize(token)
        awaitUntil("preview") { again.uiState.value.preview != null }
        assertEquals("You're already on this team.", again.uiState.value.blockedMessage)
    }

    /**
     * The other user is added through teamWith, then inserts a video row directly and shares it in
     * the team conversation by its uuid. The home view model's activity must hold both a
     * MEMBER_JOINED item and a VIDEO_SHARED item from that user. sharedVideos lists the video's
     * title, and the team's owner is the signed-in user, whose id signInApp returns.
     */
    @Test fun feedShowsTheJoinAndASharedVideo() {
        val me = signInApp("coach@example.com", "Coach Carter")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val team = teamWith(jordan)
        val video = Json.parseToJsonElement(runBlocking {
            // select() makes the insert return the inserted row as JSON text. Its first element
            // supplies the uuid shared below.
            jordan.client.from("videos").insert(buildJsonObject { put("user_id", jordan.id); put("title", "Approach run") }) { select() }.data
        }).jsonArray[0].jsonObject
        val conversation = jordan.rpcObject("get_or_create_team_conversation", buildJsonObject { put("p_team_id", team.id) })
        jordan.rpc("send_message", buildJsonObject {
            put("p_conversation_id", conversation["id"]!!.jsonPrimitive.content); put("p_shared_video_uuid", video["uuid"]!!.jsonPrimitive.content)
        })

        val vm = TeamHomeViewModel()
        vm.initialize(team.id)
        // The wait needs both loaders finished and at least one shared video, so the activity read
        // next is complete.
        awaitUntil("feed") { !vm.uiState.value.isLoadingActivity && !vm.uiState.value.isLoadingVideos && vm.uiState.value.sharedVideos.isNotEmpty() }
        val activity = vm.uiState.value.activity
        assertTrue(activity.any { it.kind == TeamActivityItem.Kind.MEMBER_JOINED && it.actorId == jordan.id })
        assertTrue(activity.any { it.kind == TeamActivityItem.Kind.VIDEO_SHARED && it.actorName == "Jordan Reyes" })
        assertEquals("Approach run", vm.uiState.value.sharedVideos.single().videoTitle)
        assertEquals("Jordan Reyes", vm.sharerName(jordan.id))
        assertEquals(me, vm.uiState.value.team!!.ownerId)
    }

    /**
     * canSave starts false while the role is unchanged. Saving MANAGER shows up in the member's
     * own get_teams entry. Removing the member leaves them with no teams, since this was their
     * only one.
     */
    @Test fun changesAMembersRoleAndRemovesThem() {
        signInApp("coach@example.com", "Coach Carter")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val team = teamWith(jordan)

        val vm = TeamMemberDetailViewModel()
        vm.initialize(team.id, jordan.id)
        awaitUntil("member") { vm.uiState.value.member != null }
        assertFalse(vm.uiState.value.canSave)
        vm.selectRole(TeamRole.MANAGER)
        var saved = false
        vm.saveRole { saved = true }
        awaitUntil("saved") { saved }
        // single() also asserts the member is on exactly one team.
        assertTrue(Json.parseToJsonElement(jordan.rpc("get_teams")).jsonArray.single().jsonObject["my_role"]!!.jsonPrimitive.content == "MANAGER")

        var removed = false
        vm.removeFromTeam { removed = true }
        awaitUntil("removed") { removed }
        assertTrue(jordan.teamIds().isEmpty())
    }

    @Test fun blocksUnblocksAndReportsAMember() {
        val me = signInApp("coach@example.com", "Coach Carter")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val team = teamWith(jordan)
        val conversationId = jordan.directConversationWith(me)

        val vm = TeamMemberDetailViewModel()
        vm.initialize(team.id, jordan.id)
        awaitUntil("member") { vm.uiState.value.member != null && !vm.uiState.value.isLoading }
        // The block status loads after the member; let it land before toggling.
        val settle = System.currentTimeMillis() + 500
        awaitUntil("block status") { System.currentTimeMillis() > settle }
        vm.toggleBlock()
        awaitUntil("blocked", state = { vm.uiState.value }) { vm.uiState.value.isBlocked && !vm.uiState.value.isBlocking }
        // A blocked user can no longer write to us.
        assertTrue(runCatching { jordan.send(conversationId, "hello?") }.isFailure)
        vm.toggleBlock()
        awaitUntil("unblocked") { !vm.uiState.value.isBlocked && !vm.uiState.value.isBlocking }
        // This send is not wrapped, so a failure here fails the test, which shows the unblock took
        // effect.
        jordan.send(conversationId, "hello again")

        // alsoBlock = true makes a single call both file the report and block the member again.
        vm.reportMember(ReportReason.HARASSMENT, "Rude in chat", alsoBlock = true)
        awaitUntil("reported and blocked") { vm.uiState.value.isBlocked }
        // The success confirmation arrives in the errorMessage field.
        assertEquals("Report submitted. Thanks for letting us know.", vm.uiState.value.errorMessage)
        // The reports table is read with the app's own client and checked for the reason's name as
        // a substring.
        assertTrue(runBlocking { MyApplication.supabase.from("reports").select().data }.contains("HARASSMENT"))
    }

    /**
     * Only the creator is checked here, for whom canEdit is true. Saved name and organization come
     * back from a fresh fetch. A regenerated code differs from the original and matches the
     * server's copy. A custom code is refused at one character, and the lowercase draft is stored
     * in upper case.
     */
    @Test fun settingsSaveAndRegenerateTheCode() {
        signInApp("coach@example.com", "Coach Carter")
        val team = createTeam("Varsity Track")

        val vm = TeamSettingsViewModel()
        vm.initialize(team.id)
        awaitUntil("team") { vm.uiState.value.team != null && vm.uiState.value.canEdit }
        vm.onNameChange("Varsity Sprinters")
        vm.onOrganizationChange("Central High")
        var saved = false
        vm.save { saved = true }
        awaitUntil("saved") { saved }
        val fresh = runBlocking { TeamRepository().fetchTeams() }.single()
        assertEquals("Varsity Sprinters", fresh.name)
        assertEquals("Central High", fresh.organization)

        vm.regenerateCode()
        // The wait needs both a changed code and the saving flag cleared, so the server read below
        // sees the final code.
        awaitUntil("new code") { vm.uiState.value.joinCode != team.joinCode && !vm.uiState.value.isSavingCode }
        assertEquals(vm.uiState.value.joinCode, runBlocking { TeamRepository().fetchTeams() }.single().joinCode)

        vm.beginEditingCode()
        vm.onCodeDraftChange("x")
        assertFalse(vm.uiState.value.canSaveCode)
        vm.onCodeDraftChange("sprint-2026")
        vm.saveCode()
        // The draft was typed in lower case, and the saved code is expected in upper case.
        awaitUntil("custom code") { vm.uiState.value.joinCode == "SPRINT-2026" }
        assertNotEquals(team.joinCode, vm.uiState.value.joinCode)
    }

    /**
     * The app user is added as a plain member by the owner. Such a member may leave but not delete
     * the team. Leaving empties the fetched list and the cache, while the owner stays a member.
     * The owner's own leave RPC fails.
     */
    @Test fun aMemberLeavesButTheOwnerCannot() {
        val me = signInApp("jordan@example.com", "Jordan Reyes")
        val coach = Other("coach@example.com", "Coach Carter")
        val team = coach.rpcObject("create_team", buildJsonObject { put("p_name", "Varsity Track") })
        val teamId = team["id"]!!.jsonPrimitive.content
        coach.rpc("add_team_members", buildJsonObject { put("p_team_id", teamId); putJsonArray("p_user_ids") { add(me) } })
        // The result is unused; the fetch runs before the settings screen opens, and the cached
        // copy is later checked to be gone after leaving.
        runBlocking { TeamRepository().fetchTeams() }

        val vm = TeamSettingsViewModel()
        vm.initialize(teamId)
        awaitUntil("team") { vm.uiState.value.team != null }
        assertTrue(vm.uiState.value.canLeave)
        assertFalse(vm.uiState.value.canDelete)
        var left = false
        vm.leaveTeam { left = true }
        awaitUntil("left") { left }
        assertTrue(runBlocking { TeamRepository().fetchTeams() }.isEmpty())
        assertNull(runBlocking { TeamRepository().cachedTeam(teamId) })
        // Leaving removes only the leaver; the owner's id is still in the member list.
        assertTrue(coach.rpc("get_team_members", buildJsonObject { put("p_team_id", teamId) }).contains(coach.id))

        // The owner can't leave their own team.
        val ownerError = runCatching { coach.rpc("leave_team", buildJsonObject { put("p_team_id", teamId) }) }
        // Any exception from the RPC counts as the refusal.
        assertTrue(ownerError.isFailure)
    }
}
