/*
 * Authentication states; stateless phases are singletons, the rest are data classes.
 */
package com.talretec.crique

sealed class AuthEstado {
    object Idle : AuthEstado()
    object Cargando : AuthEstado()
    data class LoginExitoso(val taller: Taller) : AuthEstado()
    /**
     * Carries the taller together with the offered rol.
     */
    data class InvitacionPendiente(val taller: Taller, val rol: String) : AuthEstado()
    object NecesitaOnboarding : AuthEstado()
    data class Error(val mensaje: String) : AuthEstado()
}
