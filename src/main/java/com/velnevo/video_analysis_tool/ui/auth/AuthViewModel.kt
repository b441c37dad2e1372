/*
 * Holds the state of the login and sign-up screens and runs each way of signing in: email and
 * password, Google, a 6-digit emailed code, password reset, sign-up, skipping sign-in and
 * sign-out. Each screen reads one immutable state object from a StateFlow, and every action
 * replaces that whole value with a modified copy. Most actions set a loading flag right away and
 * then do the network work on viewModelScope, either through MyApplication's auth and user
 * repositories or through top-level functions of this package. A completed login or sign-up stores
 * the profile in the user repository, writes HAS_LOGGED_IN_BEFORE and NEEDS_PROFILE_SETUP to
 * shared preferences, registers the push identity and identifies the user to analytics.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.content.Context
import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.services.PushIdentityService
import com.velnevo.video_analysis_tool.supabase.ProfileLoad
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One snapshot of the login screen. The magic-link fields are kept apart from the password fields,
 * so code-login loading and errors never overwrite the password form's. isSubscriptionTested stays
 * null until a login reaches the subscription check.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val emailError: String? = null,
    val passwordError: String? = null,
    val loginSuccess: Boolean = false,
    val skippedSignIn: Boolean = false,
    val needsProfileSetup: Boolean = false,
    val isSubscriptionTested: Boolean? = null,
    val magicLinkSent: Boolean = false,  // true = magic link OTP screen is showing
    val magicLinkEmail: String = "",
    val isMagicLinkLoading: Boolean = false,
    val magicLinkError: String? = null
)

/**
 * One snapshot of the sign-up screen. confirmPassword has no error field of its own, so a mismatch
 * is reported through passwordError.
 */
data class SignUpUiState(
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val emailError: String? = null,
    val passwordError: String? = null,
    val signUpSuccess: Boolean = false,
    val isGoogleSignIn: Boolean = false
)

class AuthViewModel : ViewModel() {
    /**
     * Internal rather than private, so code elsewhere in this module can write the state. Screens
     * observe only the read-only view below.
     */
    internal val _loginUiState = MutableStateFlow(LoginUiState())
    val loginUiState: StateFlow<LoginUiState> = _loginUiState.asStateFlow()
    
    internal val _signUpUiState = MutableStateFlow(SignUpUiState())
    val signUpUiState: StateFlow<SignUpUiState> = _signUpUiState.asStateFlow()

    /**
     * Editing a field clears only that field's error. errorMessage stays until the next submit
     * clears it.
     */
    fun updateLoginEmail(email: String) {
        _loginUiState.value = _loginUiState.value.copy(email = email, emailError = null)
    }

    fun updateLoginPassword(password: String) {
        _loginUiState.value = _loginUiState.value.copy(password = password, passwordError = null)
    }

    fun updateSignUpEmail(email: String) {
        _signUpUiState.value = _signUpUiState.value.copy(email = email, emailError = null)
    }

    fun updateSignUpPassword(password: String) {
        _signUpUiState.value = _signUpUiState.value.copy(password = password, passwordError = null)
    }

    /**
     * Nothing is cleared here, so a "Passwords do not match" error stays until the password is
     * edited or the form is submitted again.
     */
    fun updateSignUpConfirmPassword(confirmPassword: String) {
        _signUpUiState.value = _signUpUiState.value.copy(confirmPassword = confirmPassword)
    }

    fun loginWithEmailPassword(context: Context) {
        println("loginWithEmailPassword clicked")
        // Set before the coroutine starts, so the spinner shows and old errors disappear at once,
        // even if validation fails right after.
        _loginUiState.value = _loginUiState.value.copy(
            isLoading = true,
            errorMessage = null,
            emailError = null,
            passwordError = null
        )
        viewModelScope.launch {
            // Credentials come from the state, not from parameters, so the values are whatever the
            // update methods last stored. Only emptiness is checked here, so "   " passes and is
            // sent to the repository.
            val email = _loginUiState.value.email
            val password = _loginUiState.value.password

            // Validate inputs
            if (email.isEmpty() && password.isEmpty()) {
                _loginUiState.value = _loginUiState.value.copy(
                    isLoading = false,
                    emailError = "Email is required",
                    passwordError = "Password is required"
                )
                return@launch
            }
            if (email.isEmpty()) {
                _loginUiState.value = _loginUiState.value.copy(
                    isLoading = false,
                    emailError = "Email is required"
                )
                return@launch
            }
            if (password.isEmpty()) {
                _loginUiState.value = _loginUiState.value.copy(
                    isLoading = false,
                    passwordError = "Password is required"
                )
                return@launch
            }

            MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginAttempted)

            val result = MyApplication.authRepository.signInWithEmailAndPassword(email, password)

            // The repository reports success with the exact string "Success". Any other string is
            // shown to the user unchanged as the error.
            if (result != "Success") {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
                _loginUiState.value = _loginUiState.value.copy(
                    isLoading = false,
                    errorMessage = result
                )
                return@launch
            }

            // Every step after authentication sits inside this try, so any exception, including a
            // null currentUser hitting the !! below, ends as "Something went wrong" with a failure
            // event.
            try {
                // Get user details from Supabase
                val supabaseUser = MyApplication.authRepository.currentUser!!
                println("id: ${supabaseUser.id}")

                // Get the user from our repository
                val load = MyApplication.userRepository.getUser(context, MyApplication.authRepository.currentUser!!.id)
                // Only Failed stops the login. Any other result that is not Loaded leaves user
                // null and the login goes on without a profile.
                if (load is ProfileLoad.Failed) {
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
                    _loginUiState.value = _loginUiState.value.copy(
                        isLoading = false,
                        errorMessage = "Couldn't load your profile. Check your connection and try again."
                    )
                    return@launch
                }
                var user: com.velnevo.video_analysis_tool.supabase.VisualEyesUser? =
                    (load as? ProfileLoad.Loaded)?.user

                // May store null when no profile was loaded.
                MyApplication.userRepository.currentUser = user
                // Set flag to indicate user has logged in before
                MyApplication.sharedPrefsEditor.putBoolean("HAS_LOGGED_IN_BEFORE", true).apply()

                // Register the push identity for the signed-in user
                MyApplication.authRepository.currentUser?.let { PushIdentityService.login(it.id) }

                // Log successful login
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginSucceeded)

                val effectiveUser = user
                // With no profile, analytics uses the auth account id instead, so the user is
                // still identified.
                val analyticsUserId = effectiveUser?.userID ?: supabaseUser.id
                AnalyticsService.identifyUser(
                    analyticsUserId,
                    effectiveUser?.email,
                    effectiveUser?.displayName
                )

                // Check if user needs to set up their name
                val needsProfileSetup = effectiveUser?.displayName.isNullOrBlank()

                if (needsProfileSetup) {
                    MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", true).apply()
                    _loginUiState.value = _loginUiState.value.copy(
                        isLoading = false,
                        loginSuccess = true,
                        needsProfileSetup = true,
                    )
                } else {
                    MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", false).apply()
                    // Check subscription status

                    val isSubscribed = MyApplication.checkSubscriptionStatus(user!!.userID)

                    // needsProfileSetup is always false in this branch.
                    _loginUiState.value = _loginUiState.value.copy(
                        isLoading = false,
                        loginSuccess = true,
                        isSubscriptionTested = isSubscribed,
                        needsProfileSetup = needsProfileSetup
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
                _loginUiState.value = _loginUiState.value.copy(
                    isLoading = false,
                    errorMessage="Something went wrong"
                )
            }
        }
    }

    /**
     * Google login can start from either screen, so both states show loading. Clearing these flags
     * and recording the result is left to runGoogleLogin.
     */
    fun loginWithGoogle(context: Context) {
        _loginUiState.value = _loginUiState.value.copy(isLoading = true, errorMessage = null)
        _signUpUiState.value = _signUpUiState.value.copy(isLoading = true, errorMessage = null)

        viewModelScope.launch {
            runGoogleLogin(context)
        }
    }

    fun signUp(context: Context) {
        _signUpUiState.value = _signUpUiState.value.copy(
            isLoading = true,
            errorMessage = null,
            emailError = null,
            passwordError = null
        )
        // Logged before validation, so rejected inputs still count as sign-up attempts. Login logs
        // its attempt only after validation passes.
        MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthSignupAttempted)
        viewModelScope.launch {
            val email = _signUpUiState.value.email
            val password = _signUpUiState.value.password

            // Validate inputs
            if (email.isEmpty() && password.isEmpty()) {
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    emailError = "Email is required",
                    passwordError = "Password is required"
                )
                return@launch
            }
            if (email.isEmpty()) {
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    emailError = "Email is required"
                )
                return@launch
            }
            if (password.isEmpty()) {
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    passwordError = "Password is required"
                )
                return@launch
            }

            // Email format validation
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    emailError = "Please enter a valid email address"
                )
                return@launch
            }

            // Password length validation
            if (password.length < 6) {
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    passwordError = "Password must be at least 6 characters"
                )
                return@launch
            }

            // Confirm password validation
            if (password != _signUpUiState.value.confirmPassword) {
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    passwordError = "Passwords do not match"
                )
                return@launch
            }

            val result = MyApplication.authRepository.createUserWithEmailAndPassword(email, password)

            if (result != "Success") {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthSignupFailed)
                // A failure message is routed by substring. "email" is tested first, so a message
                // naming both email and password appears under the email field.
                if (result.contains("email", ignoreCase = true)) {
                    _signUpUiState.value = _signUpUiState.value.copy(
                        isLoading = false,
                        emailError = result
                    )
                } else if (result.contains("password", ignoreCase = true)) {
                    _signUpUiState.value = _signUpUiState.value.copy(
                        isLoading = false,
                        passwordError = result
                    )
                } else {
                    _signUpUiState.value = _signUpUiState.value.copy(
                        isLoading = false,
                        errorMessage = result
                    )
                }
                return@launch
            }

            try {
                // Create a new user in our system
                val supabaseUser = MyApplication.authRepository.currentUser
                // If there is no current user, no profile is created, but the flags are still
                // written and signUpSuccess is still set.
                if (supabaseUser != null) {
                    // The empty displayName makes a later loginWithEmailPassword find it blank and
                    // send the user to profile setup. _updatedAt is the current time in epoch
                    // milliseconds.
                    val user = VisualEyesUser(
                        userID = supabaseUser.id,
                        email = supabaseUser.email ?: "",
                        displayName = "",
                        accountType = "",
                        _updatedAt = Date().time
                    )

                    MyApplication.userRepository.createUser(user)
                    MyApplication.userRepository.currentUser = user
                    PushIdentityService.login(supabaseUser.id)
                }

                // Set flag to indicate user has logged in before
                MyApplication.sharedPrefsEditor.putBoolean("HAS_LOGGED_IN_BEFORE", true).apply()
                // Set flag to indicate user needs to set up their profile
                MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", true).apply()
                // NEEDS_PROFILE_SETUP is always true after sign-up, unlike login, which derives it
                // from the profile.
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthSignupSucceeded)
                MyApplication.authRepository.currentUser?.let {
                    // isNewUser = true tells analytics this identify call comes from account
                    // creation, not a returning login.
                    AnalyticsService.identifyUser(it.id, it.email, isNewUser = true)
                }
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    signUpSuccess = true
                )

            } catch (e: Exception) {
                e.printStackTrace()
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthSignupFailed)
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    errorMessage = "Error creating user profile"
                )
            }
        }
    }

    /**
     * The callbacks run inside viewModelScope, which on Android runs on the main thread.
     */
    fun resetPassword(
        email: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Fully qualified because an unqualified call would resolve to this member function
            // and call itself.
            com.velnevo.video_analysis_tool.ui.auth.resetPassword(email, onSuccess, onFailure)
        }
    }

    fun verifyPasswordResetToken(
        email: String,
        token: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        viewModelScope.launch {
            verifyPasswordResetTokenFlow(email, token, onSuccess, onFailure)
        }
    }

    fun updatePassword(
        newPassword: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Qualified for the same reason as resetPassword: the member has the same name and
            // signature.
            com.velnevo.video_analysis_tool.ui.auth.updatePassword(newPassword, onSuccess, onFailure)
        }
    }

    // Step 1: Send the 6-digit OTP code to the entered email
    fun sendMagicLink(email: String) {
        // Checked before any loading state, so an invalid address only sets magicLinkError.
        // verifyMagicLinkOtp later reads the address from magicLinkEmail, which this method does
        // not set.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _loginUiState.value = _loginUiState.value.copy(
                magicLinkError = "Please enter a valid email address"
            )
            return
        }
        _loginUiState.value = _loginUiState.value.copy(
            isMagicLinkLoading = true,
            magicLinkError = null
        )
        viewModelScope.launch {
            sendMagicLinkFlow(email)
        }
    }

    // Step 2: User enters the 6-digit code from their email
    fun verifyMagicLinkOtp(context: Context, otpCode: String) {
        val email = _loginUiState.value.magicLinkEmail
        // Only the length is checked. Any six characters, such as "12 345", pass, and an empty
        // magicLinkEmail is not rejected here.
        if (otpCode.length != 6) {
            _loginUiState.value = _loginUiState.value.copy(
                magicLinkError = "Please enter the 6-digit code from your email"
            )
            return
        }
        _loginUiState.value = _loginUiState.value.copy(
            isMagicLinkLoading = true,
            magicLinkError = null
        )
        // Counted as a login attempt only after the length check passes, matching the password
        // login.
        MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginAttempted)
        viewModelScope.launch {
            verifyMagicLinkOtpFlow(email, otpCode, context)
        }
    }

    /**
     * Resets only the code-login fields, so the email, password and any password errors remain as
     * they were.
     */
    fun dismissMagicLink() {
        _loginUiState.value = _loginUiState.value.copy(
            magicLinkSent = false,
            magicLinkEmail = "",
            isMagicLinkLoading = false,
            magicLinkError = null
        )
    }

    fun skipSignIn() {
        MyApplication.logAnalyticsEvent(AnalyticsEvent.OnboardingSkipped)
        // commit() writes synchronously, unlike the apply() calls elsewhere, so the flag is stored
        // before the state reports skippedSignIn.
        MyApplication.sharedPrefsEditor.putBoolean("flutter.skippedSignIn", true).commit()
        _loginUiState.value = _loginUiState.value.copy(skippedSignIn = true)
    }

    /**
     * Neither UI state is reset here, and the context argument is not passed on.
     */
    fun signOut(context: Context) {
        viewModelScope.launch {
            // Qualified so the call reaches the top-level signOut rather than this member.
            com.velnevo.video_analysis_tool.ui.auth.signOut()
        }
    }
}
