/*
 * Keeps the whole onboarding form in one StateFlow, and every setter replaces one field by copying
 * the current state inside update. crearTaller reads a snapshot of that state and checks the name
 * and the session before anything else. It then writes in viewModelScope, and the result ends in
 * either crearExito plus the callback or an errorMensaje that limpiarError clears.
 */
package com.talretec.crique

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Orquesta el onboarding en 3 pasos: datos del taller (obligatorios) y
 * datos fiscales y bancarios (opcionales, solo se guardan si hay alguno
 * relleno).
 */
class OnboardingViewModel(
    private val authRepository: AuthRepository,
    private val tallerRepository: TallerRepository
) : ViewModel() {

    /**
     * Only this class writes here; the UI observes the read-only estado view below.
     */
    private val _estado = MutableStateFlow(OnboardingEstado())
    val estado: StateFlow<OnboardingEstado> = _estado.asStateFlow()

    /** El paso actual se mantiene entre 1 y 3. */
    fun avanzarPaso() = _estado.update {
        // Going forward from 2 gives 3, and going forward again from 3 stays at 3.
        it.copy(pasoActual = (it.pasoActual + 1).coerceAtMost(3))
    }

    fun retrocederPaso() = _estado.update {
        // At step 1, 1 - 1 = 0 is raised back to 1, so the step never drops below 1.
        it.copy(pasoActual = (it.pasoActual - 1).coerceAtLeast(1))
    }

    // Datos del taller
    fun actualizarNombreTaller(valor: String) = _estado.update { it.copy(nombreTaller = valor) }
    fun actualizarDireccion(valor: String) = _estado.update { it.copy(direccion = valor) }
    fun actualizarCiudad(valor: String) = _estado.update { it.copy(ciudad = valor) }
    fun actualizarProvincia(valor: String) = _estado.update { it.copy(provincia = valor) }
    fun actualizarTelefono(valor: String) = _estado.update { it.copy(telefono = valor) }

    // Datos fiscales y bancarios (opcionales)
    fun actualizarCuit(valor: String) = _estado.update { it.copy(cuit = valor) }
    fun actualizarRazonSocial(valor: String) = _estado.update { it.copy(razonSocial = valor) }
    fun actualizarAliasMp(valor: String) = _estado.update { it.copy(aliasMercadoPago = valor) }
    fun actualizarCbu(valor: String) = _estado.update { it.copy(cbu = valor) }
    fun actualizarTitularCuenta(valor: String) = _estado.update { it.copy(titularCuenta = valor) }
    fun actualizarBanco(valor: String) = _estado.update { it.copy(banco = valor) }

    /**
     * Resets only the message and leaves the field values and the current step as they are.
     */
    fun limpiarError() = _estado.update { it.copy(errorMensaje = null) }

    /**
     * Crea el taller y, si hay alguno relleno, guarda los datos fiscales
     * y bancarios. onExito SOLO se dispara cuando las escrituras
     * terminaron bien; si algo falla, el error queda en el estado.
     *
     * Si el nombre del taller está vacío → falla inmediato con mensaje.
     */
    fun crearTaller(onExito: () -> Unit) {
        // A single snapshot is used for every later check and write, so edits made while the
        // coroutine runs are not saved.
        val datos = _estado.value

        // A name made only of spaces counts as empty, and the early return leaves isLoading
        // untouched.
        if (datos.nombreTaller.isBlank()) {
            _estado.update { it.copy(errorMensaje = "El nombre del taller es obligatorio") }
            return
        }

        // With no signed-in user, nothing is launched and only the message is set.
        val usuario = authRepository.currentUser
            ?: run {
                _estado.update { it.copy(errorMensaje = "Sesion expirada, volvé a iniciar sesion") }
                return
            }

        viewModelScope.launch {
            // Any earlier error is removed when loading starts, so a stale message is not shown
            // during the new attempt.
            _estado.update { it.copy(isLoading = true, errorMensaje = null) }
            try {
                // The optional write below runs only if this call returns without throwing.
                tallerRepository.crearTallerNuevo(
                    firebaseUser = usuario,
                    nombreTaller = datos.nombreTaller.trim(),
                    direccion = datos.direccion.trim(),
                    telefono = datos.telefono.trim(),
                    ciudad = datos.ciudad.trim(),
                    provincia = datos.provincia.trim()
                )
                // Guardar datos fiscales/bancarios opcionales SOLO si hay alguno relleno.
                if (datos.cuit.isNotBlank() ||
                    datos.razonSocial.isNotBlank() ||
                    datos.aliasMercadoPago.isNotBlank() ||
                    datos.cbu.isNotBlank() ||
                    datos.titularCuenta.isNotBlank() ||
                    datos.banco.isNotBlank()
                ) {
                    // If this call throws, the catch branch still runs and onExito is skipped,
                    // even though crearTallerNuevo had already returned.
                    tallerRepository.actualizarDatosExtras(
                        usuario.uid,
                        datos.cuit.trim(),
                        datos.razonSocial.trim(),
                        datos.aliasMercadoPago.trim(),
                        datos.cbu.trim(),
                        datos.titularCuenta.trim(),
                        datos.banco.trim()
                    )
                }
                // The state is set before the callback, so the caller already sees loading as
                // false and crearExito as true.
                _estado.update { it.copy(isLoading = false, crearExito = true) }
                onExito()
            } catch (e: Exception) {
                // Any Exception from either repository call ends here; loading is switched off and
                // crearExito stays false.
                _estado.update {
                    it.copy(
                        isLoading = false,
                        errorMensaje = "Error al crear el taller: ${e.message}"
                    )
                }
            }
        }
    }

    companion object {
        /**
         * The requested modelClass is ignored and an OnboardingViewModel is always built, taking
         * the application context rather than the given one.
         */
        fun Factory(context: Context) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                OnboardingViewModel(
                    AuthRepository(context.applicationContext),
                    TallerRepository()
                ) as T
        }
    }
}
