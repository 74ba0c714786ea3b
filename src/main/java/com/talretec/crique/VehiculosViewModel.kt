/*
 * Holds the state of one client's vehicle screen as a StateFlow, and every method changes it
 * through copy updates. inicializar must run first: it resolves the signed-in user's workshop,
 * stores its id, loads the client, then keeps collecting the repository's vehicle stream. The form
 * methods work on vehiculoEnEdicion and modoEdicion. guardarVehiculo and borrarVehiculo write
 * through the stored workshop id and never touch vehiculos, so the list changes only when the
 * observed stream emits.
 */
package com.talretec.crique

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class VehiculosViewModel(
    private val authRepository: AuthRepository,
    private val clienteRepository: ClienteRepository,
    private val vehiculoRepository: VehiculoRepository
) : ViewModel() {

    private val _estado = MutableStateFlow(VehiculosEstado())
    val estado: StateFlow<VehiculosEstado> = _estado.asStateFlow()

    /**
     * Stays empty until inicializar resolves a workshop; save and delete pass whatever value it
     * holds when they are called.
     */
    private var tallerId: String = ""

    // The client being observed; a new inicializar stops the previous client's listener.
    private var observacion: Job? = null

    fun inicializar(clienteId: String) {
        // With no user, only an error is set and no coroutine starts, so any earlier observation
        // keeps running because the cancel below is never reached.
        val usuario = authRepository.getCurrentUser() ?: run {
            _estado.update { it.copy(error = "Sesion expirada", cargando = false) }
            return
        }

        // Cancelling before launching keeps a single collector writing vehiculos when inicializar
        // is called again.
        observacion?.cancel()
        observacion = viewModelScope.launch {
            try {
                // 1. Resolver el taller del usuario actual
                val resolucion = authRepository.resolverTallerDelUsuario(usuario.uid, usuario.email ?: "")
                // Only the owner and employee results yield a workshop id; any other resolution
                // ends the job with an error.
                val tid = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                    else -> {
                        _estado.update { it.copy(error = "No se encontro el taller", cargando = false) }
                        return@launch
                    }
                }
                tallerId = tid

                // 2. Cargar el cliente
                val cliente = clienteRepository.obtenerCliente(tid, clienteId)
                if (cliente == null) {
                    _estado.update { it.copy(error = "No se encontro el cliente", cargando = false) }
                    return@launch
                }
                _estado.update { it.copy(cliente = cliente) }

                // 3. Observar vehiculos del cliente
                vehiculoRepository.observarVehiculosDeCliente(tid, clienteId).collect { lista ->
                    _estado.update {
                        it.copy(vehiculos = lista, cargando = false, error = null)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a later inicializar or the ViewModel being cleared stops the
                // job instead of showing it as a load error.
                throw e
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al cargar: ${e.message}", cargando = false) }
            }
        }
    }

    fun abrirFormularioNuevo() {
        // Does nothing until a client has loaded; the new vehicle starts prefilled with that
        // client's id and full name.
        val cliente = _estado.value.cliente ?: return
        _estado.update {
            it.copy(
                vehiculoEnEdicion = Vehiculo(
                    clienteId = cliente.id,
                    clienteNombre = cliente.nombreCompleto
                ),
                modoEdicion = false
            )
        }
    }

    fun abrirFormularioEditar(vehiculo: Vehiculo) {
        _estado.update {
            it.copy(
                vehiculoEnEdicion = vehiculo,
                modoEdicion = true
            )
        }
    }

    fun actualizarCampoVehiculo(actualizar: (Vehiculo) -> Vehiculo) {
        // The lambda runs only while a form is open; with none open the field stays null.
        _estado.update { it.copy(vehiculoEnEdicion = it.vehiculoEnEdicion?.let(actualizar)) }
    }

    fun guardarVehiculo(onExito: () -> Unit) {
        // Returns silently with no open form or no user. The checks then run in the order patente,
        // marca, modelo, and only the first blank field is reported.
        val vehiculo = _estado.value.vehiculoEnEdicion ?: return
        val uid = authRepository.getCurrentUser()?.uid ?: return
        if (vehiculo.patente.isBlank()) {
            _estado.update { it.copy(error = "La patente es obligatoria") }
            return
        }
        if (vehiculo.marca.isBlank()) {
            _estado.update { it.copy(error = "La marca es obligatoria") }
            return
        }
        if (vehiculo.modelo.isBlank()) {
            _estado.update { it.copy(error = "El modelo es obligatorio") }
            return
        }

        viewModelScope.launch {
            _estado.update { it.copy(guardando = true, error = null) }
            try {
                // The mode chooses update or create, and only create receives the user's uid.
                if (_estado.value.modoEdicion) {
                    vehiculoRepository.actualizarVehiculo(tallerId, vehiculo)
                } else {
                    vehiculoRepository.crearVehiculo(tallerId, vehiculo, uid)
                }
                // On success the form closes before onExito runs; on failure the form keeps its
                // data so the user can retry.
                _estado.update { it.copy(guardando = false, vehiculoEnEdicion = null, modoEdicion = false) }
                onExito()
            } catch (e: Exception) {
                _estado.update { it.copy(guardando = false, error = "Error al guardar: ${e.message}") }
            }
        }
    }

    fun borrarVehiculo(vehiculo: Vehiculo) {
        viewModelScope.launch {
            try {
                // Failures only set error, since the list follows the observed stream rather than
                // a local removal.
                vehiculoRepository.borrarVehiculo(tallerId, vehiculo.clienteId, vehiculo.id)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al borrar: ${e.message}") }
            }
        }
    }

    fun cancelarFormulario() {
        _estado.update { it.copy(vehiculoEnEdicion = null, modoEdicion = false) }
    }

    fun limpiarError() {
        _estado.update { it.copy(error = null) }
    }

    companion object {
        /**
         * Ignores modelClass and always builds a VehiculosViewModel, giving AuthRepository the
         * application context instead of the one passed in.
         */
        fun Factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val app = context.applicationContext
                return VehiculosViewModel(
                    authRepository = AuthRepository(app),
                    clienteRepository = ClienteRepository(),
                    vehiculoRepository = VehiculoRepository()
                ) as T
            }
        }
    }
}
