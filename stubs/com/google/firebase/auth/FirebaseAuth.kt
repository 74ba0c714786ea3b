// Stand-in for Firebase Auth (not served here): signs in, in memory, the account that a Google ID token
// (a JWT) names; the token is decoded, not verified. Only the members the app calls.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

open class FirebaseUser(open val uid: String, open val email: String?, open val displayName: String?, open val photoUrl: Uri?)

class AuthResult(val user: FirebaseUser?)

open class AuthCredential(val provider: String)

class GoogleAuthCredential internal constructor(val idToken: String?, val accessToken: String?) : AuthCredential("google.com")

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken, accessToken)
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuth private constructor() {
    /** The signed-in user, kept for the life of the process. */
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val user = userFromToken((credential as? GoogleAuthCredential)?.idToken
            ?: throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Only Google ID tokens are supported"))
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e as? FirebaseAuthException ?: FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Malformed ID token: ${e.message}"))
    }

    fun signOut() { currentUser = null }

    /** Reads sub/email/name/picture from the JWT payload; the uid is a hash of the issuer and sub, so it is stable per account. */
    private fun userFromToken(token: String): FirebaseUser {
        val parts = token.split('.')
        require(parts.size == 3) { "not a JWT" }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8))
        val sub = claims.optString("sub").ifBlank { throw IllegalArgumentException("no sub claim") }
        val digest = MessageDigest.getInstance("SHA-256").digest("${claims.optString("iss")}|$sub".toByteArray())
        val uid = Base64.getUrlEncoder().withoutPadding().encodeToString(digest).filter { it.isLetterOrDigit() }.take(28)
        return FirebaseUser(uid, claims.optString("email").ifBlank { null }, claims.optString("name").ifBlank { null },
            claims.optString("picture").ifBlank { null }?.let(Uri::parse))
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}
