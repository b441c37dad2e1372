/*
 * Checks activation tracking in two ways. End to end, a signed-up user opens the first video they
 * created, and AnalyticsService then writes one row to the backend's activation_claims table and
 * records an emitted key in its prefs. In isolation, ActivationTracker runs over a map-backed
 * ActivationStateStore and decides from the first sign-in time, the user and the elapsed time
 * whether an opened video is an activation candidate.
 */
package com.velnevo.video_analysis_tool.services

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.testing.BackendRule
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun openingTheFirstVideoCreatedAfterSignUpClaimsActivationOnce() = runBlocking {
        MyApplication.supabase.auth.signUpWith(Email) {
            email = "coach@example.com"
            password = "secret-pass-1"
        }
        val userId = MyApplication.supabase.auth.currentUserOrNull()!!.id
        // Reads this user's claim rows anew on each call, so the count can be taken before and
        // after the repeated open.
        val claims = { BackendStandIn.db["activation_claims"].all("user_id" to userId) }
        // The key under which the state prefs record that activation was emitted for this user.
        // Its presence ends the wait below.
        val emitted = "analytics.activation.emitted.v2.$userId"
        val state = MyApplication.instance.getSharedPreferences("analytics_activation_state", Context.MODE_PRIVATE)

        // The user is marked new before the videos are created, so 12, the first created, is the
        // video whose opening can activate.
        AnalyticsService.identifyUser(userId, "coach@example.com", isNewUser = true)
        AnalyticsService.markVideoCreated("12", "record")
        AnalyticsService.markVideoCreated("13", "import")
        // Only the first video created counts.
        AnalyticsService.trackAnalysisOpened("13")
        AnalyticsService.trackAnalysisOpened("12", videoCloudUuid = "cloud-12")

        val deadline = System.currentTimeMillis() + 10_000
        // The claim is made in the background, so the test polls up to ten seconds for the emitted
        // key before it counts the claims.
        while (!state.contains(emitted) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(1, claims().size)

        // Once resolved, nothing is claimed again.
        AnalyticsService.trackAnalysisOpened("12")
        // Waits half a second so that a second claim, if one were made, would have time to show up
        // in the count.
        Thread.sleep(500)
        assertEquals(1, claims().size)
    }

    @Test
    fun theAnalysisMustComeWithinADayOfTheFirstSignInAndFromTheSameUser() {
        // Values keep their stored type, so the as? casts return null when a key is read as the
        // wrong type.
        val values = mutableMapOf<String, Any>()
        val tracker = ActivationTracker(object : ActivationStateStore {
            override fun getString(key: String) = values[key] as? String
            override fun putString(key: String, value: String) { values[key] = value }
            override fun getLongOrNull(key: String) = values[key] as? Long
            override fun putLong(key: String, value: Long) { values[key] = value }
            override fun remove(key: String) { values.remove(key) }
        })
        // One day in milliseconds: 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        tracker.markAuthSuccess("u1", atMillis = 0)
        tracker.markVideoCreated("u1", "v1", "record", atMillis = 10)
        // A later sign-in keeps the first one's time.
        tracker.markAuthSuccess("u1", atMillis = day)

        // The window counts from the first sign-in at 0. Exactly one day later still qualifies;
        // one millisecond more does not.
        assertNotNull(tracker.activationCandidate("u1", "v1", atMillis = day))
        assertNull(tracker.activationCandidate("u1", "v1", atMillis = day + 1))
        // Another user opening v1 is never a candidate, even inside the window.
        assertNull(tracker.activationCandidate("u2", "v1", atMillis = 10))
    }
}
