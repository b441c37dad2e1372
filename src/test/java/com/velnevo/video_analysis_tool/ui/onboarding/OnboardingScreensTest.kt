/*
 * Tests the onboarding flow under Robolectric by hosting each screen in a nav host through
 * ScreenHost, clicking through it, and checking the route reached and the state written to shared
 * preferences or PendingOnboardingSelections. The three rules are ordered so the backend rule
 * wraps the activity registration, which wraps the compose rule, and the backend is therefore up
 * before any screen is set. The connection-code test seeds a coach account, its profile and a code
 * through the app's own repositories and Supabase client, then signs out before calling the submit
 * function directly. The @After hook clears the pending selections after every test.
 */
package com.velnevo.video_analysis_tool.ui.onboarding

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.testing.ScreenHost
import com.velnevo.video_analysis_tool.ui.Screen
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The three onboarding steps: intro pages, role, and the coach's connection code. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class, qualifiers = "w411dp-h891dp")
class OnboardingScreensTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val activity = ComposeActivityRule()

    @get:Rule(order = 2)
    val compose = createComposeRule()

    /**
     * Set by ScreenHost's callback while the content is composed, so awaitRoute can only be called
     * after show.
     */
    private lateinit var nav: NavHostController

    /**
     * PendingOnboardingSelections keeps its values outside any test instance, so without this a
     * role or coach from one test would be visible to the next.
     */
    @After
    fun clearSelections() = PendingOnboardingSelections.clearAll()

    /**
     * Composes the given screen as the start destination and captures the controller into nav.
     */
    private fun show(start: String, screen: @androidx.compose.runtime.Composable (NavHostController) -> Unit) =
        compose.setContent { ScreenHost(start, { nav = it }, screen) }

    /**
     * Navigation after a click can finish later than the click itself, so this polls the current
     * route for up to 15 seconds and fails with a timeout if it is never reached.
     */
    private fun awaitRoute(route: String) = compose.waitUntil(15_000) { nav.currentDestination?.route == route }

    @Test
    fun introPagesEndInTheRoleQuestionAndAreNotShownAgain() {
        show(Screen.Onboarding.route) { OnboardingScreen(it) }
        // The intro pages are advanced with Next, and only the last page offers Get Started.
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Get Started").performClick()

        awaitRoute(Screen.RoleSelection.route)
        // The preference key is checked exactly as written, prefix included; it is the flag that
        // keeps the intro from being shown again.
        assertTrue(MyApplication.sharedPrefs.getBoolean("flutter.viewedOnboardingScreen", false))
    }

    @Test
    fun anAthleteIsAskedForTheirCoachsCode() {
        show(Screen.RoleSelection.route) { OnboardingRoleSelectionScreen(it) }
        compose.onNodeWithText("Athlete").performClick()
        compose.onNodeWithText("Continue").performClick()

        awaitRoute(Screen.OnboardingConnectionCode.route)
        // The role is kept in lowercase form for the later steps rather than as the button label.
        assertEquals("athlete", PendingOnboardingSelections.selectedRole)
    }

    @Test
    fun aKnownCodeKeepsTheCoachForLaterAndAnUnknownOneIsRefused() {
        // Seeds a coach the way the app would: an auth account, a users row with role "coach", and
        // a connection_codes row pointing at that user.
        runBlocking {
            val auth = MyApplication.authRepository
            auth.createUserWithEmailAndPassword("carter@example.com", "secret1")
            val id = auth.currentUser!!.id
            MyApplication.userRepository.createUser(
                VisualEyesUser(id, "carter@example.com", "Coach Carter", "coach", _updatedAt = 0L)
            )
            MyApplication.supabase.from("connection_codes").insert(buildJsonObject {
                put("user_id", id)
                put("code", "CARTER1")
            })
            // Signing out leaves the lookup below to run with no session.
            auth.signOut()
        }
        // The screen's Continue runs this; the test calls it on its own thread.
        assertEquals("Invalid connection code", runBlocking { submitOnboardingConnectionCode("NOPE99") })
        assertNull(PendingOnboardingSelections.pendingConnectionCode)

        // A null result means success; the surrounding spaces are dropped before the lookup, so
        // the stored code is the bare "CARTER1" and the coach's name is snapshotted for later.
        assertNull(runBlocking { submitOnboardingConnectionCode(" CARTER1 ") })
        assertEquals("CARTER1", PendingOnboardingSelections.pendingConnectionCode)
        assertEquals("Coach Carter", PendingOnboardingSelections.coachProfileSnapshot?.name)
    }
}
