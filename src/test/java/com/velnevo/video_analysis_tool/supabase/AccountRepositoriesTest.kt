package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.testing.BackendRule
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthRepository and UserRepository against the backend stand-in, through MyApplication's client. */
@RunWith(RobolectricTestRunner::class)
class AccountRepositoriesTest {
    @get:Rule val backend = BackendRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun signUpSaveProfileAndSignInAgain() = runBlocking {
        val auth = MyApplication.authRepository
        assertEquals("Success", auth.createUserWithEmailAndPassword("coach@example.com", "secret1"))
        val id = auth.currentUser!!.id
        MyApplication.userRepository.createUser(VisualEyesUser(id, "coach@example.com", "Coach", "coach", _updatedAt = Date().time))

        val loaded = MyApplication.userRepository.getUser(context, id)
        assertEquals("Coach", (loaded as ProfileLoad.Loaded).user.displayName)
        assertEquals(ProfileLoad.NotFound, MyApplication.userRepository.getUser(context, "no-such-user"))

        assertEquals("Something went wrong", auth.signInWithEmailAndPassword("coach@example.com", "wrong!!"))
        assertEquals("Success", auth.signInWithEmailAndPassword("coach@example.com", "secret1"))
        assertEquals(id, auth.currentUser!!.id)
    }
}
