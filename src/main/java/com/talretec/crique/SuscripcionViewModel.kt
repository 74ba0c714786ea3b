package com.talretec.crique

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel para el flujo de suscripcion.
 *
 * Flujo:
 *   1. iniciarPago(tallerId, planId, usarSandbox)
 *   2. Se llama a la Cloud Function crearSuscripcion
 *   3. estado.urlPago contiene la URL de pago (sandbox o produccion)
 *   4. consumirUrlPago() resetea la URL despues de abrirla
 */
class SuscripcionViewModel : ViewModel() {

    private val repo = SuscripcionRepository()

    data class Estado(
        val cargando: Boolean = false,
        val urlPago: String? = null,
        val error: String? = null,
        val mensajeExito: String? = null
    )

    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    /**
     * Inicia el checkout.
     *
     * @param tallerId ID del taller
     * @param planId   Plan elegido
     * @param usarSandbox true = sandboxInitPoint (test), false = initPoint (produccion)
     */
    fun iniciarPago(tallerId: String, planId: String, usarSandbox: Boolean = false) {
        viewModelScope.launch {
            // A fresh Estado drops any earlier URL, error or success message while the call runs.
            _estado.value = Estado(cargando = true)

            val result = repo.crearSuscripcion(tallerId, planId)

            result.onSuccess { pago ->
                val url = if (usarSandbox && pago.sandboxInitPoint.isNotBlank())
                    pago.sandboxInitPoint
                else
                    pago.initPoint

                // If both URLs are blank after the fallback, the result is an error, never an
                // empty urlPago.
                if (url.isNotBlank()) {
                    _estado.value = Estado(urlPago = url)
                } else {
                    _estado.value = Estado(error = "No se recibió URL de pago")
                }
            }
            // Only one of onSuccess and onFailure runs for a given Result.
            result.onFailure { e ->
                _estado.value = Estado(error = e.message ?: "Error al crear el pago")
            }
        }
    }

    /** Cancela la suscripcion activa del taller. */
    fun cancelarSuscripcion(tallerId: String) {
        viewModelScope.launch {
            _estado.value = Estado(cargando = true)
            val result = repo.cancelarSuscripcion(tallerId)
            result.onSuccess { mensaje ->
                _estado.value = Estado(mensajeExito = mensaje)
            }
            result.onFailure { e ->
                _estado.value = Estado(error = e.message ?: "Error al cancelar")
            }
        }
    }

    /** Resetea la URL de pago una vez abierta. */
    fun consumirUrlPago() {
        // StateFlow hands its latest value to every new collector, so the URL is cleared to keep
        // checkout from opening twice; the other fields are kept.
        _estado.value = _estado.value.copy(urlPago = null)
    }

    /** Limpia el mensaje de error. */
    fun limpiarError() {
        _estado.value = _estado.value.copy(error = null)
    }

    /** Limpia el mensaje de exito tras cancelar. */
    fun limpiarMensajeExito() {
        _estado.value = _estado.value.copy(mensajeExito = null)
    }
}
