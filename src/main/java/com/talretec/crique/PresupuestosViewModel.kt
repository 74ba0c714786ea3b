/*
 * Holds the budget-list screen state for the signed-in user's workshop in one StateFlow that the
 * UI observes. inicializar finds the workshop for the current user, stores its id, then feeds the
 * repository's live budget stream into that state. Search text and status filter sit beside the
 * list, and presupuestosFiltrados applies them on request. The write methods pass tallerId and the
 * user's uid and name to PresupuestoRepository and only write back an error message, since list
 * changes arrive through the same stream.
 */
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

class PresupuestosViewModel(
    private val authRepository: AuthRepository,
    private val presupuestoRepository: PresupuestoRepository
) : ViewModel() {

    /**
     * Every change goes through update, which applies each copy against the latest value so
     * concurrent writers don't overwrite each other's fields.
     */
    private val _estado = MutableStateFlow(PresupuestosEstado())
    val estado: StateFlow<PresupuestosEstado> = _estado.asStateFlow()

    /**
     * Set by inicializar. The action methods read whatever value is stored when they are called,
     * so they depend on inicializar having run first.
     */
    private var tallerId: String = ""
    private var usuarioUid: String = ""
    private var usuarioNombre: String = ""

    fun getTallerIdActual(): String = tallerId

    fun inicializar() {
        // Resolver taller y observar presupuestos
        val firebaseUser = authRepository.getCurrentUser() ?: return
        usuarioUid = firebaseUser.uid
        // The display name falls back to the email, then to an empty string.
        usuarioNombre = firebaseUser.displayName ?: firebaseUser.email ?: ""

        viewModelScope.launch {
            try {
                val resolucion = authRepository.resolverTallerDelUsuario(
                    firebaseUser.uid, firebaseUser.email ?: ""
                )

                // Only an existing owner or employee continues. Any other result stops loading
                // with an error and starts no subscription.
                val tallerDoc = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente   -> resolucion.taller
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller
                    else -> {
                        _estado.update { it.copy(cargando = false, error = "No se encontró el taller") }
                        return@launch
                    }
                }

                // Stored before collection starts. collect then suspends for as long as the stream
                // stays open, so this coroutine keeps running and each emission replaces the list
                // and clears any error.
                tallerId = tallerDoc.id

                // Observar presupuestos en tiempo real — se actualiza automáticamente
                presupuestoRepository.observarPresupuestos(tallerId)
                    .collect { presupuestos ->
                        _estado.update { it.copy(presupuestos = presupuestos, cargando = false, error = null) }
                    }
            } catch (e: Exception) {
                // Catches failures from resolving the workshop or from the stream. Nothing here
                // restarts the subscription.
                _estado.update { it.copy(cargando = false, error = "Error al cargar: ${e.message}") }
            }
        }
    }

    fun actualizarBusqueda(query: String) {
        _estado.update { it.copy(busqueda = query) }
    }

    fun actualizarFiltroEstado(estado: String?) {
        _estado.update { it.copy(filtroEstado = estado) }
    }

    /**
     * Filtered from the current snapshot on each call and not stored. For example, the query "
     * AB12 " becomes "ab12" and matches a budget whose client name, plate or formatted number
     * contains it. Both the search and the status condition must hold.
     */
    fun presupuestosFiltrados(): List<Presupuesto> {
        val q = _estado.value.busqueda.trim().lowercase()
        val filtroEstado = _estado.value.filtroEstado
        return _estado.value.presupuestos.filter { p ->
            val matchBusqueda = q.isBlank() ||
                    p.clienteNombre.lowercase().contains(q) ||
                    p.vehiculoPatente.lowercase().contains(q) ||
                    p.numeroFormateado().contains(q)
            // A null filter accepts every status. Otherwise the status must equal the filter
            // string exactly.
            val matchEstado = filtroEstado == null || p.estado == filtroEstado
            matchBusqueda && matchEstado
        }
    }

    /**
     * Leaves the local list unchanged. The new status shows up when the observed stream emits.
     */
    fun cambiarEstado(presupuestoId: String, nuevoEstado: String) {
        viewModelScope.launch {
            try {
                presupuestoRepository.cambiarEstado(
                    tallerId, presupuestoId, nuevoEstado, usuarioUid, usuarioNombre
                )
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al cambiar estado: ${e.message}") }
            }
        }
    }

    /**
     * As with cambiarEstado, only a failure changes local state.
     */
    fun registrarCobro(presupuestoId: String, metodoPago: String, montoCobrado: Double, notas: String) {
        viewModelScope.launch {
            try {
                presupuestoRepository.registrarCobro(
                    tallerId, presupuestoId, metodoPago, montoCobrado, notas
                )
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al registrar cobro: ${e.message}") }
            }
        }
    }

    fun borrarPresupuesto(presupuestoId: String) {
        viewModelScope.launch {
            try {
                presupuestoRepository.borrarPresupuesto(tallerId, presupuestoId)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al borrar: ${e.message}") }
            }
        }
    }

    fun limpiarError() {
        _estado.update { it.copy(error = null) }
    }

    companion object {
        /**
         * Each created instance gets new repositories. applicationContext keeps the Activity
         * context from being held. The result is cast to whatever type modelClass asks for.
         */
        fun Factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PresupuestosViewModel(
                        AuthRepository(context.applicationContext),
                        PresupuestoRepository()
                    ) as T
            }
    }
}
