/*
 * Holds the budget form's state as one immutable PresupuestoFormEstado in a StateFlow, replaced by
 * update/copy on every change. One of the two initializers must run first. It resolves the
 * workshop id from the signed-in user, loads hourly rate, vehicle-type multipliers and VAT
 * percentage, and then either builds a blank Presupuesto or loads an existing one with any linked
 * work order. The edit functions rewrite items, discount and VAT and call recalcular() so that the
 * budget totals follow the items. guardar validates and then creates or updates through the
 * repository, depending on modoEdicion. tallerId is mutable state shared by the lookup and list
 * functions.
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

/**
 * ViewModel del Formulario de Presupuesto.
 * Gestiona el estado completo del formulario: datos del presupuesto,
 * ítems, descuentos, configuración del taller.
 */
class PresupuestoFormViewModel(
    private val authRepository: AuthRepository,
    private val presupuestoRepository: PresupuestoRepository,
    private val clienteRepository: ClienteRepository,
    private val vehiculoRepository: VehiculoRepository,
    private val catalogoRepository: CatalogoRepository,
    private val configRepository: ConfigTallerRepository,
    private val perfilRepository: PerfilTallerRepository,
    private val otRepository: OrdenTrabajoRepository
) : ViewModel() {

    /**
     * Every change goes through update with copy, so collectors always receive a new value. update
     * may re-run its lambda under contention, so these lambdas only compute from st and have no
     * side effects.
     */
    private val _estado = MutableStateFlow(PresupuestoFormEstado())
    val estado: StateFlow<PresupuestoFormEstado> = _estado.asStateFlow()

    /**
     * Stays empty until an initializer's coroutine resolves the workshop. obtenerTallerActual and
     * obtenerTelefonoActualCliente return early while it is blank, but the list functions pass it
     * through unchecked.
     */
    private var tallerId: String = ""

    /**
     * Inicializa el formulario para crear un presupuesto nuevo.
     */
    fun inicializarNuevo() {
        // With no signed-in user this returns without touching state, so cargando and error keep
        // whatever values the current estado already has.
        val user = authRepository.getCurrentUser() ?: return

        viewModelScope.launch {
            try {
                // A user with no email is resolved with an empty string instead.
                val userEmail = user.email ?: ""
                val resolucion = authRepository.resolverTallerDelUsuario(
                    user.uid, userEmail
                )
                // Only owner and employee resolutions yield an id. Any other result sets an error
                // and stops before config is loaded, and presupuesto stays null, so every edit
                // function leaves the state unchanged.
                tallerId = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                    else -> {
                        _estado.update { it.copy(cargando = false, error = "No se encontró el taller") }
                        return@launch
                    }
                }

                // Cargar configuración del taller
                val valorHora = configRepository.obtenerValorHora(tallerId)
                // The config reads run one after another as suspend calls. If any of them throws,
                // control jumps to the catch below and no partial state is written.
                val multiplicadores = configRepository.obtenerMultiplicadores(tallerId)
                val ivaPorcentaje = configRepository.obtenerIvaPorcentaje(tallerId)

                // Crear presupuesto en blanco
                val nuevoPresupuesto = Presupuesto(
                    ivaPorcentaje = ivaPorcentaje
                )

                // A single update sets the budget and its config together, so the UI never sees a
                // budget without valorHora or multipliers. ordenVinculada is reset so a work order
                // from an earlier edit does not carry over.
                _estado.update {
                    it.copy(
                        presupuesto = nuevoPresupuesto,
                        valorHora = valorHora,
                        multiplicadores = multiplicadores,
                        ivaPorcentaje = ivaPorcentaje,
                        modoEdicion = false,
                        cargando = false,
                        ordenVinculada = null
                    )
                }
            } catch (e: Exception) {
                // Catches failures from resolution, config and creation alike, and shows the
                // exception message inside the error text.
                _estado.update {
                    it.copy(cargando = false, error = "Error al cargar: ${e.message}")
                }
            }
        }
    }

    /**
     * Inicializa el formulario para editar un presupuesto existente.
     */
    fun inicializarEdicion(presupuestoId: String) {
        // Same early exit as inicializarNuevo when nobody is signed in.
        val user = authRepository.getCurrentUser() ?: return

        viewModelScope.launch {
            try {
                val userEmail = user.email ?: ""
                val resolucion = authRepository.resolverTallerDelUsuario(
                    user.uid, userEmail
                )
                tallerId = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                    else -> {
                        _estado.update { it.copy(cargando = false, error = "No se encontró el taller") }
                        return@launch
                    }
                }

                // Cargar configuración
                val valorHora = configRepository.obtenerValorHora(tallerId)
                val multiplicadores = configRepository.obtenerMultiplicadores(tallerId)
                val ivaPorcentaje = configRepository.obtenerIvaPorcentaje(tallerId)

                // Cargar presupuesto
                val presupuesto = presupuestoRepository.obtenerPresupuesto(tallerId, presupuestoId)
                // A missing budget is reported as an error and loading stops, leaving presupuesto
                // unset.
                if (presupuesto == null) {
                    _estado.update { it.copy(cargando = false, error = "Presupuesto no encontrado") }
                    return@launch
                }

                // Buscar OT vinculada (si existe).
                val otVinculada = try {
                    // A failed work-order lookup is turned into null, so the form still opens for
                    // editing without a linked order.
                    otRepository.buscarOrdenPorPresupuesto(tallerId, presupuestoId)
                } catch (_: Exception) { null }

                // modoEdicion = true is what makes guardar call actualizarPresupuesto with the
                // loaded id instead of creating a new budget.
                _estado.update {
                    it.copy(
                        presupuesto = presupuesto,
                        valorHora = valorHora,
                        multiplicadores = multiplicadores,
                        ivaPorcentaje = ivaPorcentaje,
                        modoEdicion = true,
                        cargando = false,
                        ordenVinculada = otVinculada
                    )
                }
            } catch (e: Exception) {
                _estado.update {
                    it.copy(cargando = false, error = "Error al cargar: ${e.message}")
                }
            }
        }
    }

    /**
     * Obtiene el taller actual.
     */
    suspend fun obtenerTallerActual(): Taller? {
        // Returns null both while the workshop is unresolved and when the repository throws, so
        // callers cannot tell a failure from an absent workshop.
        if (tallerId.isBlank()) return null
        return try {
            perfilRepository.obtenerTaller(tallerId)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Lee el teléfono actual del cliente.
     * Si fallara, usa el fallback proporcionado.
     */
    suspend fun obtenerTelefonoActualCliente(
        clienteId: String,
        telefonoFallback: String
    ): String {
        // Falls back when either id is blank, the client is not found, the stored phone is blank,
        // or the read throws. For example, a stored phone of "   " yields telefonoFallback.
        if (tallerId.isBlank() || clienteId.isBlank()) return telefonoFallback
        return try {
            clienteRepository.obtenerCliente(tallerId, clienteId)
                ?.telefono
                ?.takeIf { it.isNotBlank() }
                ?: telefonoFallback
        } catch (_: Exception) {
            telefonoFallback
        }
    }

    // ----------------------------------------------------------------
    // Funciones de edición
    // ----------------------------------------------------------------

    /**
     * Cambia el cliente y vehículo del presupuesto.
     */
    fun seleccionarClienteYVehiculo(cliente: Cliente, vehiculo: Vehiculo) {
        // Copies the client and vehicle fields onto the budget itself. The item prices are then
        // recomputed in a second, separate update, so a collector may briefly see the new vehicle
        // with the old item prices.
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            st.copy(
                presupuesto = pres.copy(
                    clienteId = cliente.id,
                    clienteNombre = cliente.nombreCompleto,
                    clienteTelefono = cliente.telefono,
                    vehiculoId = vehiculo.id,
                    vehiculoPatente = vehiculo.patente,
                    vehiculoMarca = vehiculo.marca,
                    vehiculoModelo = vehiculo.modelo,
                    vehiculoTipo = vehiculo.tipoVehiculo
                )
            )
        }
        // Recalcular ítems con el nuevo multiplicador del vehículo
        recalcularItemsConTipoVehiculo()
    }

    /**
     * Agrega un ítem del catálogo al presupuesto.
     * Aplica automáticamente el multiplicador por tipo de vehículo.
     */
    fun agregarItem(itemCatalogo: ItemCatalogo) {
        // The new line is priced with the current valorHora and multipliers for the budget's
        // vehicle type at quantity 1.0. Adding the same catalog item twice appends two separate
        // lines rather than merging them.
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            val nuevoItem = ItemPresupuesto.desdeCatalogo(
                item = itemCatalogo,
                valorHora = st.valorHora,
                tipoVehiculo = pres.vehiculoTipo,
                multiplicadores = st.multiplicadores,
                cantidad = 1.0
            )
            val items = pres.items + nuevoItem
            st.copy(presupuesto = pres.copy(items = items).recalcular())
        }
    }

    /**
     * Agrega un ítem-repuesto al presupuesto desde el inventario.
     * Exento de multiplicador por tipo de vehículo.
     */
    fun agregarItemRepuesto(repuesto: Repuesto) {
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            // Unlike desdeCatalogo, this helper receives no vehicle type, valorHora or
            // multipliers, only the part and a quantity of 1.0.
            val nuevoItem = ItemPresupuestoHelper.desdeRepuesto(
                repuesto = repuesto,
                cantidad = 1.0
            )
            val items = pres.items + nuevoItem
            st.copy(presupuesto = pres.copy(items = items).recalcular())
        }
    }

    /**
     * Actualiza los descuentos del presupuesto.
     */
    fun actualizarDescuento(tipo: String, valor: Double) {
        // tipo and valor are stored exactly as given, with no range check here. recalcular() then
        // applies them to the totals.
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            st.copy(
                presupuesto = pres.copy(
                    descuentoTipo = tipo,
                    descuentoValor = valor
                ).recalcular()
            )
        }
    }

    /**
     * Activa/desactiva el IVA.
     */
    fun toggleIva(activar: Boolean) {
        // Recalculates so that the total switches between including and excluding VAT, using the
        // ivaPorcentaje already held on the budget.
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            st.copy(
                presupuesto = pres.copy(ivaActivo = activar).recalcular()
            )
        }
    }

    /**
     * Actualiza las notas del presupuesto.
     */
    fun actualizarNotas(notas: String) {
        // Only the notes change here, and recalcular() is not called.
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            st.copy(
                presupuesto = pres.copy(notas = notas)
            )
        }
    }

    /**
     * Actualiza la validez en días.
     */
    fun actualizarValidez(dias: Int) {
        // Only validezDias changes here; the totals are not recomputed.
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            st.copy(
                presupuesto = pres.copy(validezDias = dias)
            )
        }
    }

    /**
     * Quita un ítem del presupuesto.
     */
    fun quitarItem(indice: Int) {
        // An out-of-range index leaves the state unchanged. Removing a line shifts every later
        // index down by one, so the UI must take its indices from the current state.
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            if (indice in pres.items.indices) {
                val items = pres.items.toMutableList().apply { removeAt(indice) }
                st.copy(presupuesto = pres.copy(items = items).recalcular())
            } else st
        }
    }

    /**
     * Actualiza la cantidad de un ítem específico.
     */
    fun actualizarCantidadItem(indice: Int, nuevaCantidad: Double) {
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            // The item subtotal is recomputed as quantity × unit price; for example, 2.5 × 4000
            // gives 10000. Zero or negative quantities are not rejected here.
            if (indice in pres.items.indices) {
                val items = pres.items.toMutableList()
                val item = items[indice]
                items[indice] = item.copy(
                    cantidad = nuevaCantidad,
                    subtotal = nuevaCantidad * item.precioUnitario
                )
                st.copy(presupuesto = pres.copy(items = items).recalcular())
            } else st
        }
    }

    /**
     * Actualiza el precioUnitario de un ítem específico.
     *
     * Recalcula el `subtotal` del ítem (cantidad × precioUnitario) y propaga
     * el recalc al objeto Presupuesto (subtotal general, IVA, total).
     *
     * NO toca multiplicadores, valorHora ni tipoCobro del ítem. Solo precio
     * unitario y subtotal derivado.
     */
    fun actualizarPrecioUnitarioItem(indice: Int, nuevoPrecio: Double) {
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            // An index outside the item list leaves the state untouched. For example, quantity 3
            // with a new price of 1500 gives a subtotal of 4500.
            if (indice in pres.items.indices) {
                val items = pres.items.toMutableList()
                val item = items[indice]
                items[indice] = item.copy(
                    precioUnitario = nuevoPrecio,
                    subtotal = nuevoPrecio * item.cantidad
                )
                st.copy(presupuesto = pres.copy(items = items).recalcular())
            } else st
        }
    }

    /**
     * Guarda el presupuesto (crear o actualizar).
     *
     * @param onExito Callback con el ID del presupuesto guardado
     */
    fun guardar(onExito: (String) -> Unit) {
        // Returns silently with no error message when no user is signed in.
        val user = authRepository.getCurrentUser() ?: return
        // The state is read once into this snapshot. Both the saved budget and modoEdicion come
        // from it, so edits made while the save coroutine runs are not included.
        val st = _estado.value
        val pres = st.presupuesto ?: return

        // These validation failures are reported only through error and never start the coroutine.
        if (pres.clienteId.isBlank() || pres.vehiculoId.isBlank()) {
            _estado.update { it.copy(error = "Tenés que seleccionar un cliente y un vehículo") }
            return
        }

        if (pres.items.isEmpty()) {
            _estado.update { it.copy(error = "Agregá al menos un ítem al presupuesto") }
            return
        }

        viewModelScope.launch {
            // Clears any earlier error and marks the form as saving before the repository call.
            _estado.update { it.copy(guardando = true, error = null) }

            try {
                // In edit mode the existing id is returned; when creating, the id is the value
                // returned by crearPresupuesto.
                val presupuestoId = if (st.modoEdicion) {
                    presupuestoRepository.actualizarPresupuesto(tallerId, pres)
                    pres.id
                } else {
                    // The creator's name falls back from displayName to email and then to an empty
                    // string.
                    val nombreUsuario = user.displayName ?: user.email ?: ""
                    presupuestoRepository.crearPresupuesto(
                        tallerId = tallerId,
                        presupuesto = pres,
                        creadoPorUid = user.uid,
                        creadoPorNombre = nombreUsuario
                    )
                }

                // onExito runs only after a successful save and after guardando is cleared. On
                // failure it is never called, and the error is set instead.
                _estado.update { it.copy(guardando = false) }
                onExito(presupuestoId)
            } catch (e: Exception) {
                _estado.update {
                    it.copy(guardando = false, error = "Error al guardar: ${e.message}")
                }
            }
        }
    }

    /**
     * Lets the UI dismiss a message it has shown; it has no other effect on the form.
     */
    fun limpiarError() {
        _estado.update { it.copy(error = null) }
    }

    // ----------------------------------------------------------------
    // Listas para selectores (cargadas bajo demanda)
    // ----------------------------------------------------------------

    suspend fun listarClientes(): List<Cliente> {
        // Any failure is turned into an empty list, which looks the same as a workshop with no
        // active clients.
        return try {
            clienteRepository.listarClientesActivos(tallerId)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Errors are swallowed into an empty list, just as in listarClientes.
     */
    suspend fun listarVehiculosDe(clienteId: String): List<Vehiculo> {
        return try {
            vehiculoRepository.listarVehiculosActivos(tallerId, clienteId)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * An empty result can mean either no active catalog items or a failed read.
     */
    suspend fun listarItemsCatalogo(): List<ItemCatalogo> {
        return try {
            catalogoRepository.listarItemsActivos(tallerId)
        } catch (_: Exception) {
            emptyList()
        }
    }

    // ----------------------------------------------------------------
    // Private
    // ----------------------------------------------------------------

    /**
     * Recalcula los ítems cuando cambia el tipo de vehículo.
     * Aplica el multiplicador correspondiente.
     */
    private fun recalcularItemsConTipoVehiculo() {
        // The multiplier comes from the budget's vehicle type and defaults to 1.0 when the type
        // has no entry.
        _estado.update { st ->
            val pres = st.presupuesto ?: return@update st
            val multiplicador = st.multiplicadores[pres.vehiculoTipo] ?: 1.0
            // Only "por_horas" items are recomputed, always starting from horasBase, so repeated
            // vehicle changes do not compound. For example, horasBase 2 with multiplier 1.5 gives
            // 3 hours; at a valorHora of 10000 that is 30000, or 60000 for a quantity of 2. This
            // also replaces any unit price edited by hand, and it uses each item's own valorHora
            // rather than the one in the state.
            val items = pres.items.map { item ->
                if (item.tipoCobro == "por_horas") {
                    val nuevasHoras = item.horasBase * multiplicador
                    val nuevoPrecio = nuevasHoras * item.valorHora
                    item.copy(
                        multiplicadorAplicado = multiplicador,
                        horasFinales = nuevasHoras,
                        precioUnitario = nuevoPrecio,
                        subtotal = nuevoPrecio * item.cantidad
                    )
                } else item
            }
            st.copy(presupuesto = pres.copy(items = items).recalcular())
        }
    }

    companion object {
        /**
         * Every create call builds a fresh set of repositories. AuthRepository is given the
         * application context instead of the context passed in.
         */
        fun Factory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                /**
                 * The cast is unchecked, so create returns a PresupuestoFormViewModel whatever
                 * modelClass is requested.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val appContext = context.applicationContext
                    return PresupuestoFormViewModel(
                        authRepository = AuthRepository(appContext),
                        presupuestoRepository = PresupuestoRepository(),
                        clienteRepository = ClienteRepository(),
                        vehiculoRepository = VehiculoRepository(),
                        catalogoRepository = CatalogoRepository(),
                        configRepository = ConfigTallerRepository(),
                        perfilRepository = PerfilTallerRepository(),
                        otRepository = OrdenTrabajoRepository()
                    ) as T
                }
            }
        }
    }
}
