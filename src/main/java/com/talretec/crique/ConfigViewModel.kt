package com.talretec.crique

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel de la pantalla de configuración del taller.
 *
 * Responsabilidades:
 * - Resolver el tallerId del usuario autenticado con AuthRepository.resolverTallerDelUsuario.
 * - Cargar y exponer los valores actuales (solo en [inicializar]).
 * - Mantener los cambios del usuario en memoria durante la sesión (hayDatosPendientes).
 * - Persistir los valores al llamar [guardar] con todos los datos de golpe.
 */
class ConfigViewModel(
    private val authRepository: AuthRepository,
    private val configRepository: ConfigTallerRepository
) : ViewModel() {

    private val _estado = MutableStateFlow(ConfigEstado())
    val estado: StateFlow<ConfigEstado> = _estado.asStateFlow()

    // ID del taller resuelto al inicializar; se usa en las operaciones del repositorio
    private var tallerId: String = ""

    /**
     * Resuelve el tallerId del usuario autenticado y carga
     * el valor-hora y los multiplicadores.
     *
     * Si no encuentra taller, emite error para mostrar
     * el mensaje correcto en pantalla.
     */
    fun inicializar() {
        // Without an authenticated user this returns before launching, so no error is emitted and
        // the state is left as it was.
        val firebaseUser = authRepository.currentUser ?: return
        viewModelScope.launch {
            try {
                val tallerAnterior = tallerId
                // Dueños y empleados existentes usan el taller resuelto
                tallerId = when (val resultado = authRepository.resolverTallerDelUsuario(firebaseUser.uid, firebaseUser.email ?: "")) {
                    is ResultadoResolucion.DuenoExistente -> resultado.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resultado.taller.id
                    else -> {
                        _estado.update { it.copy(error = "No se encontró el taller") }
                        // tallerId keeps its previous value (blank on a first call), so guardar
                        // does nothing afterwards.
                        return@launch
                    }
                }
                // Carga única: los cambios posteriores viven solo en _estado, también cuando la
                // pantalla se vuelve a mostrar para el mismo taller
                if (_estado.value.hayDatosPendientes && tallerId == tallerAnterior) return@launch
                val valorHora = configRepository.obtenerValorHora(tallerId)
                val multiplicadores = configRepository.obtenerMultiplicadores(tallerId)
                _estado.update { it.copy(cargando = false, valorHora = valorHora, multiplicadores = multiplicadores, hayDatosPendientes = false) }
            } catch (e: Exception) {
                _estado.update { it.copy(cargando = false, error = "Error al cargar: ${e.message}") }
            }
        }
    }

    /** Actualiza el valor-hora en memoria y marca la sesión como "con datos pendientes". */
    fun actualizarValorHora(nuevoValor: Double) {
        _estado.update { it.copy(valorHora = nuevoValor, hayDatosPendientes = true) }
    }

    /**
     * Actualiza un multiplicador puntual (por tipo de vehículo) en memoria.
     */
    fun actualizarMultiplicador(tipo: String, nuevoValor: Double) {
        _estado.update { estadoActual ->
            val nuevoMap = estadoActual.multiplicadores.toMutableMap()
            nuevoMap[tipo] = nuevoValor
            estadoActual.copy(multiplicadores = nuevoMap, hayDatosPendientes = true)
        }
    }

    /** Restaura todos los multiplicadores a sus valores por defecto sin guardar. */
    fun restaurarMultiplicadoresPorDefecto() {
        _estado.update {
            // Later edits copy this map with toMutableMap, so the shared default is never
            // modified.
            it.copy(multiplicadores = TipoVehiculo.MULTIPLICADORES_DEFAULT, hayDatosPendientes = true)
        }
    }

    /**
     * Persiste todos los valores actuales del estado de una sola vez, en secuencia.
     * Al completar, limpia hayDatosPendientes y llama al callback onExito.
     *
     * @param onExito Callback invocado tras guardar correctamente.
     */
    fun guardar(onExito: () -> Unit) {
        // No taller resolved means no write, no error and no onExito call.
        if (tallerId.isBlank()) return
        viewModelScope.launch {
            _estado.update { it.copy(guardando = true, error = null) }
            try {
                // One snapshot is taken so both writes use values from the same state.
                val actual = _estado.value
                // Escritura secuencial: primero el valor-hora, luego los multiplicadores
                configRepository.actualizarValorHora(tallerId, actual.valorHora)
                // If this write fails after the valor-hora write succeeded, the valor-hora is
                // already stored while hayDatosPendientes stays true.
                configRepository.actualizarMultiplicadores(tallerId, actual.multiplicadores)
                _estado.update { it.copy(guardando = false, hayDatosPendientes = false) }
                // Runs only after both writes have finished without an exception.
                onExito()
            } catch (e: Exception) {
                _estado.update { it.copy(guardando = false, error = "Error al guardar: ${e.message}") }
            }
        }
    }

    /** Limpia el mensaje de error del estado. */
    fun limpiarError() {
        _estado.update { it.copy(error = null) }
    }

    /**
     * Factory para inyectar manualmente las dependencias del ViewModel.
     * AuthRepository recibe el applicationContext.
     */
    companion object {
        fun Factory(context: Context) = object : ViewModelProvider.Factory {
            // The cast is unchecked because modelClass is ignored and a ConfigViewModel is always
            // built.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The application context is passed so the repository does not hold on to an
                // Activity.
                val appContext = context.applicationContext
                return ConfigViewModel(
                    authRepository = AuthRepository(appContext),
                    configRepository = ConfigTallerRepository()
                ) as T
            }
        }
    }
}
