package com.talretec.crique

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel para el detalle de una OT.
 *
 * Cubre:
 * - Bitácora y fotos de la OT
 * - Agregado de items extra (desde catálogo o manual)
 * - Eliminación de items extra
 * - Edición y guardado de las notas finales
 * - Cambio de estado y finalización con descuento de stock
 */
class OrdenTrabajoDetalleViewModel(
    private val authRepository: AuthRepository,
    internal val otRepository: OrdenTrabajoRepository,
    private val catalogoRepository: CatalogoRepository,
    private val configRepository: ConfigTallerRepository,
    private val perfilRepository: PerfilTallerRepository,
    private val clienteRepository: ClienteRepository,
    internal val repuestoRepository: RepuestoRepository,
    internal val movimientoStockRepository: MovimientoStockRepository
) : ViewModel() {

    private val _estado = MutableStateFlow(OrdenTrabajoDetalleEstado())
    val estado: StateFlow<OrdenTrabajoDetalleEstado> = _estado.asStateFlow()

    /**
     * These stay empty until inicializar succeeds. obtenerTallerActual checks tallerId for this.
     */
    private var tallerId: String = ""
    private var usuarioUid: String = ""
    private var usuarioNombre: String = ""
    private var otId: String = ""

    fun inicializar(otIdParam: String) {
        // With no signed-in user this returns without touching the state, and every later call
        // runs with the empty ids below.
        val firebaseUser = authRepository.getCurrentUser() ?: return
        usuarioUid = firebaseUser.uid
        usuarioNombre = firebaseUser.displayName ?: firebaseUser.email ?: ""
        otId = otIdParam

        viewModelScope.launch {
            try {
                val resultado = authRepository.resolverTallerDelUsuario(
                    firebaseUser.uid, firebaseUser.email ?: ""
                )
                // Only an owner or an employee resolves a workshop. For any other result an error
                // is set and the rate and multipliers are not loaded.
                tallerId = when (resultado) {
                    is ResultadoResolucion.DuenoExistente -> resultado.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resultado.taller.id
                    else -> {
                        _estado.update { it.copy(cargando = false, error = "No se encontró el taller") }
                        return@launch
                    }
                }

                // cargarOrden catches its own exceptions, so the hourly rate and multipliers below
                // are loaded even when the order fails to load. tallerId must be assigned before
                // this call.
                cargarOrden()

                // Until this update runs, agregarItemExtraDeCatalogo prices items with the default
                // valorHora and multiplicadores held in the state.
                _estado.update {
                    it.copy(
                        valorHora = configRepository.obtenerValorHora(tallerId),
                        multiplicadores = configRepository.obtenerMultiplicadores(tallerId)
                    )
                }

            } catch (e: Exception) {
                _estado.update { it.copy(cargando = false, error = "Error al cargar: ${e.message}") }
            }
        }
    }

    /**
     * Errors are caught here, so callers never see a reload failure. Their own catch only covers
     * their repository call. cargando is cleared on both paths.
     */
    private suspend fun cargarOrden() {
        try {
            val orden = otRepository.obtenerOrden(tallerId, otId)
            _estado.update { it.copy(orden = orden, cargando = false) }
        } catch (e: Exception) {
            _estado.update { it.copy(cargando = false, error = "Error: ${e.message}") }
        }
    }

    fun recargar() {
        viewModelScope.launch { cargarOrden() }
    }

    /**
     * Obtiene los datos del taller actual, o null si no hay taller o falla la carga.
     */
    suspend fun obtenerTallerActual(): Taller? {
        // A blank id means inicializar has not resolved a workshop yet.
        if (tallerId.isBlank()) return null
        return try {
            perfilRepository.obtenerTaller(tallerId)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Obtiene el teléfono ACTUAL del cliente desde la colección de clientes.
     * Si la OT no tiene cliente asociado, el cliente no se encuentra, no tiene
     * teléfono o la consulta falla, devuelve el teléfono guardado en la OT.
     */
    suspend fun obtenerTelefonoActualCliente(): String {
        // Returns an empty string when no order is loaded. In every other fallback case it returns
        // the phone stored on the order.
        val ord = _estado.value.orden ?: return ""
        if (ord.clienteId.isBlank()) return ord.clienteTelefono
        return try {
            val cliente = clienteRepository.obtenerCliente(tallerId, ord.clienteId)
            cliente?.telefono?.takeIf { it.isNotBlank() } ?: ord.clienteTelefono
        } catch (e: Exception) {
            ord.clienteTelefono
        }
    }

    /**
     * Agrega una entrada a la BITÁCORA de la OT.
     */
    fun agregarEntradaBitacora(texto: String) {
        if (texto.isBlank()) return
        viewModelScope.launch {
            try {
                otRepository.agregarEntradaBitacora(
                    tallerId, otId, texto, usuarioUid, usuarioNombre
                )
                cargarOrden()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al agregar entrada: ${e.message}") }
            }
        }
    }

    fun borrarEntradaBitacora(entradaId: String) {
        viewModelScope.launch {
            try {
                otRepository.borrarEntradaBitacora(tallerId, otId, entradaId)
                cargarOrden()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al borrar: ${e.message}") }
            }
        }
    }

    /**
     * Sube una foto a la OT.
     */
    fun subirFoto(uri: Uri) {
        viewModelScope.launch {
            _estado.update { it.copy(subiendoFoto = true, error = null) }
            try {
                otRepository.subirFoto(tallerId, otId, uri)
                cargarOrden()
            } catch (e: Exception) {
                _estado.update { it.copy(subiendoFoto = false, error = "Error al subir foto: ${e.message}") }
                return@launch
            }
            _estado.update { it.copy(subiendoFoto = false) }
        }
    }

    fun quitarFoto(url: String) {
        viewModelScope.launch {
            try {
                otRepository.quitarFoto(tallerId, otId, url)
                cargarOrden()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al quitar foto: ${e.message}") }
            }
        }
    }

    /**
     * Agrega un item extra desde el CATÁLOGO.
     */
    fun agregarItemExtraDeCatalogo(itemCat: ItemCatalogo) {
        val ord = _estado.value.orden ?: return
        // Catalog items are always added with 1.0 as the last argument.
        val item = ItemPresupuesto.desdeCatalogo(
            itemCat,
            _estado.value.valorHora,
            ord.vehiculoTipo,
            _estado.value.multiplicadores,
            1.0
        )
        viewModelScope.launch {
            try {
                otRepository.agregarItemExtra(tallerId, otId, item)
                cargarOrden()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al agregar item: ${e.message}") }
            }
        }
    }

    /**
     * Agrega un item extra MANUAL (repuesto con precio fijo).
     */
    fun agregarItemExtraManual(descripcion: String, precio: Double) {
        // Both a zero price and a negative price are rejected.
        if (descripcion.isBlank() || precio <= 0) return
        // The arguments are positional, so their order must match the ItemPresupuesto constructor.
        val item = ItemPresupuesto(
            "",
            descripcion,
            "Extra",
            "repuesto",
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            1.0,
            precio,
            precio,
            "precio_fijo"
        )
        viewModelScope.launch {
            try {
                otRepository.agregarItemExtra(tallerId, otId, item)
                cargarOrden()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al agregar item: ${e.message}") }
            }
        }
    }

    /**
     * Elimina un item extra por índice.
     */
    fun quitarItemExtra(indice: Int) {
        viewModelScope.launch {
            try {
                otRepository.quitarItemExtra(tallerId, otId, indice)
                cargarOrden()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al quitar: ${e.message}") }
            }
        }
    }

    /**
     * Actualiza las notas finales localmente.
     */
    fun actualizarNotasFinales(notas: String) {
        // This is local only. Nothing is persisted until guardarNotasFinales. It does nothing if
        // no order is loaded.
        _estado.update {
            it.copy(orden = it.orden?.copy(notasFinales = notas))
        }
    }

    /**
     * Guarda las notas finales en el repositorio.
     */
    fun guardarNotasFinales() {
        val ord = _estado.value.orden ?: return
        // Null notes are not saved, but an empty string is. No reload follows a successful save.
        val notas = ord.notasFinales ?: return
        viewModelScope.launch {
            try {
                otRepository.actualizarNotasFinales(tallerId, otId, notas)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al guardar notas: ${e.message}") }
            }
        }
    }

    /**
     * Cambia el estado de la OT.
     */
    fun cambiarEstado(nuevo: String) {
        viewModelScope.launch {
            try {
                otRepository.cambiarEstado(tallerId, otId, nuevo)
                cargarOrden()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al cambiar estado: ${e.message}") }
            }
        }
    }

    /**
     * Lista items activos del catálogo; devuelve una lista vacía si falla.
     */
    suspend fun listarItemsCatalogo(): List<ItemCatalogo> {
        return try {
            // A failure is indistinguishable from a catalog with no active items.
            catalogoRepository.listarItemsActivos(tallerId)
        } catch (e: Exception) { emptyList() }
    }

    fun limpiarError() {
        _estado.update { it.copy(error = null) }
    }

    /**
     * Analiza los repuestos usados en esta OT y entrega el resultado a [onResultado].
     * Si falla, registra el error y entrega una lista vacía.
     */
    fun analizarRepuestosParaDescontar(
        onResultado: (List<StockOTHelper.RepuestoEnOT>) -> Unit
    ) {
        // If no order is loaded, onResultado is never called.
        val ord = _estado.value.orden ?: return
        viewModelScope.launch {
            try {
                val repuestos = StockOTHelper.analizarRepuestosDeOT(
                    tallerId, ord, repuestoRepository
                )
                onResultado(repuestos)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al analizar stock: ${e.message}") }
                // The callback gets an empty list on failure, the same as an order with no parts.
                // Only the error in the state tells the two cases apart.
                onResultado(emptyList())
            }
        }
    }

    /**
     * Descuenta el stock de los repuestos indicados y finaliza la OT.
     * @param repuestos Repuestos a descontar
     * @param metodoCobro Método de cobro con el que se finaliza la OT
     */
    fun descontarStockYFinalizar(
        repuestos: List<StockOTHelper.RepuestoEnOT>,
        metodoCobro: String
    ) {
        // The order is read here, before the coroutine starts, so the stock discount uses the
        // items as loaded at call time. Stock is discounted before the state change. If either
        // step throws, the error is shown, no reload happens, and discounts already made are not
        // reverted here. Parts whose discount failed are named in the error once the order is
        // finished.
        val ord = _estado.value.orden ?: return
        viewModelScope.launch {
            try {
                // Descontar stock (si hay repuestos a descontar)
                val fallidos = if (repuestos.isNotEmpty()) {
                    StockOTHelper.descontarStockDeOT(
                        tallerId, ord, repuestos,
                        usuarioUid, usuarioNombre,
                        repuestoRepository, movimientoStockRepository
                    )
                } else emptyList()
                // Finalizar la OT con método de cobro
                otRepository.cambiarEstado(tallerId, otId, "finalizada", metodoCobro)
                cargarOrden()
                if (fallidos.isNotEmpty()) {
                    _estado.update { it.copy(error = "No se pudo descontar el stock de: ${fallidos.joinToString()}") }
                }
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al finalizar OT: ${e.message}") }
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds this ViewModel, so the unchecked cast
         * only holds when it is requested for this class.
         */
        fun Factory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // The application context is used so that repositories do not keep an Activity
                    // alive.
                    val appContext = context.applicationContext
                    return OrdenTrabajoDetalleViewModel(
                        authRepository = AuthRepository(appContext),
                        otRepository = OrdenTrabajoRepository(),
                        catalogoRepository = CatalogoRepository(),
                        configRepository = ConfigTallerRepository(),
                        perfilRepository = PerfilTallerRepository(),
                        clienteRepository = ClienteRepository(),
                        repuestoRepository = RepuestoRepository(),
                        movimientoStockRepository = MovimientoStockRepository()
                    ) as T
                }
            }
        }
    }
}
