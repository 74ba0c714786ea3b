// Stand-in for Google's sign-in credential provider (Play services): answers a GetGoogleIdOption with an
// unsigned Google ID token for the local test account named by the system property `crique.cuenta`. It can't
// prove who owns an address, so it answers only for addresses under the reserved `.test` domain.
package com.google.android.gms.auth.api.identity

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
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor

class CredentialProviderStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    /**
     * This stub always reports itself available, while the Play services provider is available
     * only when Google Play services is usable on the device.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                 callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val email = cuenta()
        executor.execute {
            when {
                option == null -> callback.onError(NoCredentialException("Only Google ID token requests are answered"))
                email == null -> callback.onError(NoCredentialException("$PROPERTY is not a test account's address (…@….test)"))
                else -> {
                    val name = email.substringBefore('@')
                    lastAccount = email
                    // This stub answers at once for the address in the system property, with no
                    // account picker, and its ID token is unsigned; Google's provider returns a
                    // Google-signed token for an account the user chooses.
                    callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                        .setId(email).setDisplayName(name).setIdToken(idToken(email, name, option.serverClientId)).build()))
                }
            }
        }
    }

    override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) {
        // Every create request fails in this stub, whereas Play services can save passwords and
        // passkeys.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("This stand-in creates no credentials")) }
    }

    override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                   callback: CredentialManagerCallback<Void?, ClearCredentialException>) {
        lastAccount = null
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val PROPERTY = "crique.cuenta"
        const val DEFAULT_ACCOUNT = "taller.prueba@crique.test"

        /** The account last handed out, until the credential state is cleared. */
        @Volatile var lastAccount: String? = null
            private set

        private fun cuenta(): String? = System.getProperty(PROPERTY, DEFAULT_ACCOUNT).trim().lowercase()
            .takeIf { Regex("[^@\\s]+@[^@\\s]+\\.test").matches(it) }

        /** An unsigned JWT (alg "none", empty signature); sub is a 21-digit number derived from the email. */
        private fun idToken(email: String, name: String, audience: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(email.toByteArray())
            val sub = "1" + BigInteger(1, digest).mod(BigInteger.TEN.pow(20)).toString().padStart(20, '0')
            val now = System.currentTimeMillis() / 1000
            val payload = JSONObject().put("iss", "crique-standin").put("aud", audience).put("sub", sub).put("email", email)
                .put("email_verified", true).put("name", name).put("iat", now).put("exp", now + 3600)
            val b64 = Base64.getUrlEncoder().withoutPadding()
            return b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                b64.encodeToString(payload.toString().toByteArray()) + "."
        }
    }
}
