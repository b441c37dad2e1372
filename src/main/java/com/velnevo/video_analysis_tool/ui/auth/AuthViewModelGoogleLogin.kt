/*
 * Signs the user in with Google, then loads that user's profile and sets the login and sign-up UI
 * states from the result. A failed load shows an error. A loaded profile sends the user to profile
 * setup or to the subscription check. Any other load result creates a new empty profile, and if
 * the insert reports a duplicate key the code falls back to reading the profile again. Nested try
 * blocks decide which error message the user sees, and a cancelled credential prompt shows none.
 * Each success path writes the HAS_LOGGED_IN_BEFORE and NEEDS_PROFILE_SETUP preferences and calls
 * PushIdentityService.login before it publishes UI state.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.content.Context
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.services.PushIdentityService
import com.velnevo.video_analysis_tool.supabase.ProfileLoad
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import java.util.Date

// Google sign-in flow of AuthViewModel. Results and errors are written to
// both the login and the sign-up UI states.

internal suspend fun AuthViewModel.runGoogleLogin(context: Context) {
    // The outermost catch gets every exception the inner blocks don't handle. That includes
    // sign-in failures other than cancellation and the null-ID exception thrown below.
    try {
        // This middle layer exists only to catch GetCredentialCancellationException, so a user who
        // dismisses the Google prompt sees no error.
        try {
            // The attempt is logged before sign-in, so cancelled and failed tries are counted too.
            MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginAttempted)
            MyApplication.authRepository.signInWithGoogle(context)
            val currentUser = MyApplication.authRepository.currentUser
            // This throw happens outside the inner try, so it lands in the outermost catch and
            // shows the "Something went wrong with Google Sign In" message.
            val currentUserId = currentUser?.id ?: throw Exception("User ID is null after authentication")

            // Exceptions from getUser or from the Loaded branch end up in the catch for this try,
            // which produces the "Error in Google Sign In" message. Failures of createUser have
            // their own catch further down.
            try {
                // Failed and Loaded are handled explicitly. Every other ProfileLoad result is
                // treated as "no profile yet" and leads to creating one.
                when (val load = MyApplication.userRepository.getUser(context, currentUserId)) {
                    is ProfileLoad.Failed -> {
                        // On a failed load only the login state gets the message; the sign-up
                        // state just stops loading.
                        MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
                        val msg = "Couldn't load your profile. Check your connection and try again."
                        _loginUiState.value = _loginUiState.value.copy(isLoading = false, errorMessage = msg)
                        _signUpUiState.value = _signUpUiState.value.copy(isLoading = false)
                    }

                    is ProfileLoad.Loaded -> {
                        val user = load.user
                        println("Google Sign-in: Retrieved existing user: $user")
                        MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginSucceeded)
                        AnalyticsService.identifyUser(currentUserId, user.email, user.displayName)
                        // Success is recorded in preferences before the UI state changes, so the
                        // flags are already set when the screen reacts to loginSuccess.
                        MyApplication.sharedPrefsEditor.putBoolean("HAS_LOGGED_IN_BEFORE", true).apply()
                        // A null, empty or whitespace-only name such as "  " counts as an
                        // unfinished profile, so the subscription check is skipped.
                        if (user.displayName.isNullOrBlank()) {
                            MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", true).apply()
                            PushIdentityService.login(currentUserId)
                            _loginUiState.value = _loginUiState.value.copy(
                                isLoading = false,
                                loginSuccess = true,
                                needsProfileSetup = true
                            )
                            _signUpUiState.value = _signUpUiState.value.copy(isLoading = false)
                        } else {
                            MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", false).apply()
                            PushIdentityService.login(currentUserId)
                            // The subscription check runs only for users whose profile is
                            // complete. Its result goes into isSubscriptionTested.
                            val isSubscribed = MyApplication.checkSubscriptionStatus(currentUserId)
                            _loginUiState.value = _loginUiState.value.copy(
                                isLoading = false,
                                loginSuccess = true,
                                needsProfileSetup = false,
                                isSubscriptionTested = isSubscribed
                            )
                            _signUpUiState.value = _signUpUiState.value.copy(isLoading = false)
                        }
                    }

                    else -> {
                        println("Google Sign-in: no profile for this account, creating one")
                    
                        try {
                            // The new profile has an empty displayName, so a later load takes the
                            // isNullOrBlank path and the user is sent to profile setup again. If
                            // the account has no email, an empty string is stored. _updatedAt is
                            // the current time in epoch milliseconds.
                            val newUser = VisualEyesUser(
                                userID = currentUserId,
                                email = MyApplication.authRepository.currentUser?.email ?: "",
                                displayName = "",
                                accountType = "",
                                _updatedAt = Date().time
                            )
                            // If createUser throws, none of the steps after it run: no preferences
                            // are written and no push or analytics calls are made.
                            MyApplication.userRepository.createUser(newUser)
                            println("Google Sign-in: Created new user successfully")
                            MyApplication.sharedPrefsEditor.putBoolean("HAS_LOGGED_IN_BEFORE", true).apply()
                            MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", true).apply()
                            PushIdentityService.login(currentUserId)
                            // This path logs a sign-up event instead of a login event.
                            // identifyUser is called with isNewUser set and no display name.
                            MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthSignupSucceeded)
                            AnalyticsService.identifyUser(
                                currentUserId,
                                MyApplication.authRepository.currentUser?.email,
                                isNewUser = true
                            )
                            _loginUiState.value = _loginUiState.value.copy(
                                isLoading = false,
                                loginSuccess = true,
                                needsProfileSetup = true
                            )
                            // Only the path that creates a new profile sets signUpSuccess.
                            _signUpUiState.value = _signUpUiState.value.copy(
                                isLoading = false,
                                signUpSuccess = true
                            )
                        } catch (e: Exception) {
                            // A duplicate key means the profile already exists; load it instead.
                            if (e.message?.contains("duplicate key") == true || e.message?.contains("users_pkey") == true) {
                                // The duplicate is recognised only by text in the exception
                                // message. A null message fails both checks and falls through to
                                // the generic creation error.
                                println("Google Sign-in: Duplicate key error, user might exist. Retrying...")
                                try {
                                    // Any result other than Loaded, including Failed, becomes an
                                    // exception here and is handled by the retry catch.
                                    val existingUserRetry = (MyApplication.userRepository.getUser(context, currentUserId) as? ProfileLoad.Loaded)?.user
                                        ?: throw Exception("Could not read the existing profile")
                                    // This path uses the same preference and routing logic as the
                                    // Loaded branch, but it makes no AuthLoginSucceeded or
                                    // identifyUser calls.
                                    MyApplication.sharedPrefsEditor.putBoolean("HAS_LOGGED_IN_BEFORE", true).apply()
                                    if (existingUserRetry.displayName.isNullOrBlank()) {
                                        MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", true).apply()
                                        PushIdentityService.login(currentUserId)
                                        _loginUiState.value = _loginUiState.value.copy(
                                            isLoading = false,
                                            loginSuccess = true,
                                            needsProfileSetup = true
                                        )
                                        _signUpUiState.value = _signUpUiState.value.copy(isLoading = false)
                                    } else {
                                        MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", false).apply()
                                        PushIdentityService.login(currentUserId)
                                        val isSubscribed = MyApplication.checkSubscriptionStatus(currentUserId)
                                        _loginUiState.value = _loginUiState.value.copy(
                                            isLoading = false,
                                            loginSuccess = true,
                                            needsProfileSetup = false,
                                            isSubscriptionTested = isSubscribed
                                        )
                                        _signUpUiState.value = _signUpUiState.value.copy(isLoading = false)
                                    }
                                } catch (retryError: Exception) {
                                    retryError.printStackTrace()
                                    MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
                                    // The retry error's text is appended to the message. For
                                    // example, an unreadable profile gives "Could not access user
                                    // account: Could not read the existing profile".
                                    val errorMsg = "Could not access user account: ${retryError.message}"
                                    _loginUiState.value = _loginUiState.value.copy(
                                        isLoading = false,
                                        errorMessage = errorMsg
                                    )
                                    _signUpUiState.value = _signUpUiState.value.copy(
                                        isLoading = false,
                                        errorMessage = errorMsg
                                    )
                                }
                            } else {
                                e.printStackTrace()
                                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
                                // A creation error that is not a duplicate is shown in both states
                                // with the exception text appended.
                                val errorMsg = "Error creating user: ${e.message}"
                                _signUpUiState.value = _signUpUiState.value.copy(
                                    isLoading = false,
                                    errorMessage = errorMsg
                                )
                                _loginUiState.value = _loginUiState.value.copy(
                                    isLoading = false,
                                    errorMessage = errorMsg
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
                // This message covers exceptions thrown while loading the profile or while
                // handling a Loaded profile.
                val errorMsg = "Error in Google Sign In: ${e.message}"
                _loginUiState.value = _loginUiState.value.copy(
                    isLoading = false,
                    errorMessage = errorMsg
                )
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    errorMessage = errorMsg
                )
            }
        } catch (e: GetCredentialCancellationException) {
            // Cancellation logs no failure event and clears no earlier error. Both states only
            // stop loading.
            _loginUiState.value = _loginUiState.value.copy(isLoading = false)
            _signUpUiState.value = _signUpUiState.value.copy(isLoading = false)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
        // This message appears for sign-in failures and for a missing user ID after
        // authentication.
        val errorMsg = "Something went wrong with Google Sign In: ${e.message}"
        _loginUiState.value = _loginUiState.value.copy(
            isLoading = false,
            errorMessage = errorMsg
        )
        _signUpUiState.value = _signUpUiState.value.copy(
            isLoading = false,
            errorMessage = errorMsg
        )
    }
}
