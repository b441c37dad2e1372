package com.velnevo.video_analysis_tool.testing

import android.os.Looper
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Signs a coach up on the backend stand-in, stores the profile row and makes it the app's current user. */
fun signInCoach(email: String = "coach@example.com", name: String = "Coach Carter", accountLevel: String = "free", code: String = ""): VisualEyesUser = runBlocking {
    check(MyApplication.authRepository.createUserWithEmailAndPassword(email, "Secret-123") == "Success")
    val id = MyApplication.supabase.auth.currentUserOrNull()!!.id
    val user = VisualEyesUser(id, email, name, "coach", _updatedAt = Date().time, accountLevel = accountLevel, connectionCode = code)
    MyApplication.userRepository.createUser(user)
    MyApplication.userRepository.currentUser = user
    user
}

/** Puts another user's profile and connection code straight into the backend, as their own sign-up would. */
fun otherUserWithCode(id: String, name: String, code: String) {
    BackendStandIn.db.insert("users", mapOf("user_id" to JsonPrimitive(id), "name" to JsonPrimitive(name)), upsert = true)
    BackendStandIn.db.insert("connection_codes", mapOf("user_id" to JsonPrimitive(id), "code" to JsonPrimitive(code)), upsert = true)
}

/** Runs the main looper until [condition] holds, letting IO work finish; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
