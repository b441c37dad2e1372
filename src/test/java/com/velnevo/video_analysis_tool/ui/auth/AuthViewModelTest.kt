/*
 * Drives AuthViewModel through each sign-in path against BackendStandIn. Outcomes are checked in
 * three places: the view model's UI state, the current user and profile held by
 * MyApplication.authRepository and MyApplication.userRepository, and flags in
 * MyApplication.sharedPrefs. Each action runs asynchronously, so every step is followed by
 * awaitMain on its loading flag or on its callback result. Emailed codes are read with
 * BackendStandIn.lastCode for the address. The Google tests add a device account through
 * GoogleIdProviderStandIn, and the @After hook removes it again so it cannot carry into the next
 * test.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.content.Context
import androidx.credentials.playservices.GoogleIdProviderStandIn
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.supabase.ProfileLoad
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.awaitMain
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-up, log-in, emailed code, Google, password reset, skip and sign-out against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class AuthViewModelTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * The application context, passed to every view model and repository call that takes a
     * Context.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun signOutOfGoogle() = GoogleIdProviderStandIn.removeAccount()

    /**
     * The default password "secret1" is also what the log-in and reset tests sign in with later.
     */
    private fun signUp(vm: AuthViewModel, email: String, password: String = "secret1") {
        vm.updateSignUpEmail(email)
        vm.updateSignUpPassword(password)
        vm.updateSignUpConfirmPassword(password)
        vm.signUp(context)
        // Waits until isLoading is false, which holds after success and after failure alike.
        // Callers check which one happened.
        awaitMain("sign-up") { !vm.signUpUiState.value.isLoading }
    }

    /**
     * Any ProfileLoad other than Loaded becomes null, so a failed load shows up at the caller's !!
     * rather than as a cast error.
     */
    private fun profileOf(userId: String) =
        (runBlocking { MyApplication.userRepository.getUser(context, userId) } as? ProfileLoad.Loaded)?.user

    /**
     * Ends only the backend session. The account stays, so a later test can log in to it again.
     */
    private fun signOutOfBackend() = runBlocking { MyApplication.authRepository.signOut() }

    @Test
    fun signUpCreatesTheAccountAndAProfileToSetUp() {
        val vm = AuthViewModel()
        signUp(vm, "new@example.com")

        assertTrue(vm.signUpUiState.value.signUpSuccess)
        val id = MyApplication.authRepository.currentUser!!.id
        assertEquals("new@example.com", profileOf(id)!!.email)
        // The default of false makes the check fail when the key was never written.
        assertTrue(MyApplication.sharedPrefs.getBoolean("NEEDS_PROFILE_SETUP", false))
    }

    @Test
    fun signUpRefusesMismatchedPasswords() {
        val vm = AuthViewModel()
        vm.updateSignUpEmail("new@example.com")
        vm.updateSignUpPassword("secret1")
        vm.updateSignUpConfirmPassword("secret2")
        vm.signUp(context)
        // The mismatch must stop the flow before any account is created, which the null
        // currentUser below confirms.
        awaitMain("validation") { !vm.signUpUiState.value.isLoading }

        assertEquals("Passwords do not match", vm.signUpUiState.value.passwordError)
        assertNull(MyApplication.authRepository.currentUser)
    }

    @Test
    fun logInWithThePasswordAndNotWithAWrongOne() {
        signUp(AuthViewModel(), "coach@example.com")
        // The account is created and then signed out, so the log-in below starts without a
        // session.
        signOutOfBackend()

        val vm = AuthViewModel()
        vm.updateLoginEmail("coach@example.com")
        vm.updateLoginPassword("wrong-one")
        vm.loginWithEmailPassword(context)
        awaitMain("refused log-in") { !vm.loginUiState.value.isLoading }
        assertFalse(vm.loginUiState.value.loginSuccess)
        // A wrong password must leave an error message and no success flag.
        assertNotNull(vm.loginUiState.value.errorMessage)

        vm.updateLoginPassword("secret1")
        vm.loginWithEmailPassword(context)
        awaitMain("log-in") { !vm.loginUiState.value.isLoading }
        assertTrue(vm.loginUiState.value.loginSuccess)
        // The profile has no name yet, so the user goes to profile setup.
        assertTrue(vm.loginUiState.value.needsProfileSetup)
    }

    @Test
    fun magicLinkCodeSignsInANewUserAndAWrongCodeIsShown() {
        val vm = AuthViewModel()
        vm.sendMagicLink("otp@example.com")
        awaitMain("code sent") { !vm.loginUiState.value.isMagicLinkLoading }
        assertTrue(vm.loginUiState.value.magicLinkSent)

        // A code the backend did not send; it must be refused with magicLinkError set.
        vm.verifyMagicLinkOtp(context, "000000")
        awaitMain("refused code") { !vm.loginUiState.value.isMagicLinkLoading }
        assertNotNull(vm.loginUiState.value.magicLinkError)
        assertFalse(vm.loginUiState.value.loginSuccess)

        // A fresh code is requested after the refusal. lastCode returns the one most recently sent
        // to that address.
        vm.sendMagicLink("otp@example.com")
        awaitMain("code sent again") { !vm.loginUiState.value.isMagicLinkLoading }
        vm.verifyMagicLinkOtp(context, BackendStandIn.lastCode("otp@example.com")!!)
        awaitMain("code verified") { !vm.loginUiState.value.isMagicLinkLoading }

        val state = vm.loginUiState.value
        assertTrue(state.loginSuccess)
        assertTrue(state.needsProfileSetup)
        // magicLinkSent is reset once the code is verified.
        assertFalse(state.magicLinkSent)
        assertEquals("otp@example.com", profileOf(MyApplication.authRepository.currentUser!!.id)!!.email)
    }

    @Test
    fun googleSignInOfANewUserLeadsToProfileSetup() {
        // A new device account with no profile yet, so a successful sign-in has to lead to profile
        // setup.
        GoogleIdProviderStandIn.addAccount("gina@example.com", "Gina")
        val vm = AuthViewModel()
        vm.loginWithGoogle(context)
        awaitMain("google sign-in") { !vm.loginUiState.value.isLoading }

        val state = vm.loginUiState.value
        assertNull(state.errorMessage)
        assertTrue(state.loginSuccess)
        assertTrue(state.needsProfileSetup)
        // A first Google sign-in also marks the sign-up state as succeeded and not loading.
        assertTrue(vm.signUpUiState.value.signUpSuccess)
        assertFalse(vm.signUpUiState.value.isLoading)
        assertEquals("gina@example.com", profileOf(MyApplication.authRepository.currentUser!!.id)!!.email)
    }

    @Test
    fun googleSignInWithoutAnAccountOnTheDeviceEndsWithAnError() {
        // No device account is added, so the Google flow has nothing to return and must end with
        // an error.
        val vm = AuthViewModel()
        vm.loginWithGoogle(context)
        awaitMain("google sign-in") { !vm.loginUiState.value.isLoading }

        assertFalse(vm.loginUiState.value.loginSuccess)
        assertNotNull(vm.loginUiState.value.errorMessage)
    }

    @Test
    fun forgotAndResetPassword() {
        signUp(AuthViewModel(), "forgot@example.com")
        signOutOfBackend()
        val vm = AuthViewModel()
        // step records the latest success callback and error holds any failure message. Each
        // awaitMain stops on either one, so a failure ends the wait early instead of timing out.
        var step = ""
        var error: String? = null

        vm.resetPassword("forgot@example.com", onSuccess = { step = "mailed" }, onFailure = { error = it })
        awaitMain("reset mail") { step == "mailed" || error != null }
        // The reset token is the code the backend mailed for the earlier resetPassword call.
        vm.verifyPasswordResetToken("forgot@example.com", BackendStandIn.lastCode("forgot@example.com")!!,
            onSuccess = { step = "verified" }, onFailure = { error = it })
        awaitMain("token check") { step == "verified" || error != null }
        vm.updatePassword("brand-new1", onSuccess = { step = "updated" }, onFailure = { error = it })
        awaitMain("password update") { step == "updated" || error != null }
        assertNull(error)

        signOutOfBackend()
        runBlocking {
            // signInWithEmailAndPassword returns the string "Success" only on success. The old
            // password must no longer produce it.
            assertNotEquals("Success", MyApplication.authRepository.signInWithEmailAndPassword("forgot@example.com", "secret1"))
            assertEquals("Success", MyApplication.authRepository.signInWithEmailAndPassword("forgot@example.com", "brand-new1"))
        }
    }

    @Test
    fun skipSignInIsRemembered() {
        val vm = AuthViewModel()
        // skipSignIn is checked without waiting, so the state and the preference are expected to
        // change synchronously.
        vm.skipSignIn()

        assertTrue(vm.loginUiState.value.skippedSignIn)
        assertTrue(MyApplication.sharedPrefs.getBoolean("flutter.skippedSignIn", false))
    }

    @Test
    fun signOutEndsTheSessionAndForgetsTheLocalUser() {
        val vm = AuthViewModel()
        signUp(vm, "leaving@example.com")
        // commit writes synchronously, so the flag is set before signOut runs and the test can see
        // signOut clear it.
        MyApplication.sharedPrefsEditor.putBoolean("flutter.skippedSignIn", true).commit()

        vm.signOut(context)
        // Two separate waits: the session is cleared first, then the local user record is emptied;
        // both happen asynchronously.
        awaitMain("sign-out") { MyApplication.supabase.auth.currentSessionOrNull() == null }
        awaitMain("local user gone") { MyApplication.userRepository.getLocalUser().userID.isEmpty() }

        // The default of true makes this fail if the key is merely missing. Sign-out must store
        // false.
        assertFalse(MyApplication.sharedPrefs.getBoolean("flutter.skippedSignIn", true))
        assertNull(MyApplication.authRepository.currentUser)
    }
}
