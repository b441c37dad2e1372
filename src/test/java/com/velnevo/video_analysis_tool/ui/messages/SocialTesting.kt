package com.velnevo.video_analysis_tool.ui.messages

import android.os.Looper
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import com.velnevo.video_analysis_tool.ui.Screen
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json
import org.junit.Assert.fail
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Users and waits shared by the messaging, notification and team tests. */
object SocialTesting {
    /** Signs the app in as a new user with a profile row; returns the user id. */
    fun signInApp(email: String, name: String): String = runBlocking {
        val auth = MyApplication.supabase.auth
        auth.awaitInitialization()
        if (auth.currentSessionOrNull() != null) {
            // A session stored by an earlier test in this process: the app's start-up restore checks
            // it against this (new, empty) backend and drops it. Let that happen before signing in,
            // or it drops the new session instead.
            withTimeoutOrNull(3_000) { auth.sessionStatus.first { it is SessionStatus.NotAuthenticated } }
            auth.clearSession()
        }
        auth.signUpWith(Email) { this.email = email; password = "secret1" }
        val id = auth.currentUserOrNull()!!.id
        val user = VisualEyesUser(userID = id, email = email, displayName = name, accountType = "Coach", _updatedAt = System.currentTimeMillis())
        MyApplication.userRepository.createUser(user)
        MyApplication.userRepository.currentUser = user
        id
    }

    /** A second user signed in through its own client, with a profile row. */
    class Other(email: String, val name: String) {
        val client: SupabaseClient = createSupabaseClient("http://127.0.0.1:54321", BackendStandIn.anonKey) {
            install(Auth) { sessionManager = MemorySessionManager(); codeVerifierCache = MemoryCodeVerifierCache() }
            install(Postgrest)
            install(Realtime)
        }
        val id: String = runBlocking {
            client.auth.signUpWith(Email) { this.email = email; password = "secret1" }
            val id = client.auth.currentUserOrNull()!!.id
            client.from("users").insert(buildJsonObject { put("user_id", id); put("name", name); put("email", email); put("type", "Athlete") })
            id
        }

        fun rpc(name: String, params: JsonObject = buildJsonObject {}): String = runBlocking { client.postgrest.rpc(name, params).data }
        fun rpcObject(name: String, params: JsonObject): JsonObject {
            val body = Json.parseToJsonElement(rpc(name, params))
            return (body as? JsonObject) ?: (body as kotlinx.serialization.json.JsonArray)[0].jsonObject
        }
        fun directConversationWith(userId: String): String =
            rpcObject("get_or_create_direct_conversation", buildJsonObject { put("p_other_user_id", userId) })["id"]!!.jsonPrimitive.content
        fun send(conversationId: String, body: String) =
            rpc("send_message", buildJsonObject { put("p_conversation_id", conversationId); put("p_body", body) })
    }

    /** Runs the main looper until [done] holds (the ViewModels post their state from viewModelScope). */
    fun awaitUntil(what: String = "condition", timeoutMs: Long = 10_000, state: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Advancing the looper clock also runs delayed work (debounces).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what: ${state()}")
    }

    /** A navigation controller over the routes the social screens open. */
    fun navController(): NavHostController = NavHostController(ApplicationProvider.getApplicationContext()).apply {
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = "start") {
            listOf("start", Screen.Messages.route, Screen.Chat.route, Screen.Team.route, Screen.PendingRequests.route,
                Screen.TeamMemberDetail.route, Screen.AcceptTeamInvite.route, Screen.Athletes.route).forEach { composable(it) {} }
        }
    }
}
