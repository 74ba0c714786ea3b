/*
 * Runs sign-in and decides where a signed-in user lands, publishing the outcome as one AuthEstado
 * stream for the UI. A session check runs on construction, and Google sign-in feeds the same
 * resolution step. That step asks AuthRepository how the user relates to a taller and maps each
 * answer to a state, recording activity for existing members. Accepting an invitation works only
 * while the state is InvitacionPendiente, so the UI must call it after resolution has emitted that
 * state. The companion Factory builds both repositories from the application context.
 */
package com.talretec.crique

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthViewModel(
    private val authRepository: AuthRepository,
    private val tallerRepository: TallerRepository
) : ViewModel() {

    /**
     * Only this class writes the state, and the UI reads the read-only view below. The state
     * starts as Idle, so it stays Idle when no user is signed in at construction.
     */
    private val _estado = MutableStateFlow<AuthEstado>(AuthEstado.Idle)
    val estado: StateFlow<AuthEstado> = _estado.asStateFlow()

    init {
        // Runs on construction, so a user who is already signed in is resolved without any UI
        // action.
        verificarSesionActiva()
    }

    /**
     * Verifica si hay una sesión activa al arrancar la app.
     */
    private fun verificarSesionActiva() {
        val firebaseUser = authRepository.currentUser
        if (firebaseUser != null) {
            viewModelScope.launch {
                _estado.value = AuthEstado.Cargando
                // A missing email becomes an empty string rather than stopping resolution.
                resolverTaller(firebaseUser.uid, firebaseUser.email ?: "")
            }
        }
    }

    /**
     * Inicia el flujo de login con Google.
     */
    fun iniciarSesionConGoogle() {
        viewModelScope.launch {
            _estado.value = AuthEstado.Cargando
            try {
                val firebaseUser = authRepository.signInWithGoogle()
                resolverTaller(firebaseUser.uid, firebaseUser.email ?: "")
            } catch (e: AuthException) {
                // An AuthException message is shown as it is, while any other exception gets a
                // generic prefix.
                _estado.value = AuthEstado.Error(e.message ?: "Error al iniciar sesion")
            } catch (e: Exception) {
                _estado.value = AuthEstado.Error("Error inesperado: ${e.message}")
            }
        }
    }

    /**
     * Failures inside resolution are caught here and become Error, so the catch blocks of the
     * callers never see them.
     */
    private suspend fun resolverTaller(firebaseUid: String, email: String) {
        try {
            val resultado = authRepository.resolverTallerDelUsuario(firebaseUid, email)
            when (resultado) {
                is ResultadoResolucion.DuenoExistente -> {
                    // Owners and employees both record activity before login succeeds. If that
                    // call throws, the state becomes Error instead of LoginExitoso.
                    tallerRepository.actualizarUltimaActividad(resultado.taller.id)
                    _estado.value = AuthEstado.LoginExitoso(resultado.taller)
                }
                is ResultadoResolucion.EmpleadoExistente -> {
                    tallerRepository.actualizarUltimaActividad(resultado.taller.id)
                    _estado.value = AuthEstado.LoginExitoso(resultado.taller)
                }
                is ResultadoResolucion.InvitacionPendiente -> {
                    // No activity is recorded here, because membership is only created by
                    // aceptarInvitacion.
                    _estado.value = AuthEstado.InvitacionPendiente(resultado.taller, resultado.rol)
                }
                is ResultadoResolucion.SinTaller -> {
                    _estado.value = AuthEstado.NecesitaOnboarding
                }
            }
        } catch (e: Exception) {
            _estado.value = AuthEstado.Error("Error al resolver taller: ${e.message}")
        }
    }

    // -------------------------------------------------------------------------
    // Control de estado desde la UI
    // -------------------------------------------------------------------------

    fun resetearEstado() {
        _estado.value = AuthEstado.Idle
    }

    /** Acepta la invitación pendiente y sigue con [onAceptada] ya como miembro del taller. */
    fun aceptarInvitacion(onAceptada: () -> Unit) {
        // Returns silently unless the current state is an invitation and a user is signed in, and
        // in those cases onAceptada is never called.
        val invitacion = _estado.value as? AuthEstado.InvitacionPendiente ?: return
        val firebaseUser = authRepository.currentUser ?: return
        viewModelScope.launch {
            try {
                tallerRepository.aceptarInvitacion(firebaseUser, invitacion.taller, invitacion.rol)
                _estado.value = AuthEstado.LoginExitoso(invitacion.taller)
                // Runs only on success, after the state is already LoginExitoso.
                onAceptada()
            } catch (e: Exception) {
                _estado.value = AuthEstado.Error("Error al aceptar la invitacion: ${e.message}")
            }
        }
    }

    fun cerrarSesion() {
        viewModelScope.launch {
            // Idle is set only after signOut returns.
            authRepository.signOut()
            _estado.value = AuthEstado.Idle
        }
    }

    // -------------------------------------------------------------------------
    // Factory
    // -------------------------------------------------------------------------
    companion object {
        fun Factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // The repositories get the application context rather than the context the
                    // caller passed in.
                    val appContext = context.applicationContext
                    val authRepo   = AuthRepository(appContext)
                    val tallerRepo = TallerRepository()
                    // The cast is unchecked, so an AuthViewModel is returned whatever modelClass
                    // is requested.
                    return AuthViewModel(authRepo, tallerRepo) as T
                }
            }
    }
}
