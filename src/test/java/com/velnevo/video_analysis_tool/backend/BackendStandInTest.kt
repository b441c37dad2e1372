package com.velnevo.video_analysis_tool.backend

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.exceptions.NotFoundRestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Count
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.storage
import com.velnevo.video_analysis_tool.supabase.TusVideoUpload
import io.tus.java.client.TusURLMemoryStore
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import java.net.URL

class BackendStandInTest {
    companion object {
        private const val PORT = 54329
        private lateinit var url: String

        @BeforeClass @JvmStatic fun start() { url = BackendStandIn.start(PORT) }
        @AfterClass @JvmStatic fun stop() = BackendStandIn.stop()
    }

    private fun client() = createSupabaseClient(url, BackendStandIn.anonKey) {
        install(Auth) { sessionManager = MemorySessionManager(); codeVerifierCache = MemoryCodeVerifierCache() }
        install(Postgrest)
        install(Storage)
        install(Realtime)
    }

    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit): T {
        try { block() } catch (e: Throwable) { if (e is T) return e; throw e }
        fail("expected ${T::class.simpleName}"); throw AssertionError()
    }

    @Test fun authTablesRpcStorageAndRealtime() = runBlocking {
        val coach = client()
        coach.auth.signUpWith(Email) { email = "coach@example.com"; password = "secret1" }
        val coachId = coach.auth.currentUserOrNull()!!.id
        coach.auth.signOut()
        assertThrows<AuthRestException> { runBlocking { coach.auth.signInWith(Email) { email = "coach@example.com"; password = "wrong!!" } } }
        coach.auth.signInWith(Email) { email = "coach@example.com"; password = "secret1" }
        assertEquals(coachId, coach.auth.retrieveUserForCurrentSession(updateSession = true).id)

        // Tables: upsert with select, embedded relation, filters, duplicate key, exact count
        coach.from("users").upsert(buildJsonObject { put("user_id", coachId); put("name", "Coach"); put("email", "coach@example.com") }) { select() }
        coach.from("connection_codes").insert(buildJsonObject { put("user_id", coachId); put("code", "ABC123") })
        val users = coach.from("users").select(Columns.raw("user_id, name, connection_codes(code)")) { filter { eq("user_id", coachId) } }.data
        assertEquals("ABC123", Json.parseToJsonElement(users).jsonArray[0].jsonObject["connection_codes"]!!.jsonObject["code"]!!.jsonPrimitive.content)
        val dup = assertThrows<PostgrestRestException> { runBlocking { coach.from("connection_codes").insert(buildJsonObject { put("user_id", coachId); put("code", "X") }) } }
        assertEquals("23505", dup.code)
        assertTrue(dup.message!!.contains("duplicate key value"))

        // A second user by magic link, then a direct conversation, a message seen by realtime, and notifications
        val athlete = client()
        athlete.auth.signInWith(OTP) { email = "athlete@example.com"; createUser = true }
        athlete.auth.verifyEmailOtp(OtpType.Email.MAGIC_LINK, "athlete@example.com", BackendStandIn.lastCode("athlete@example.com")!!)
        val athleteId = athlete.auth.currentUserOrNull()!!.id
        athlete.from("users").insert(buildJsonObject { put("user_id", athleteId); put("name", "Ath") })
        val link = athlete.postgrest.rpc("request_connection_with_code", buildJsonObject { put("p_code", "abc123") }).data
        assertEquals("Coach", Json.parseToJsonElement(link).jsonObject["receiver_name"]!!.jsonPrimitive.content)

        val conv = Json.parseToJsonElement(coach.postgrest.rpc("get_or_create_direct_conversation", mapOf("p_other_user_id" to athleteId)).data)
            .jsonObject["id"]!!.jsonPrimitive.content
        val channel = athlete.realtime.channel("chat-messages-$athleteId")
        val inserts = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") { table = "messages" }
        val received = async { withTimeout(10_000) { inserts.first() } }
        channel.subscribe(blockUntilSubscribed = true)
        coach.postgrest.rpc("send_message", buildJsonObject { put("p_conversation_id", conv); put("p_body", "hello") })
        assertEquals("hello", received.await().record["body"]!!.jsonPrimitive.content)
        athlete.realtime.removeChannel(channel)
        val unread = coach.from("notifications").select(Columns.list("id")) {
            count(Count.EXACT); filter { eq("receiver_id", coachId); eq("read", false) }
        }.countOrNull()
        assertEquals(1L, unread) // the connection request; the message went to the athlete

        // Storage: upload, conflict, download, missing object; TUS upload by the client the app uses
        val bucket = coach.storage.from("profile-pictures")
        bucket.upload("$coachId/me.jpg", byteArrayOf(1, 2, 3)) { upsert = false }
        val conflict = assertThrows<RestException> { runBlocking { bucket.upload("$coachId/me.jpg", byteArrayOf(4)) { upsert = false } } }
        assertTrue(conflict.message!!.contains("already exists"))
        assertEquals(listOf<Byte>(1, 2, 3), bucket.downloadAuthenticated("$coachId/me.jpg").toList())
        assertThrows<NotFoundRestException> { runBlocking { bucket.downloadAuthenticated("$coachId/none.jpg") } }

        val tus = TusVideoUpload(URL("$url/storage/v1/upload/resumable"), BackendStandIn.anonKey, { coach.auth.currentAccessTokenOrNull() },
            TusURLMemoryStore(), requestPayloadSize = 100_000)
        val bytes = ByteArray(300_000) { it.toByte() }
        val file = File.createTempFile("video", ".mp4").apply { writeBytes(bytes); deleteOnExit() }
        assertEquals(TusVideoUpload.Result.Uploaded, tus.upload(file, "videos", "$coachId/v.mp4", "video/mp4"))
        assertEquals(TusVideoUpload.Result.AlreadyExists, tus.upload(file, "videos", "$coachId/v.mp4", "video/mp4"))
        assertEquals(bytes.toList(), coach.storage.from("videos").downloadAuthenticated("$coachId/v.mp4").toList())

        // Google ID token from the sign-in stand-in's issuer
        val google = client()
        google.auth.signInWith(IDToken) { idToken = BackendStandIn.googleIdToken("g@example.com", "G"); provider = Google }
        assertEquals("g@example.com", google.auth.currentUserOrNull()!!.email)
    }
}
