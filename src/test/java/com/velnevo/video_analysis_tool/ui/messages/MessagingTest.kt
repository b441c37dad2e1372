/*
 * Drives the messaging view models and MessagingRepository against the backend with two parties.
 * signInApp signs in the app's own client, while each Other acts through a separate Supabase
 * client that calls RPCs such as send_message. The ViewModels are driven directly, and awaitUntil
 * pumps the main looper until their uiState reaches the expected shape. The tests cover the inbox,
 * starting a direct chat, sending and receiving live over realtime, loading older pages, sharing a
 * video into a chat, and reading the conversation type from a map.
 */
package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.supabase.ChatConversation
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.Other
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.awaitUntil
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.signInApp
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @get:Rule val backend = BackendRule()

    @Test fun inboxListsAConversationFromTheBackend() {
        // me is the app user's id. Jordan opens the direct conversation from his side and sends to
        // it before the inbox loads.
        val me = signInApp("coach@example.com", "Coach Carter")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        jordan.send(jordan.directConversationWith(me), "Can you check my plant?")

        val vm = MessagesViewModel()
        vm.loadIfNeeded()
        awaitUntil("inbox") { vm.uiState.value.conversations.isNotEmpty() }
        val conversation = vm.uiState.value.conversations.single()
        assertEquals("Jordan Reyes", conversation.title)
        assertEquals("Can you check my plant?", conversation.lastMessagePreview)
        // Jordan's single message is unread for the app user.
        assertEquals(1, conversation.unreadCount)
        assertFalse(conversation.isTeam)
        // The conversation came from the backend rather than from the local cache.
        assertFalse(vm.uiState.value.isFromCache)
    }

    @Test fun startsADirectChatWithTheTitleIntact() {
        signInApp("coach@example.com", "Coach Carter")
        val sam = Other("sam@example.com", "Sam Lee")
        // The route keeps a space a space (not "+").
        assertTrue(Screen.Chat.createDirectRoute(sam.id, "Sam Lee").endsWith("title=Sam%20Lee"))

        val vm = ChatViewModel()
        // Passing no conversation id but another user's id and a title makes the view model find
        // or create the direct conversation with that user.
        vm.initialize(null, sam.id, "Sam Lee")
        awaitUntil("conversation") { vm.uiState.value.conversation != null && !vm.uiState.value.isLoading }
        val state = vm.uiState.value
        assertEquals("Sam Lee", state.headerTitle)
        assertEquals(sam.id, state.conversation!!.otherUserId)
        // Team invites are allowed from a direct chat, which matches
        // conversationTypeIsReadInAnyCase below.
        assertTrue(state.canSendTeamInvite)
        // The same pair opens the same conversation.
        assertEquals(state.conversation!!.id, sam.directConversationWith(MyApplication.userRepository.currentUser!!.userID))
    }

    @Test fun sendsAndReceivesLive() {
        val me = signInApp("coach@example.com", "Coach Carter")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val conversationId = jordan.directConversationWith(me)

        val vm = ChatViewModel()
        vm.initialize(conversationId, null, null)
        // Realtime is subscribed before the thread loads, so Jordan's later message can arrive
        // live.
        vm.subscribeToRealtime()
        awaitUntil("thread") { vm.uiState.value.conversation != null && !vm.uiState.value.isLoading }

        var sent = false
        // The text is padded with spaces and is stored trimmed. The callback flips sent once the
        // send completes.
        vm.sendText("  Nice work today  ") { sent = true }
        awaitUntil("sent") { sent }
        assertEquals("Nice work today", vm.uiState.value.messages.last().body)
        // The message is also visible from Jordan's side through get_conversations.
        assertTrue(jordan.rpc("get_conversations").contains("Nice work today"))

        // Jordan sends only after at least one realtime channel reports SUBSCRIBED.
        awaitUntil("channel joined") {
            MyApplication.supabase.realtime.subscriptions.values.any { it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }
        jordan.send(conversationId, "Thanks coach!")
        awaitUntil("live message") { vm.uiState.value.messages.any { it.body == "Thanks coach!" } }
        // Jordan's message is the last one and is not counted as the app user's own.
        assertFalse(vm.isMine(vm.uiState.value.messages.last()))
        vm.unsubscribeFromRealtime()

        // A blank message is not sent.
        vm.sendText("   ")
        // After trimming, a blank message never starts a send, so isSending stays false.
        assertFalse(vm.uiState.value.isSending)
    }

    @Test fun loadsTheOlderPage() {
        val me = signInApp("coach@example.com", "Coach Carter")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val conversationId = jordan.directConversationWith(me)
        // Sends "message 0" through "message 54", oldest first.
        repeat(55) { jordan.send(conversationId, "message $it") }

        val vm = ChatViewModel()
        vm.initialize(conversationId, null, null)
        awaitUntil("first page") { vm.uiState.value.messages.size == MessagingRepository.DEFAULT_PAGE_SIZE && !vm.uiState.value.isLoading }
        // The first page holds the newest DEFAULT_PAGE_SIZE messages. Starting at message 5 out of
        // 55 means that page holds 50 messages (5 to 54).
        assertEquals("message 5", vm.uiState.value.messages.first().body)
        vm.loadOlderMessages()
        // Loading the older page adds the remaining five, so all 55 are loaded and the oldest is
        // first.
        awaitUntil("older page") { vm.uiState.value.messages.size == 55 && !vm.uiState.value.isLoadingOlder }
        assertEquals("message 0", vm.uiState.value.messages.first().body)

        // The cache serves older pages too.
        val oldest = vm.uiState.value.messages[5].createdAt
        val older = runBlocking { MessagingRepository().cachedMessages(conversationId, before = oldest) }
        assertEquals((0..4).map { "message $it" }.toSet(), older.map { it.body }.toSet())
    }

    @Test fun sharesAVideoIntoAChat() {
        val me = signInApp("coach@example.com", "Coach Carter")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val conversationId = jordan.directConversationWith(me)
        val cloud = runBlocking {
            // Creates the cloud video row with the app's client and selects back its id and uuid.
            // The response is a JSON array, so its first element is used.
            MyApplication.supabase.from("videos").insert(buildJsonObject {
                put("user_id", me); put("title", "Approach run"); put("thumbnail_url", "")
            }) { select(Columns.list("id", "uuid")) }.data
        }.let { Json.parseToJsonElement(it).jsonArray[0].jsonObject }
        val cloudId = cloud["id"]!!.jsonPrimitive.int
        val uuid = cloud["uuid"]!!.jsonPrimitive.content
        // The local Video is tied to the cloud row only through cloudId.
        val local = Video(title = "Approach run", videoPath = "/tmp/run.mp4", thumbnailPath = "", created = Date(), resolution = "",
            frameRate = 30, athleteId = -1, cloudId = cloudId, updatedAt = Date(), lastViewed = Date(), fileSize = 0)

        val vm = ChatViewModel()
        vm.initialize(conversationId, null, null)
        awaitUntil("thread") { vm.uiState.value.conversation != null && !vm.uiState.value.isLoading }
        vm.sendVideo(local)
        awaitUntil("video sent") { vm.uiState.value.messages.any { it.isVideo } && !vm.uiState.value.isSending }
        // The message carries the uuid of the cloud row that matches the local video's cloudId.
        assertEquals(uuid, vm.uiState.value.messages.last { it.isVideo }.videoUuid)
        assertEquals(uuid, vm.uiState.value.sharedVideos.single().videoUuid)
        // The other participant can see the shared video through the conversation's shared-videos
        // RPC.
        assertTrue(jordan.rpc("get_conversation_shared_videos", buildJsonObject { put("p_conversation_id", conversationId) }).contains(uuid))

        // A video not uploaded yet is refused.
        vm.sendVideo(local.copy(cloudId = null))
        // With no cloudId there is nothing to share, so the send ends in an error rather than a
        // message.
        awaitUntil("error") { vm.uiState.value.errorMessage != null }
        assertEquals("Video didn't send. Check your connection.", vm.uiState.value.errorMessage)
    }

    @Test fun conversationTypeIsReadInAnyCase() {
        // A lowercase "team" type is still read as a team.
        val team = ChatConversation.fromMap(mapOf("id" to "c1", "type" to "team"))
        assertTrue(team.isTeam)
        // With no type in the map, the fallback is used and stored upper-cased, as "DIRECT".
        val direct = ChatConversation.fromMap(mapOf("id" to "c2"), fallbackType = "direct")
        assertEquals("DIRECT", direct.type)
        assertTrue(ChatUiState(conversation = direct).canSendTeamInvite)
        assertFalse(ChatUiState(conversation = team).canSendTeamInvite)
    }
}
