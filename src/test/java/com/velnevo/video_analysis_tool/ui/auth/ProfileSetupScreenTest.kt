/*
 * Signs up a new account through AuthViewModel, picks the coach role through
 * PendingOnboardingSelections, then shows ProfileSetupScreen inside ScreenHost. It types a name
 * and presses Continue, then checks that the app moves to the paywall. The saved profile must
 * carry the name and the role, and NEEDS_PROFILE_SETUP must be stored as false. The qualifiers fix
 * a 411 by 891 dp screen for the layout.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.ProfileLoad
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.testing.ScreenHost
import com.velnevo.video_analysis_tool.testing.awaitMain
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.onboarding.PendingOnboardingSelections
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class, qualifiers = "w411dp-h891dp")
class ProfileSetupScreenTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val activity = ComposeActivityRule()

    // Screen coroutines resume on the test thread (as on the main thread in the app), not on the network's.
    @get:Rule(order = 2)
    val compose = createComposeRule(StandardTestDispatcher())

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aNewUsersProfileIsSavedWithTheChosenRoleThenThePaywallShows() {
        val vm = AuthViewModel()
        vm.updateSignUpEmail("pat@example.com")
        vm.updateSignUpPassword("secret1")
        vm.updateSignUpConfirmPassword("secret1")
        vm.signUp(context)
        awaitMain("sign-up") { !vm.signUpUiState.value.isLoading }
        // Set before the screen is shown. The accountType asserted at the end comes from this
        // selection.
        PendingOnboardingSelections.selectedRole = "coach"

        lateinit var nav: NavHostController
        // ScreenHost hands over the navigation controller through its callback, and it is kept for
        // the route check.
        compose.setContent { ScreenHost(Screen.ProfileSetup.route, { nav = it }) { ProfileSetupScreen(it) } }
        // Takes the first text field on the screen as the name field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Pat Riley")
        compose.onNodeWithContentDescription("Continue").performClick()
        // Waits up to 15 000 ms for the route to change, since the save has to finish before
        // navigation.
        compose.waitUntil(15_000) { nav.currentDestination?.route == Screen.Paywall.route }

        val saved = runBlocking {
            // Reads the profile back through the repository, so the assertions check what was
            // stored, not screen state.
            MyApplication.userRepository.getUser(context, MyApplication.authRepository.currentUser!!.id)
        } as ProfileLoad.Loaded
        assertEquals("Pat Riley", saved.user.displayName)
        assertEquals("coach", saved.user.accountType)
        // The default of true means the check only passes if the flag was stored as false.
        assertFalse(MyApplication.sharedPrefs.getBoolean("NEEDS_PROFILE_SETUP", true))
    }
}
