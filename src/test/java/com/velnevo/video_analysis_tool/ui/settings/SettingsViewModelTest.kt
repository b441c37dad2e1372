/*
 * Tests SettingsViewModel and FeedbackViewModel against the backend rule. Preference changes made
 * through one SettingsViewModel are read back by a second instance, which shows they persist in
 * shared preferences rather than in the instance. Connection-code edits are checked in the
 * connection_codes table of BackendStandIn.db, feedback is checked in
 * BackendStandIn.formResponses, and the staging switch is checked against the Supabase auth
 * session.
 */
package com.velnevo.video_analysis_tool.ui.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.backend.str
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.otherUserWithCode
import com.velnevo.video_analysis_tool.testing.signInCoach
import com.velnevo.video_analysis_tool.testing.waitUntil
import com.velnevo.video_analysis_tool.utils.DrawingTool
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @get:Rule
    val backend = BackendRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aChangedDefaultIsReadBackByTheNextScreen() {
        val vm = SettingsViewModel(app)
        vm.updateCamera("Front")
        vm.updateVideoSpeed("1/2x")
        vm.toggleRememberDrawingTools(false)
        vm.updateDefaultTool(DrawingTool.ANGLE.name)
        vm.updateVideoCacheDuration("3 days")

        // A fresh instance loads its values from preferences, so these checks show each update was
        // written there.
        val again = SettingsViewModel(app)
        assertEquals("Front", again.cameraOption.value)
        assertEquals("1/2x", again.videoSpeed.value)
        assertEquals(false, again.rememberDrawingTools.value)
        assertEquals("ANGLE", again.defaultTool.value)
        assertEquals("3 days", again.videoCacheDuration.value)
        // The cache duration is also written as a full sentence under this key, as spelled, next
        // to the short label.
        assertEquals("Keep files for 3 days", MyApplication.sharedPrefs.getString("catch_duration", null))
    }

    @Test
    fun connectionCodeSavesAValidCodeRejectsABlankOneAndRollsBackATakenOne() {
        // The code is set both at sign-in and as an upserted connection_codes row, so the view
        // model starts by loading "OLD11111".
        val coach = signInCoach(code = "OLD11111")
        BackendStandIn.db.insert("connection_codes", mapOf("user_id" to JsonPrimitive(coach.userID), "code" to JsonPrimitive("OLD11111")), upsert = true)
        otherUserWithCode("other-1", "Other Coach", "TAKEN123")
        val vm = SettingsViewModel(app)
        waitUntil { vm.connectionCode.value == "OLD11111" }

        // The inner space is removed, so "NEW 22222" is saved as "NEW22222".
        vm.updateConnectionCode("NEW 22222")
        waitUntil { vm.connectionCode.value == "NEW22222" }
        assertNull(vm.connectionCodeError.value)
        assertEquals("NEW22222", BackendStandIn.db["connection_codes"].find("user_id" to coach.userID)!!.str("code"))

        // A blank code is refused at once, with no backend call, which is why the error is checked
        // without waiting.
        vm.updateConnectionCode("   ")
        assertEquals("Please enter a connection code.", vm.connectionCodeError.value)
        // Clearing the error lets the wait below see only the error caused by the taken code.
        vm.clearConnectionCodeError()

        // "TAKEN123" belongs to another user, so the save fails and the code shown, the user data
        // and the backend row all stay "NEW22222".
        vm.updateConnectionCode("TAKEN123")
        waitUntil { vm.connectionCodeError.value != null }
        assertEquals("That connection code is already taken. Try another.", vm.connectionCodeError.value)
        assertEquals("NEW22222", vm.connectionCode.value)
        assertEquals("NEW22222", vm.userData.value!!.connectionCode)
        assertEquals("NEW22222", BackendStandIn.db["connection_codes"].find("user_id" to coach.userID)!!.str("code"))
    }

    @Test
    fun aToolColourChosenInSettingsIsStoredUnderTheEditorsKey() {
        val vm = SettingsViewModel(app)
        // Any colour other than the default of 0 used on the read below would serve.
        val purple = 0xFF9C27B0.toInt()
        vm.updateToolColor(DrawingTool.CIRCLE, purple)
        // The editor and compare read "<TOOL>_color".
        assertEquals(purple, MyApplication.sharedPrefs.getInt("CIRCLE_color", 0))
        assertEquals(purple, vm.getToolColor(DrawingTool.CIRCLE))
    }

    @Test
    fun feedbackWithAMessageReachesTheFormAndAnEmptyOneIsRefused() {
        val vm = FeedbackViewModel()
        // A message made only of whitespace counts as empty and is refused.
        vm.updateFeedback("   ")
        vm.submitFeedback {}
        assertEquals("Feedback is required", vm.uiState.value.feedbackError)

        vm.updateName("Coach Kim")
        vm.updateEmail("kim@example.com")
        vm.updateFeedback("Frame step & zoom, please")
        vm.submitFeedback {}
        waitUntil { vm.showSuccessDialog.value }
        assertNull(vm.uiState.value.feedbackError)
        // The form field keys are compared exactly as written, carrying the name, email and
        // message.
        assertEquals(mapOf("entry.2110990664" to "Coach Kim", "entry.865250746" to "kim@example.com", "entry.1693997911" to "Frame step & zoom, please"),
            BackendStandIn.formResponses.single())
    }

    @Test
    fun afterTheStagingSwitchNoSessionIsLoaded() {
        signInCoach()
        val vm = SettingsViewModel(app)
        // Once the session status leaves Initializing, no session is loaded and the screen is told
        // to go to login.
        vm.toggleStagingServer(true)
        waitUntil { MyApplication.supabase.auth.sessionStatus.value !is SessionStatus.Initializing }
        assertEquals(true, vm.navigateToLogin.value)
        assertNull(MyApplication.supabase.auth.currentSessionOrNull())
    }
}
