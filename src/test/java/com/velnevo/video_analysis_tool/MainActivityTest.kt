package com.velnevo.video_analysis_tool

import androidx.test.core.app.ApplicationProvider
import com.onesignal.OneSignal
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.backend.js
import com.velnevo.video_analysis_tool.backend.now
import com.velnevo.video_analysis_tool.services.PendingDeepLinkIntent
import com.velnevo.video_analysis_tool.services.PendingPushRoute
import com.velnevo.video_analysis_tool.services.PendingSharedVideos
import com.velnevo.video_analysis_tool.start.AppHost
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.ui.Screen
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app started as the system starts it: MainActivity through its launcher intent, a link or a share. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val backend = BackendRule()

    private val context get() = ApplicationProvider.getApplicationContext<MyApplication>()

    @Before
    fun nothingPending() {
        // These holders live as long as the process, as on a device.
        PendingPushRoute.consume()
        PendingDeepLinkIntent.consume()
        PendingSharedVideos.consume()
        MyApplication.updatePremiumStatus(false)
    }

    /** A user signed in on this device whose profile is stored; returns the user id. */
    private fun signedInWithProfile(email: String, accountLevel: String = "free"): String = runBlocking {
        MyApplication.authRepository.createUserWithEmailAndPassword(email, "secret-pass-1")
        val id = MyApplication.authRepository.currentUser!!.id
        insert("users", "user_id" to id, "email" to email, "name" to "Coach Kim", "type" to "coach", "account_level" to accountLevel)
        MyApplication.userRepository.getUser(context, id)
        id
    }

    private fun insert(table: String, vararg values: Pair<String, Any?>) =
        BackendStandIn.db.insert(table, values.associate { it.first to js(it.second) })

    @Test
    fun aFirstLaunchShowsOnboarding() {
        val activity = AppHost.start(AppHost.launcherIntent()).get()
        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Onboarding.route })
    }

    @Test
    fun aSignedInUserWithAProfileLandsOnHomeAndRunsTheFullSync() {
        val userId = signedInWithProfile("coach@example.com")
        insert("videos", "user_id" to userId, "title" to "Block start", "video_path" to "/video/start.mp4",
            "updated_at" to now(), "video_url" to "", "thumbnail_url" to "")

        val activity = AppHost.start(AppHost.launcherIntent()).get()

        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Home.route })
        assertTrue(AppHost.runUntil { runBlocking { MyApplication.db.videoDao().getAll() }.any { it.title == "Block start" } })
    }

    @Test
    fun aResetPasswordLinkOpensUpdatePasswordWhichVerifiesItsToken() {
        runBlocking {
            MyApplication.authRepository.createUserWithEmailAndPassword("runner@example.com", "old-pass-1")
            MyApplication.supabase.auth.signOut()
            MyApplication.authRepository.sendPasswordResetEmail("runner@example.com")
        }
        val code = BackendStandIn.lastCode("runner@example.com")
        val link = "com.visualeyes.visualeyesuser://callback/reset-password?token=$code&email=runner@example.com"

        val activity = AppHost.start(AppHost.linkIntent(link)).get()

        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.UpdatePassword.route })
        // The screen read the token from the link and the backend took it: the user is signed in.
        assertTrue(AppHost.runUntil { MyApplication.authRepository.currentUser?.email == "runner@example.com" })
    }

    @Test
    fun aTappedChatNotificationOpensTheConversation() {
        signedInWithProfile("coach@example.com")
        val activity = AppHost.start(AppHost.launcherIntent()).get()
        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Home.route })

        OneSignal.Notifications.deliverClick(
            "n-1", JSONObject("""{"metadata":{"conversation_id":"550e8400-e29b-41d4-a716-446655440000"}}"""),
        )

        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Chat.route })
        val args = AppHost.navController(activity)!!.currentBackStackEntry!!.arguments!!
        assertEquals("550e8400-e29b-41d4-a716-446655440000", args.getString("conversationId"))
    }
}
