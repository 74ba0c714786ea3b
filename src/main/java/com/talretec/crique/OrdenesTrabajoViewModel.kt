/*
 * Holds the state of a work-order list screen. After inicializar resolves the signed-in user's
 * workshop, it streams that workshop's orders into one StateFlow, and ordenesFiltradas applies the
 * search text and status filter when called. Creating and deleting orders use the workshop id and
 * user data that inicializar stores, so calls made before that resolution finishes send an empty
 * tallerId. Each coroutine catches its exceptions and writes a message into the state's error
 * field, which limpiarError clears.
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

class OrdenesTrabajoViewModel(
    private val authRepository: AuthRepository,
    private val otRepository: OrdenTrabajoRepository
) : ViewModel() {

    private val _estado = MutableStateFlow(OrdenesTrabajoEstado())
    val estado: StateFlow<OrdenesTrabajoEstado> = _estado.asStateFlow()

    /**
     * These start empty and only inicializar fills them. Without a signed-in user, or when no
     * workshop is found, tallerId stays empty.
     */
    private var tallerId: String = ""
    private var usuarioUid: String = ""
    private var usuarioNombre: String = ""

    fun inicializar() {
        // With no signed-in user the method returns before launching anything, so the state keeps
        // its initial values.
        val user = authRepository.getCurrentUser() ?: return
        usuarioUid = user.uid
        usuarioNombre = user.displayName ?: user.email ?: ""

        viewModelScope.launch {
            try {
                val resolucion = authRepository.resolverTallerDelUsuario(user.uid, user.email ?: "")
                // Only an existing owner or employee yields a workshop id. Any other resolution
                // sets an error and ends the coroutine without observing orders.
                tallerId = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                    else -> {
                        _estado.update { it.copy(cargando = false, error = "No se encontró el taller") }
                        return@launch
                    }
                }

                // Observar órdenes en tiempo real
                otRepository.observarOrdenes(tallerId).collect { ordenes ->
                    _estado.update { it.copy(ordenes = ordenes, cargando = false, error = null) }
                }
            } catch (e: Exception) {
                // collect suspends while the stream runs, so this catch covers exceptions from the
                // order stream as well as from the workshop lookup.
                _estado.update { it.copy(cargando = false, error = "Error al cargar: ${e.message}") }
            }
        }
    }

    fun actualizarBusqueda(q: String) {
        _estado.update { it.copy(busqueda = q) }
    }

    fun actualizarFiltroEstado(e: String?) {
        _estado.update { it.copy(filtroEstado = e) }
    }

    /**
     * The result is computed from the current state value on each call and is not exposed as a
     * flow, so callers must call it again after the orders, search or filter change. For example,
     * the query "  ABC " becomes "abc" and matches a client named "Abc Motors". A blank query
     * matches every order.
     */
    fun ordenesFiltradas(): List<OrdenTrabajo> {
        val q = _estado.value.busqueda.trim().lowercase()
        val filtro = _estado.value.filtroEstado
        return _estado.value.ordenes.filter { ot ->
            val coincideBusqueda = if (q.isBlank()) true else {
                ot.clienteNombre.lowercase().contains(q) ||
                        ot.vehiculoPatente.lowercase().contains(q) ||
                        ot.numeroFormateado().lowercase().contains(q)
            }
            // A null filter keeps every status. Otherwise the status must be equal, and the
            // comparison is case-sensitive.
            val coincideEstado = filtro == null || ot.estado == filtro
            coincideBusqueda && coincideEstado
        }
    }

    fun crearOTRapida(
        clienteNombre: String,
        clienteTelefono: String,
        vehiculoPatente: String,
        vehiculoMarca: String,
        vehiculoModelo: String,
        descripcionInicial: String,
        onCreada: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val otId = otRepository.crearOTRapida(
                    tallerId = tallerId,
                    clienteNombre = clienteNombre,
                    clienteTelefono = clienteTelefono,
                    vehiculoPatente = vehiculoPatente,
                    vehiculoMarca = vehiculoMarca,
                    vehiculoModelo = vehiculoModelo,
                    descripcionInicial = descripcionInicial,
                    mecanicoUid = usuarioUid,
                    mecanicoNombre = usuarioNombre
                )
                // onCreada runs only on success, with the id the repository returned. On failure
                // only the error message is set.
                onCreada(otId)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al crear OT: ${e.message}") }
            }
        }
    }

    fun borrarOrden(otId: String) {
        viewModelScope.launch {
            try {
                // This method never edits the order list in the state itself. It only records an
                // error when the repository call throws.
                otRepository.borrarOrden(tallerId, otId)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al borrar: ${e.message}") }
            }
        }
    }

    fun limpiarError() = _estado.update { it.copy(error = null) }

    companion object {
        /**
         * Builds both repositories from the application context instead of the given context, and
         * returns this view model whatever modelClass is requested.
         */
        fun Factory(context: Context) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val ctx = context.applicationContext
                return OrdenesTrabajoViewModel(
                    authRepository = AuthRepository(ctx),
                    otRepository = OrdenTrabajoRepository()
                ) as T
            }
        }
    }
}
