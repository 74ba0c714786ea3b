/*
 * Keeps the stock screen's state in one StateFlow and changes it only through update with copy, so
 * each change replaces the whole state at once. inicializar must run first: it resolves the user's
 * taller, stores its id and then collects the parts stream into the state. The filter setters only
 * record criteria; the query methods compute from the current snapshot on each call. Write methods
 * use the stored taller id and report failures through error instead of throwing.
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

class StockViewModel(
    private val authRepository: AuthRepository,
    private val repuestoRepository: RepuestoRepository
) : ViewModel() {

    private val _estado = MutableStateFlow(StockEstado())
    val estado: StateFlow<StockEstado> = _estado.asStateFlow()

    /**
     * Empty until inicializar resolves a taller; each write method passes whatever this holds when
     * its coroutine runs.
     */
    private var tallerId: String = ""

    /**
     * Resuelve el taller del usuario y empieza a observar los repuestos.
     */
    fun inicializar() {
        // With no signed-in user nothing starts and the state stays unchanged.
        val currentUser = authRepository.getCurrentUser() ?: return

        viewModelScope.launch {
            try {
                val resultado = authRepository.resolverTallerDelUsuario(
                    currentUser.uid,
                    currentUser.email ?: ""
                )

                // Only existing owner or employee results carry a taller; any other result ends
                // loading with an error and stops before tallerId is set.
                val taller = when (resultado) {
                    is ResultadoResolucion.DuenoExistente -> resultado.taller
                    is ResultadoResolucion.EmpleadoExistente -> resultado.taller
                    else -> {
                        _estado.update { it.copy(cargando = false, error = "No se encontró el taller") }
                        return@launch
                    }
                }

                tallerId = taller.id

                // collect suspends while the stream emits, so each new list replaces repuestos and
                // clears any earlier error until viewModelScope is cancelled.
                repuestoRepository.observarRepuestos(tallerId).collect { lista ->
                    _estado.update { it.copy(repuestos = lista, cargando = false, error = null) }
                }
            } catch (e: Exception) {
                // A failure in resolution or in the stream ends loading and puts the exception
                // message in error.
                _estado.update { it.copy(cargando = false, error = "Error al cargar: ${e.message}") }
            }
        }
    }

    // --- Filtros y búsqueda ---

    fun actualizarBusqueda(q: String) = _estado.update { it.copy(busqueda = q) }
    fun actualizarFiltroCategoria(c: String?) = _estado.update { it.copy(filtroCategoria = c) }
    fun actualizarFiltroSoloStockBajo(soloBajo: Boolean) = _estado.update { it.copy(soloStockBajo = soloBajo) }

    /** Lista filtrada según búsqueda y filtros activos */
    fun repuestosFiltrados(): List<Repuesto> {
        // Trimmed and lowercased once so matching ignores case; for example "  FILTRO " becomes
        // "filtro" and matches a descripcion of "Filtro de aceite" as a substring.
        val q = _estado.value.busqueda.trim().lowercase()
        val cat = _estado.value.filtroCategoria
        val soloBajo = _estado.value.soloStockBajo

        return _estado.value.repuestos.filter { r ->
            val coincideBusqueda = q.isBlank() || listOf(
                r.descripcion, r.codigo, r.marca, r.categoria
            ).any { it.lowercase().contains(q) }

            // A null category means no filter; otherwise the comparison is exact and
            // case-sensitive.
            val coincideCategoria = cat == null || r.categoria == cat
            val coincideStockBajo = !soloBajo || r.stockBajo()

            coincideBusqueda && coincideCategoria && coincideStockBajo
        }
    }

    /** Categorías únicas de los repuestos cargados */
    fun categoriasDisponibles(): List<String> =
        _estado.value.repuestos
            .map { it.categoria }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()

    /** Cuántos repuestos están con stock bajo */
    fun cantidadStockBajo(): Int =
        _estado.value.repuestos.count { it.stockBajo() }

    /** Valor total del inventario */
    fun valorTotalInventario(): Double =
        _estado.value.repuestos.sumOf { it.valorTotal() }

    // --- Operaciones de escritura ---

    fun crearRepuesto(repuesto: Repuesto, onExito: () -> Unit) {
        // onExito runs only after the repository call returns without throwing; on failure it is
        // skipped and error is set instead.
        viewModelScope.launch {
            try {
                repuestoRepository.crearRepuesto(tallerId, repuesto)
                onExito()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al crear: ${e.message}") }
            }
        }
    }

    fun actualizarRepuesto(repuesto: Repuesto, onExito: () -> Unit) {
        viewModelScope.launch {
            try {
                repuestoRepository.actualizarRepuesto(tallerId, repuesto)
                onExito()
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al actualizar: ${e.message}") }
            }
        }
    }

    /**
     * Nothing local changes on success; the new stock reaches the state only through the stream
     * collected in inicializar.
     */
    fun ajustarStock(repuestoId: String, delta: Double) {
        viewModelScope.launch {
            try {
                repuestoRepository.ajustarStock(tallerId, repuestoId, delta)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al ajustar stock: ${e.message}") }
            }
        }
    }

    fun borrarRepuesto(repuestoId: String) {
        viewModelScope.launch {
            try {
                repuestoRepository.borrarRepuesto(tallerId, repuestoId)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al borrar: ${e.message}") }
            }
        }
    }

    /**
     * Clears only error, leaving the list and filters as they are.
     */
    fun limpiarError() = _estado.update { it.copy(error = null) }

    companion object {
        /**
         * Each create call builds a new StockViewModel with its own repositories, passing the
         * application context so no shorter-lived context is kept.
         */
        fun Factory(context: Context) = object : ViewModelProvider.Factory {
            // The cast is unchecked because a StockViewModel is returned whatever modelClass is
            // requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return StockViewModel(
                    authRepository = AuthRepository(context.applicationContext),
                    repuestoRepository = RepuestoRepository()
                ) as T
            }
        }
    }
}
