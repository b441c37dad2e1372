/*
 * Wraps Supabase authentication for the app: email and password sign-in and sign-up, magic-link
 * and password-reset OTPs, Google sign-in through the Android Credential Manager, and sign-out.
 * The email/password, magic-link and Google sign-in paths each call updateCurrentUser after the
 * Supabase call succeeds, then pass the refreshed user id to PushIdentityService.login when one is
 * present. The shared currentUser field is the only state this class holds; the Supabase client
 * and storage repository come from MyApplication. Methods that return a String catch every
 * exception and answer "Success" or a message, while the others let exceptions reach the caller.
 */
package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.PushIdentityService

import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.user.UserInfo

import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository {

    /**
     * Holds the result of the last updateCurrentUser call; it is null before any sign-in, after
     * signOut, or when the last refresh failed, and the sign-in paths read its id for the push
     * login.
     */
    var currentUser: UserInfo? = null

    companion object {
        /**
         * Passed as the server client id to both GetGoogleIdOption and GetSignInWithGoogleOption,
         * and logged at the start of signInWithGoogle.
         */
        const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    }

    /**
     * Asks the server for the session's user with updateSession = true; any exception is logged
     * and leaves currentUser null instead of propagating, so callers carry on and only skip steps
     * that need the id.
     */
    suspend fun updateCurrentUser() {
        try {
            // Use retrieveUserForCurrentSession(updateSession = true) to force fresh data from server
            currentUser = MyApplication.supabase.auth.retrieveUserForCurrentSession(updateSession = true)
        } catch (e: Exception) {
            currentUser = null
            Log.e("AuthRepository", "Error updating current user", e)
        }
    }

    /**
     * Any exception is swallowed and the caller gets the fixed text "Something went wrong", not
     * the exception message that createUserWithEmailAndPassword returns.
     */
    suspend fun signInWithEmailAndPassword(
        email: String,
        password: String,
    ) : String {
        return withContext(Dispatchers.IO) {
            try {
                MyApplication.supabase.auth.signInWith(Email) {
                    this.email = email
                    this.password = password
                }
                // updateCurrentUser never throws, so a failed refresh still ends in "Success",
                // with currentUser null and no push login.
                updateCurrentUser()
                // Update push identity
                currentUser?.id?.let { userId ->
                    PushIdentityService.login(userId)
                }
                "Success"
            } catch (e: Exception) {
                "Something went wrong"
            }
        }
    }

    suspend fun createUserWithEmailAndPassword(
        email: String,
        password: String
    ) : String {

        return withContext(Dispatchers.IO) {
            try {
                MyApplication.supabase.auth.signUpWith(Email) {
                    this.email = email
                    this.password = password
                }
                updateCurrentUser()
                // Update push identity
                currentUser?.id?.let { userId ->
                    PushIdentityService.login(userId)
                }
                "Success"
            } catch (e: Exception) {
                // Returns the exception's own message when it has one, so the server's error text
                // reaches the caller; a null message falls back to the fixed text.
                e.message ?: "Something went wrong"
            }
        }
    }

    /**
     * Steps run in order: pending uploads are cancelled, Credential Manager state is cleared, the
     * Supabase session ends, and only then is currentUser reset. Nothing is caught, so an
     * exception in an earlier step skips the later ones and leaves currentUser set.
     */
    suspend fun signOut() {
        withContext(Dispatchers.IO) {
            // Cancel all pending uploads before clearing credentials
            MyApplication.storageRepository.cancelUploads()
            val credentialManager = CredentialManager.create(MyApplication.instance)
            val clearCredentialStateRequest = ClearCredentialStateRequest()
            credentialManager.clearCredentialState(clearCredentialStateRequest)
            MyApplication.supabase.auth.signOut()
            currentUser = null
        }
    }

    /**
     * Exceptions propagate instead of being turned into a message; the redirect is the app deep
     * link that the emailed reset link opens.
     */
    suspend fun sendPasswordResetEmail(email: String) {
        withContext(Dispatchers.IO) {
            MyApplication.supabase.auth.resetPasswordForEmail(
                email = email,
                redirectUrl = "com.visualeyes.visualeyesuser://callback/reset-password"
            )
        }
    }

    /**
     * Verify a password reset OTP token from an email link.
     */
    suspend fun verifyPasswordResetToken(email: String, token: String): String {
        // Verifies with OtpType.Email.EMAIL, where verifyMagicLinkOtp uses MAGIC_LINK; after
        // success it refreshes currentUser but, unlike the sign-in paths, does not call
        // PushIdentityService.login.
        return withContext(Dispatchers.IO) {
            try {
                Log.d("AuthRepository", "Verifying password reset token for email: $email")
                MyApplication.supabase.auth.verifyEmailOtp(
                    type = OtpType.Email.EMAIL,
                    email = email,
                    token = token
                )
                updateCurrentUser()
                "Success"
            } catch (e: Exception) {
                Log.e("AuthRepository", "Error verifying password reset token", e)
                e.message ?: "Failed to verify reset token"
            }
        }
    }

    /**
     * Update the user's password.
     *
     * @param password The new password to set
     */
    suspend fun updatePassword(password: String): UserInfo {
        // Errors propagate to the caller, and the returned UserInfo is not stored in currentUser,
        // so callers that need the cached field must call updateCurrentUser themselves.
        return withContext(Dispatchers.IO) {
            MyApplication.supabase.auth.updateUser {
                this.password = password
            }
        }
    }

    /**
     * Send a magic link to the provided email address.
     * This will create a new account if one doesn't exist, or sign in an existing user.
     *
     * @param email The email address to send the magic link to
     * @return "Success" if the email was sent, or an error message
     */
    suspend fun sendMagicLink(email: String): String {
        return withContext(Dispatchers.IO) {
            try {
                // createUser = true lets the same request serve both new and existing addresses;
                // currentUser and the push identity are left untouched here and only change after
                // verifyMagicLinkOtp succeeds.
                MyApplication.supabase.auth.signInWith(OTP) {
                    this.email = email
                    this.createUser = true
                }
                "Success"
            } catch (e: Exception) {
                Log.e("AuthRepository", "Error sending magic link", e)
                e.message ?: "Failed to send sign-in link"
            }
        }
    }

    /**
     * Verify an OTP token from a magic link.
     *
     * @param email The email address the magic link was sent to
     * @param token The OTP token from the email
     * @return "Success" if verification succeeded, or an error message
     */
    suspend fun verifyMagicLinkOtp(email: String, token: String): String {
        return withContext(Dispatchers.IO) {
            try {
                MyApplication.supabase.auth.verifyEmailOtp(
                    type = OtpType.Email.MAGIC_LINK,
                    email = email,
                    token = token
                )
                // Same tail as the password sign-in: refresh currentUser, then log the user in to
                // push only when an id came back.
                updateCurrentUser()
                // Update push identity
                currentUser?.id?.let { userId ->
                    PushIdentityService.login(userId)
                }
                "Success"
            } catch (e: Exception) {
                Log.e("AuthRepository", "Error verifying magic link OTP", e)
                e.message ?: "Invalid code. Please try again."
            }
        }
    }

    suspend fun deleteUserRequest() {
        withContext(Dispatchers.IO) {
        }
    }

    /**
     * Runs on the caller's dispatcher. It logs the signing-certificate fingerprints, client id and
     * package name, then asks for a Google ID token with GetGoogleIdOption. Only a
     * GetCredentialException triggers the fallback to GetSignInWithGoogleOption, which is rethrown
     * if it fails too. A RuntimeException from handleGoogleCredentialResult or a Supabase error
     * skips the fallback and propagates.
     */
    suspend fun signInWithGoogle(context: Context) {
        // DEBUG: Get and display the app's signing certificate SHA-1
        try {
            // API 28 added GET_SIGNING_CERTIFICATES and signingInfo; older releases use the
            // deprecated GET_SIGNATURES flag and signatures array.
            val packageInfo = if (Build.VERSION.SDK_INT >= 28) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
            }

            val signatures = if (Build.VERSION.SDK_INT >= 28) {
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            signatures?.forEach { signature ->
                val md = MessageDigest.getInstance("SHA-1")
                // Each fingerprint is the SHA-1 of the certificate bytes as upper-case hex pairs
                // joined by colons; bytes 0x0A and 0xFF become "0A:FF", since %02X prints a
                // negative byte as its unsigned value.
                val sha1 = md.digest(signature.toByteArray())
                val sha1Hex = sha1.joinToString(":") {
                    String.format("%02X", it)
                }
                Log.d("GoogleSignIn", "App signing SHA-1: $sha1Hex")
            }
        } catch (e: Exception) {
            // Failures while reading signatures are only logged, so the credential request below
            // runs either way.
            Log.e("GoogleSignIn", "Could not get signing info", e)
        }

        Log.d("GoogleSignIn", "Using WEB_CLIENT_ID: $WEB_CLIENT_ID")
        Log.d("GoogleSignIn", "Package name: ${context.packageName}")

        val credentialManager = CredentialManager.create(context)

        // Try primary method first (GetGoogleIdOption with filterByAuthorizedAccounts = false)
        try {
            Log.d("GoogleSignIn", "Attempting GetGoogleIdOption...")
            val result = requestGoogleCredential(
                credentialManager = credentialManager,
                context = context,
                filterByAuthorizedAccounts = false
            )
            handleGoogleCredentialResult(result)
            // Returning here keeps the fallback from running once the first attempt has signed in.
            return
        } catch (e: GetCredentialException) {
            Log.e(
                "GoogleSignIn",
                "First attempt failed: type=${e::class.simpleName}, message=${e.message}",
                e
            )
            // Clear credential state before the fallback attempt
            val clearCredentialStateRequest = ClearCredentialStateRequest()
            // The fallback runs only after this clear call; if clearCredentialState itself throws,
            // that exception leaves the method and the fallback is skipped.
            credentialManager.clearCredentialState(clearCredentialStateRequest)
        }

        // Fallback: Try GetSignInWithGoogleOption
        // This uses a different credential flow
        try {
            Log.d("GoogleSignIn", "Attempting GetSignInWithGoogleOption fallback...")
            val result = requestSignInWithGoogleCredential(
                credentialManager = credentialManager,
                context = context
            )
            handleGoogleCredentialResult(result)
        } catch (e: GetCredentialException) {
            Log.e(
                "GoogleSignIn",
                "Fallback failed: type=${e::class.simpleName}, message=${e.message}",
                e
            )
            throw e
        }
    }

    /**
     * filterByAuthorizedAccounts = false offers every Google account on the device, not only ones
     * that used this app before, and auto-select is off, so the user always confirms a choice.
     */
    private suspend fun requestGoogleCredential(
        credentialManager: CredentialManager,
        context: Context,
        filterByAuthorizedAccounts: Boolean
    ): GetCredentialResponse {
        val googleIdOption: GetGoogleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId(WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
            .setAutoSelectEnabled(false)
            .build()

        // Create the credential request
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        return credentialManager.getCredential(context, request)
    }

    /**
     * Requests the credential through the Sign in with Google option; its response goes through
     * the same handleGoogleCredentialResult checks as the first attempt.
     */
    private suspend fun requestSignInWithGoogleCredential(
        credentialManager: CredentialManager,
        context: Context
    ): GetCredentialResponse {
        val googleIdOption = GetSignInWithGoogleOption.Builder(
            serverClientId = WEB_CLIENT_ID
        ).build()

        // Create the credential request
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val result = credentialManager.getCredential(context, request)
        return result
    }

    /**
     * Accepts only a CustomCredential whose type is the Google ID token type; anything else throws
     * RuntimeException. The ID token is exchanged with Supabase through the IDToken provider with
     * Google as provider, then currentUser is refreshed and the push identity set, as in the other
     * sign-in paths.
     */
    private suspend fun handleGoogleCredentialResult(result: GetCredentialResponse) {
        val credential = result.credential
        if (credential !is CustomCredential) {
            Log.e("GoogleSignIn", "Unexpected type of credential")
            throw RuntimeException("Unexpected type of credential")
        }

        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            Log.e("GoogleSignIn", "Unexpected type of credential")
            throw RuntimeException("Unexpected type of credential")
        }

        // Use googleid library to extract GoogleIdToken
        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)

        // Send ID token to Supabase
        MyApplication.supabase.auth.signInWith(IDToken) {
            idToken = googleIdTokenCredential.idToken
            provider = Google
        }
        Log.i("GoogleSignIn", "Success")

        updateCurrentUser()
        Log.i("GoogleSignIn", "updated user, email: ${currentUser?.email}")
        // Update push identity
        currentUser?.id?.let { userId ->
            PushIdentityService.login(userId)
        }
    }

    // Lowercase hex SHA-256 of the input
    private fun sha256(input: String): String {
        val bytes = MessageDigest
            .getInstance("SHA-256")
            .digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
