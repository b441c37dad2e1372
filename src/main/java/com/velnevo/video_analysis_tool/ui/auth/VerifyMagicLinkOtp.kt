/*
 * Completes magic-link sign-in by verifying the emailed code, then loading or creating the app
 * profile for the authenticated user. Verification returns a status string, and only the exact
 * value "Success" moves on to the profile step. A loaded profile takes the login path and a
 * missing one the sign-up path. A failed load stops without changing the user, the preference
 * flags or the push identity. Each successful path sets the repository user, preference flags and
 * push identity before it publishes the new _loginUiState.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.services.PushIdentityService
import com.velnevo.video_analysis_tool.supabase.ProfileLoad
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import java.util.Date

/**
 * Verify the emailed magic-link OTP code and complete sign-in / sign-up.
 *
 * If no profile exists yet for the verified auth user, one is created here.
 */
internal suspend fun AuthViewModel.verifyMagicLinkOtpFlow(email: String, otpCode: String, context: Context) {
    // Failure comes back as a message string rather than an exception, and any value other than
    // "Success" becomes the user-visible error in the final else branch.
    val otpResult = MyApplication.authRepository.verifyMagicLinkOtp(email, otpCode)

    if (otpResult == "Success") {
        try {
            // A missing user after an accepted code is turned into an exception, so the catch
            // block reports it as a load failure.
            val authUserId = MyApplication.authRepository.currentUser?.id
                ?: throw Exception("User ID is null after authentication")

            val profileLoad = MyApplication.userRepository.getUser(context, authUserId)

            // A failed fetch is not a signal the account is gone.
            // Treat it as a genuine failure so we never create a duplicate profile.
            if (profileLoad is ProfileLoad.Failed) {
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
                // Clearing magicLinkSent is what lets showMagicLinkError display this message.
                _loginUiState.value = _loginUiState.value.copy(
                    isMagicLinkLoading = false,
                    magicLinkSent = false,
                    magicLinkError = "Couldn't load your profile. Check your connection and try again."
                )
                return
            }

            // Any result that is neither Failed nor Loaded falls to the else branch, where it is
            // treated as "no profile" and a new one is created.
            if (profileLoad is ProfileLoad.Loaded) {
                // Existing user verifying a magic-link code (login path).
                val user = profileLoad.user
                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginSucceeded)
                AnalyticsService.identifyUser(authUserId, user.email, user.displayName)

                // This is set before the UI state changes, so code that reacts to loginSuccess
                // already finds the user in the repository.
                MyApplication.userRepository.currentUser = user
                MyApplication.sharedPrefsEditor
                    .putBoolean("HAS_LOGGED_IN_BEFORE", true)
                    .apply()

                // A null, "" or "  " display name marks the profile as incomplete. That sends the
                // user to profile setup and skips the subscription check.
                val needsSetup = user.displayName.isNullOrBlank()

                if (needsSetup) {
                    MyApplication.sharedPrefsEditor
                        .putBoolean("NEEDS_PROFILE_SETUP", true)
                        .apply()

                    PushIdentityService.login(authUserId)

                    _loginUiState.value = _loginUiState.value.copy(
                        isMagicLinkLoading = false,
                        loginSuccess = true,
                        needsProfileSetup = true,
                        magicLinkSent = false
                    )
                } else {
                    MyApplication.sharedPrefsEditor
                        .putBoolean("NEEDS_PROFILE_SETUP", false)
                        .apply()

                    PushIdentityService.login(authUserId)

                    // Subscription status is checked only for completed profiles, and the result
                    // is stored as isSubscriptionTested.
                    val hasSubscription = MyApplication.checkSubscriptionStatus(authUserId)

                    _loginUiState.value = _loginUiState.value.copy(
                        isMagicLinkLoading = false,
                        loginSuccess = true,
                        needsProfileSetup = false,
                        isSubscriptionTested = hasSubscription,
                        magicLinkSent = false
                    )
                }
            } else {
                // No profile found → brand-new auth user created by this first code verification.
                val newUser = VisualEyesUser(
                    userID = authUserId,
                    email = MyApplication.authRepository.currentUser?.email ?: email,
                    displayName = "",
                    accountType = "",
                    _updatedAt = Date().time
                )
                // The profile is created with an empty displayName, which the login path's blank
                // check later reads as needing setup. If this call throws, the catch block runs
                // before any user or flag is stored.
                MyApplication.userRepository.createUser(newUser)
                MyApplication.userRepository.currentUser = newUser

                MyApplication.sharedPrefsEditor
                    .putBoolean("HAS_LOGGED_IN_BEFORE", true)
                    .apply()

                MyApplication.sharedPrefsEditor
                    .putBoolean("NEEDS_PROFILE_SETUP", true)
                    .apply()

                PushIdentityService.login(authUserId)

                MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthSignupSucceeded)
                // The entered email is used here, even though the stored profile prefers the auth
                // user's email.
                AnalyticsService.identifyUser(authUserId, email, isNewUser = true)

                _loginUiState.value = _loginUiState.value.copy(
                    isMagicLinkLoading = false,
                    loginSuccess = true,
                    needsProfileSetup = true,
                    magicLinkSent = false
                )
                // Both states are marked successful, so observers of either one see the sign-up
                // finish.
                _signUpUiState.value = _signUpUiState.value.copy(
                    isLoading = false,
                    signUpSuccess = true
                )
            }

        } catch (e: Exception) {
            // Reached only after the code was accepted, so an auth session exists even though
            // loginSuccess is not set here.
            e.printStackTrace()
            // Any exception from the profile load, profile creation, push login or subscription
            // check ends up here.
            MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
            _loginUiState.value = _loginUiState.value.copy(
                isMagicLinkLoading = false,
                magicLinkSent = false,
                magicLinkError = "Signed in but could not load account: ${e.message}"
            )
        }
    } else {
        // Any non-"Success" verification result is shown with the repository's own message.
        MyApplication.logAnalyticsEvent(AnalyticsEvent.AuthLoginFailed)
        _loginUiState.value = _loginUiState.value.copy(
            isMagicLinkLoading = false,
            magicLinkSent = false,
            magicLinkError = otpResult
        )
    }
}
