/*
 * Checks that a push token is registered for the signed-in user in the backend's device_tokens
 * table. The first test goes through the app's own sign-up, which fetches the Firebase token and
 * registers it. The second builds a DeviceTokenRegistrar by hand, with a counting repository, a
 * separate prefs file and a clock the test sets, to check when the same token is sent again.
 */
package com.velnevo.video_analysis_tool.services

import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.backend.str
import com.velnevo.video_analysis_tool.supabase.DeviceTokenRegistration
import com.velnevo.video_analysis_tool.supabase.DeviceTokenRepository
import com.velnevo.video_analysis_tool.supabase.SupabaseDeviceTokenRepository
import com.velnevo.video_analysis_tool.testing.BackendRule
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTokenRegistrationTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * Reads the user's rows anew on each call, so the polling loop sees new writes.
     */
    private fun tokenRows(userId: String) = BackendStandIn.db["device_tokens"].all("user_id" to userId)

    @Test
    fun signingUpRegistersThisInstallsTokenForTheUser() = runBlocking {
        // Signing up through the app's auth repository starts the token fetch and registration
        // without any further call from the test.
        MyApplication.authRepository.createUserWithEmailAndPassword("coach@example.com", "secret-pass-1")
        val userId = MyApplication.authRepository.currentUser!!.id

        // The FCM token comes back on the main thread, the registration on a background one.
        val deadline = System.currentTimeMillis() + 10_000
        while (tokenRows(userId).isEmpty() && System.currentTimeMillis() < deadline) {
            // Each pass runs the pending main-looper tasks so the token callback is delivered,
            // then pauses before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        val row = tokenRows(userId).single()
        // The stored token must equal what FirebaseMessaging reports for this install.
        assertEquals(FirebaseMessaging.getInstance().token.result, row.str("token"))
        assertEquals(listOf("android", "production"), listOf(row.str("platform"), row.str("environment")))
    }

    @Test
    fun theSameTokenIsSentOncePerDayAndAgainAfterAReset() = runBlocking {
        MyApplication.supabase.auth.signUpWith(Email) {
            email = "athlete@example.com"
            password = "secret-pass-2"
        }
        val userId = MyApplication.supabase.auth.currentUserOrNull()!!.id
        var sent = 0
        // Passes each registration on to the real backend repository and counts every register
        // call the registrar makes.
        val counting = object : DeviceTokenRepository {
            val backendRepository = SupabaseDeviceTokenRepository()
            override suspend fun register(registration: DeviceTokenRegistration) {
                backendRepository.register(registration)
                sent++
            }
        }
        // The registrar reads this value through now, and the test moves it forward by hand.
        var now = 1_000_000L
        val registrar = DeviceTokenRegistrar(
            repository = counting,
            // Its own prefs: the app's registrar keeps its record in the main ones.
            store = SharedPrefsDeviceTokenRegistrationStore(MyApplication.instance.getSharedPreferences("token-test", 0)),
            currentUserId = { MyApplication.supabase.auth.currentUserOrNull()?.id },
            now = { now },
        )

        registrar.handleToken("token-a")
        // One millisecond short of REFRESH_INTERVAL_MS the same token is not sent again. Reaching
        // the interval exactly sends it a second time.
        now += DeviceTokenRegistrar.REFRESH_INTERVAL_MS - 1
        registrar.handleToken("token-a")
        assertEquals(1, sent)

        now += 1
        registrar.handleToken("token-a")
        assertEquals(2, sent)

        // A new token goes at once; sign-out's reset forgets the last one.
        registrar.handleToken("token-b")
        registrar.reset()
        registrar.registerIfNeeded()
        // Four sends in total: token-a twice, token-b at once because it is new, and one more from
        // registerIfNeeded after the reset.
        assertEquals(4, sent)
        // Rows are compared as a set, so repeated sends of the same token count once.
        assertEquals(setOf("token-a", "token-b"), tokenRows(userId).map { it.str("token") }.toSet())
    }
}
