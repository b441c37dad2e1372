// Stand-in for the Google sign-in provider Credential Manager asks for a Google ID token (Play services' CredentialProviderPlayServicesImpl), named in the manifest's CREDENTIAL_PROVIDER_KEY.
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import java.util.concurrent.Executor

/**
 * Answers a Google ID option with the device's Google account: an ID token the backend stand-in
 * accepts for provider google. The device has no account until one is added
 * ([addAccount]); without one there is no credential, as on a device signed out of Google.
 */
class GoogleIdProviderStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val wantsGoogle = request.credentialOptions.any { it is GetGoogleIdOption || it is GetSignInWithGoogleOption }
        val chosen = account
        executor.execute {
            if (!wantsGoogle || chosen == null) {
                callback.onError(NoCredentialException("No Google account on this device"))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(chosen.first)
                    .setIdToken(BackendStandIn.googleIdToken(chosen.first, chosen.second))
                    .setDisplayName(chosen.second)
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Only Google sign-in is provided")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** The Google account signed in on the device: email and display name. */
        @Volatile private var account: Pair<String, String?>? = null

        fun addAccount(email: String, name: String? = null) {
            account = email to name
        }

        fun removeAccount() {
            account = null
        }
    }
}
