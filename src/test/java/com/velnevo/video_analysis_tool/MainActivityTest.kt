package com.velnevo.video_analysis_tool

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.onesignal.OneSignal
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.backend.js
import com.velnevo.video_analysis_tool.backend.now
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.services.PendingDeepLinkIntent
import com.velnevo.video_analysis_tool.services.PendingPushRoute
import com.velnevo.video_analysis_tool.services.PendingSharedVideos
import com.velnevo.video_analysis_tool.start.AppHost
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.ui.Screen
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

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
        // Premium status starts false in every test, so only a test that changes it sees another
        // value.
        MyApplication.updatePremiumStatus(false)
    }

    /**
     * Every controller started in a test, kept so that leaveTheApp can destroy each one; the
     * Appearance test removes and destroys its first controller itself.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * AppHost.start fails unless the intent resolves to MainActivity, then runs the default 3
     * seconds; the controller is recorded for teardown.
     */
    private fun start(intent: Intent) = AppHost.start(intent).also { started += it }.get()

    @After
    fun leaveTheApp() {
        // Compose's frame clock lives as long as this JVM, while Robolectric drops the main looper's
        // messages after each test: a frame left pending would never come in the next test.
        started.forEach { it.pause().stop().destroy() }
        // Half a second more lets the destroy callbacks and any frame already scheduled run before
        // the looper's messages are dropped.
        AppHost.run(0.5)
    }

    /** A user signed in on this device whose profile is stored; returns the user id. */
    private fun signedInWithProfile(email: String, accountLevel: String = "free"): String = runBlocking {
        MyApplication.authRepository.createUserWithEmailAndPassword(email, "secret-pass-1")
        val id = MyApplication.authRepository.currentUser!!.id
        insert("users", "user_id" to id, "email" to email, "name" to "Coach Kim", "type" to "coach", "account_level" to accountLevel)
        MyApplication.userRepository.getUser(context, id)
        id
    }

    /**
     * Each value is wrapped with js before the insert; for example, "title" to "Sprint" becomes
     * the entry title mapped to js("Sprint").
     */
    private fun insert(table: String, vararg values: Pair<String, Any?>) =
        BackendStandIn.db.insert(table, values.associate { it.first to js(it.second) })

    @Test
    fun aFirstLaunchShowsOnboarding() {
        // No account or profile exists here, so the start is expected to stop on onboarding.
        val activity = start(AppHost.launcherIntent())
        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Onboarding.route })
    }

    @Test
    fun aSignedInUserWithAProfileLandsOnHomeAndRunsTheFullSync() {
        val userId = signedInWithProfile("coach@example.com")
        insert("videos", "user_id" to userId, "title" to "Block start", "video_path" to "/video/start.mp4",
            "updated_at" to now(), "video_url" to "", "thumbnail_url" to "")

        val activity = start(AppHost.launcherIntent())

        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Home.route })
        // Passes only once the sync has copied the seeded backend row titled "Block start" into
        // the local video table.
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

        val activity = start(AppHost.linkIntent(link))

        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.UpdatePassword.route })
        // The link was handled once, in this activity: Navigation did not restart the task with it.
        assertFalse(activity.isFinishing)
        // Exactly one UpdatePassword entry on the back stack shows the link was navigated to only
        // once.
        assertEquals(1, AppHost.navController(activity)!!.currentBackStack.value.count { it.destination.route == Screen.UpdatePassword.route })
        // The screen read the token from the link and the backend took it: the user is signed in.
        assertTrue(AppHost.runUntil { MyApplication.authRepository.currentUser?.email == "runner@example.com" })
    }

    @Test
    fun aTappedChatNotificationOpensTheConversation() {
        signedInWithProfile("coach@example.com")
        val activity = start(AppHost.launcherIntent())
        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Home.route })

        // Simulates tapping a notification whose metadata carries a conversation id, which must
        // arrive as the Chat route's conversationId argument.
        OneSignal.Notifications.deliverClick(
            "n-1", JSONObject("""{"metadata":{"conversation_id":"550e8400-e29b-41d4-a716-446655440000"}}"""),
        )

        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Chat.route })
        val args = AppHost.navController(activity)!!.currentBackStackEntry!!.arguments!!
        assertEquals("550e8400-e29b-41d4-a716-446655440000", args.getString("conversationId"))
    }

    @Test
    fun aSharedVideoLandsOnHomeAndIsImported() {
        val userId = signedInWithProfile("coach@example.com")
        AnalyticsService.identifyUser(userId, "coach@example.com", isNewUser = true)
        // A 2048-byte file of zeros named Sprint.mp4; the expected video title "Sprint" is the
        // file name without its extension.
        val clip = File(context.cacheDir, "Sprint.mp4").apply { writeBytes(ByteArray(2048)) }

        val activity = start(AppHost.shareIntent(listOf(Uri.fromFile(clip))))

        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Home.route })
        assertTrue(AppHost.runUntil { runBlocking { MyApplication.db.videoDao().getAll() }.any { it.title == "Sprint" } })
        // The import counts as the user's first video for activation.
        val activation = context.getSharedPreferences("analytics_activation_state", Context.MODE_PRIVATE)
        // Read from the app's analytics_activation_state preferences; this test calls identifyUser
        // with isNewUser = true before sharing.
        assertEquals("import", activation.getString("analytics.activation.pending.first_video_created_source", null))
    }

    @Test
    fun aUserWhosePlanEndsOnAPremiumScreenIsSentToThePaywall() {
        // The profile is stored as gold. The subscription check below then finds no entitlement,
        // and the app is expected to leave Chat for Paywall.
        val userId = signedInWithProfile("coach@example.com", accountLevel = "gold")
        val activity = start(AppHost.launcherIntent())
        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Home.route })
        OneSignal.Notifications.deliverClick(
            "n-2", JSONObject("""{"metadata":{"conversation_id":"550e8400-e29b-41d4-a716-446655440000"}}"""),
        )
        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Chat.route })

        // The store finds no entitlement for this user.
        runBlocking { MyApplication.checkSubscriptionStatus(userId) }

        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Paywall.route })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkChosenInAppearanceSurvivesARestartAndTheAppDrawsDark() {
        val first = start(AppHost.launcherIntent())
        // Navigates through the controller found by reflection instead of through the UI.
        AppHost.navController(first)!!.navigate(Screen.Appearance.route)
        AppHost.run(0.5)
        // A tap on the Dark row through the screen's semantics: a compose test rule would take over the app's frame clock.
        val root = (first.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // single throws unless exactly one node shows the text "Dark", so the click cannot hit the
        // wrong row.
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .single { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Dark" } == true }
            .config[SemanticsActions.OnClick].action!!()
        // Destroys the first activity and takes it out of started so that leaveTheApp does not
        // destroy it again.
        started.removeAt(0).pause().stop().destroy()

        // A restart: the application starts again, then the launcher intent.
        context.onCreate()
        val activity = start(AppHost.launcherIntent())
        assertTrue(AppHost.runUntil { AppHost.route(activity) == Screen.Onboarding.route })
        val view = activity.window.decorView
        // Draws the whole window into a bitmap of the decor view's size; the pixel checked sits 2
        // px from the left edge at half the height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Onboarding draws on the dark theme's background.
        assertEquals(0xFF0B0D10.toInt(), bitmap.getPixel(2, bitmap.height / 2))
    }
}
