package com.talretec.crique

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore
import com.google.firebase.firestore.toObject
import kotlinx.coroutines.tasks.await

/**
* Repositorio central de autenticación y resolución de taller.
*
* Responsabilidades:
*   1. Sign in con Google (vía Credential Manager + Firebase Auth).
*   2. Resolver y cruzar `uid → tallerId`:
*        - Si el uid es DUEÑO de alguno de `talleres/`, lo devuelve.
*        - Si está como EMPLEADO activo en `talleres/{tid}/usuarios/`, devuelve ese `tid`.
*        - Si tiene una invitación en `invitaciones/{email}`, devuelve el taller de quien invitó.
*        - Si no tiene ninguna relación, devuelve `SinTaller`.
*
* NO modifica nada de Firestore — sólo lee.
*/
class AuthRepository(private val context: Context) {

    private val auth = Firebase.auth
    private val firestore = Firebase.firestore
    private val credentialManager = CredentialManager.create(context)

    /** True si la sesión está activa. */
    fun isLoggedIn(): Boolean = auth.currentUser != null

    /** Usuario actual o null. */
    fun getCurrentUser(): FirebaseUser? = auth.currentUser
    @get:JvmName("currentUserActual")
    val currentUser: FirebaseUser? get() = auth.currentUser

    // ── Google Sign-in ─────────────────────────────────────────────────────

    /**
     * Lanza el flujo de Google Sign-in.
     * Devuelve el [FirebaseUser] autenticado o lanza si la operación falla.
     */
    suspend fun signInWithGoogle(): FirebaseUser {
        val googleOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)          // muestra TODAS las cuentas
            .setServerClientId(WEB_CLIENT_ID)
            .setAutoSelectEnabled(false)                    // obliga a escoger cuenta
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleOption)
            .build()

        // User cancellation also arrives as GetCredentialException and is rethrown as
        // AuthException.
        val result = try {
            credentialManager.getCredential(context, request)
        } catch (e: GetCredentialException) {
            throw AuthException("No se pudo obtener la cuenta de Google: ${e.message}", e)
        }

        val credential = result.credential
        // Credential Manager returns Google ID tokens as a CustomCredential of this type. Any
        // other credential falls through to the final throw.
        if (
            credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleIdToken = try {
                GoogleIdTokenCredential.createFrom(credential.data)
            } catch (e: GoogleIdTokenParsingException) {
                throw AuthException("Token de Google invalido", e)
            }

            val firebaseCredential = GoogleAuthProvider.getCredential(
                googleIdToken.idToken, null
            )

            // Errors from Firebase Auth come out of await as they are, not wrapped in
            // AuthException.
            val authResult = auth.signInWithCredential(firebaseCredential).await()
            return authResult.user
                ?: throw AuthException("Firebase Auth devolvio usuario nulo")
        }

        throw AuthException("Tipo de credencial inesperado")
    }

    /** Cierra la sesión. Borra credenciales en cache. */
    suspend fun signOut() {
        // The Firebase session is ended first, so a failed credential clear below still leaves the
        // user signed out.
        auth.signOut()
        try {
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        } catch (e: Exception) {
            // No es crítico si falla
        }
    }

    // ── Resolución uid → tallerId ──────────────────────────────────────────

    /**
     * Resuelve el `tallerId` asociado a un uid de Firebase Auth.
     *
     * Algoritmo:
     *   1. Buscar `talleres` donde `duenoUid == uid`.
     *      Si existe → devolver ese taller.
     *   2. Si no, buscar en `usuarios` cualquier doc con `uid == uid AND activo == true`.
     *      Devuelve el `reference.parent.parent.id` → es el tallerId.
     *   3. Si no, buscar la invitación `invitaciones/{email}` (Document ID = email).
     *      Si existe → devolver `InvitacionPendiente` con el taller cuyo `duenoUid` es su
     *      `invitadoPor`, y su `rol`.
     *   4. Si nada, devolver `SinTaller`.
     *
     * Devuelve el [Taller] completo si lo resuelve.
     */
    suspend fun resolverTallerDelUsuario(uid: String, email: String): ResultadoResolucion {
        // 1) ¿Es dueño? Se busca SOLO por duenoUid (no por email). If the owned taller's document
        // fails to map, the employee lookup still runs.
        tallerDelDueno(uid)?.let { return ResultadoResolucion.DuenoExistente(it) }

        // 2) ¿Es empleado?
        val empleadoQuery = firestore.collectionGroup("usuarios")
            .whereEqualTo("uid", uid)
            .whereEqualTo("activo", true)
            .limit(1)
            .get()
            .await()

        if (!empleadoQuery.isEmpty) {
            val usuarioDoc = empleadoQuery.documents.first()
            // usuarios is a subcollection of talleres/{tid}, so parent is that collection and
            // parent.parent is the taller document. A matching "usuarios" collection at the root
            // has no parent document, gives null, and ends in SinTaller.
            val tallerId = usuarioDoc.reference.parent.parent?.id
            if (tallerId != null) {
                // The collection group hit is the employee document, so the taller itself needs a
                // second read. If that taller document no longer exists, toObject gives null and
                // the result is SinTaller.
                val tallerDoc = firestore.collection("talleres").document(tallerId).get().await()
                val taller = tallerDoc.toObject<Taller>()?.copy(id = tallerDoc.id)
                if (taller != null) return ResultadoResolucion.EmpleadoExistente(taller)
            }
        }

        // 3) ¿Tiene una invitación?
        if (email.isNotBlank()) {
            val invitacion = firestore.collection("invitaciones").document(email).get().await()
                .toObject<InvitacionPendiente>()
            if (invitacion != null) {
                val taller = tallerDelDueno(invitacion.invitadoPor)
                if (taller != null) return ResultadoResolucion.InvitacionPendiente(taller, invitacion.rol)
            }
        }

        // 4) Sin relación → caller decide qué hacer
        return ResultadoResolucion.SinTaller
    }

    /** El taller cuyo dueño es [duenoUid], o null si no hay o su documento no se puede leer. */
    private suspend fun tallerDelDueno(duenoUid: String): Taller? {
        val talleresQuery = firestore.collection("talleres")
            .whereEqualTo("duenoUid", duenoUid)
            .limit(1)
            .get()
            .await()

        // With limit(1), a uid that owns several talleres resolves to just one of them.
        val doc = talleresQuery.documents.firstOrNull() ?: return null
        // The document id is not a stored field, so it is copied into Taller.id after mapping.
        return doc.toObject<Taller>()?.copy(id = doc.id)
    }

    companion object {
        /**
         * Client ID web usado por Credential Manager como audience para
         * generar los ID tokens.
         */
        const val WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    }
}
