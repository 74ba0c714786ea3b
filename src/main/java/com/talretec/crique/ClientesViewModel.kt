/*
 * Keeps the state of a workshop's client screen in one StateFlow and changes it through copies of
 * ClientesEstado. inicializar must run first: it resolves the signed-in user's workshop, stores
 * its id in tallerId, and then collects the client stream into the state for as long as
 * viewModelScope lives. Search, form and error functions only rewrite fields of the state.
 * guardarCliente and borrarCliente send the stored tallerId to ClienteRepository, and tallerId
 * stays empty until resolution succeeds.
 */
package com.talretec.crique

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// --- ViewModel de clientes ---

class ClientesViewModel(
    private val authRepository: AuthRepository,
    private val clienteRepository: ClienteRepository,
) : ViewModel() {

    private val _estado = MutableStateFlow(ClientesEstado())
    val estado: StateFlow<ClientesEstado> = _estado.asStateFlow()

    /**
     * Empty until inicializar resolves the workshop; save and delete read it.
     */
    private var tallerId = ""

    fun inicializar() {
        val currentUser: FirebaseUser? = authRepository.currentUser
        if (currentUser == null) {
            _estado.update { it.copy(error = "Sesion expirada") }
            return
        }

        viewModelScope.launch {
            try {
                val resolucion = authRepository.resolverTallerDelUsuario(
                    currentUser.uid, currentUser.email ?: ""
                )
                // Only the owner and employee results yield an id; any other result sets an error
                // and ends the coroutine before any collection starts.
                tallerId = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                    else -> {
                        _estado.update { it.copy(error = "No se encontro el taller") }
                        return@launch
                    }
                }

                // collect keeps suspending while the flow emits, so each emission replaces the
                // list, clears cargando and wipes any earlier error.
                clienteRepository.observarClientes(tallerId).collect { clientes ->
                    _estado.update {
                        it.copy(
                            clientes = clientes,
                            cargando = false,
                            error = null,
                        )
                    }
                }
            } catch (e: Exception) {
                // Catches failures from both resolution and the stream; once one is caught, the
                // list stops updating.
                _estado.update {
                    it.copy(cargando = false, error = "Error al cargar clientes: ${e.message}")
                }
            }
        }
    }

    // --- Busqueda ---

    fun actualizarBusqueda(query: String) {
        _estado.update { it.copy(busqueda = query) }
    }

    fun clientesFiltrados(): List<Cliente> {
        // For example, "  Ana " becomes "ana". Name and email are lowercased before matching,
        // while dni, cuitCuil and telefono are matched as stored against the lowercased query.
        val query = _estado.value.busqueda.trim().lowercase()
        // A blank query shows the full list unfiltered.
        if (query.isBlank()) return _estado.value.clientes
        return _estado.value.clientes.filter { c ->
            c.nombreCompleto.lowercase().contains(query) ||
                c.dni.contains(query) ||
                c.cuitCuil.contains(query) ||
                c.telefono.contains(query) ||
                c.email.lowercase().contains(query)
        }
    }

    // --- Formulario ---

    fun abrirFormularioNuevo() {
        _estado.update { it.copy(clienteEnEdicion = Cliente(), modoEdicion = false) }
    }

    fun abrirFormularioEditar(cliente: Cliente) {
        _estado.update { it.copy(clienteEnEdicion = cliente, modoEdicion = true) }
    }

    /**
     * With no form open, clienteEnEdicion stays null and actualizar is never called.
     */
    fun actualizarCampoCliente(actualizar: (Cliente) -> Cliente) {
        _estado.update { state ->
            state.copy(clienteEnEdicion = state.clienteEnEdicion?.let(actualizar))
        }
    }

    fun guardarCliente(onExito: () -> Unit) {
        // Returns without any message when no form is open or no user is signed in.
        val cliente = _estado.value.clienteEnEdicion ?: return
        val currentUser = authRepository.currentUser ?: return

        // Validaciones
        if (cliente.esEmpresa) {
            if (cliente.razonSocial.isBlank()) {
                _estado.update { it.copy(error = "La razon social es obligatoria") }
                return
            }
        } else {
            // A person needs only one of the two fields, so a blank nombre with apellido "Paz"
            // passes.
            if (cliente.nombre.isBlank() && cliente.apellido.isBlank()) {
                _estado.update { it.copy(error = "Nombre o apellido es obligatorio") }
                return
            }
        }

        viewModelScope.launch {
            _estado.update { it.copy(guardando = true, error = null) }
            try {
                // modoEdicion is read when the save runs: edit mode updates the client, otherwise
                // a new client is created with the user's uid.
                if (_estado.value.modoEdicion) {
                    clienteRepository.actualizarCliente(tallerId, cliente)
                } else {
                    clienteRepository.crearCliente(tallerId, cliente, currentUser.uid)
                }
                // The form closes and onExito runs only if the repository call returned without
                // throwing.
                _estado.update { it.copy(guardando = false, clienteEnEdicion = null, modoEdicion = false) }
                onExito()
            } catch (e: Exception) {
                _estado.update { it.copy(guardando = false, error = "Error al guardar: ${e.message}") }
            }
        }
    }

    fun borrarCliente(clienteId: String) {
        viewModelScope.launch {
            try {
                // Nothing is removed locally; the list changes only when the observed stream emits
                // again.
                clienteRepository.borrarCliente(tallerId, clienteId)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al borrar: ${e.message}") }
            }
        }
    }

    fun cancelarFormulario() {
        _estado.update { it.copy(clienteEnEdicion = null, modoEdicion = false) }
    }

    fun limpiarError() {
        _estado.update { it.copy(error = null) }
    }

    // --- Factory ---

    companion object {
        fun Factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because create ignores modelClass and always builds a
                // ClientesViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Passes the application context so the repository does not hold on to a
                    // screen's context.
                    val appContext = context.applicationContext
                    return ClientesViewModel(
                        authRepository = AuthRepository(appContext),
                        clienteRepository = ClienteRepository(),
                    ) as T
                }
            }
    }
}
