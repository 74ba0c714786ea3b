/*
 * Holds the catalogue screen's state in one StateFlow and turns user actions into repository
 * calls. inicializar must run first: it resolves the user's workshop id, loads the hourly rate and
 * multipliers, then keeps collecting catalogue items into the state. Methods that write to the
 * workshop read the stored tallerId, and several return early while it is still blank. Search,
 * filter, expanded rows and the item form only edit state, and guardarItem sends the form to
 * create or update depending on modoEdicion. Failures become an error message in the state, which
 * limpiarError or later successful steps reset.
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

class CatalogoViewModel(
    private val authRepository: AuthRepository,
    private val catalogoRepository: CatalogoRepository,
    private val configRepository: ConfigTallerRepository
) : ViewModel() {

    companion object {
        /**
         * Builds a CatalogoViewModel with fresh repositories whatever modelClass is asked for, so
         * the cast to T is unchecked. Passing applicationContext keeps AuthRepository from holding
         * a short-lived Activity context.
         */
        fun Factory(context: Context) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return CatalogoViewModel(
                    AuthRepository(context.applicationContext),
                    CatalogoRepository(),
                    ConfigTallerRepository()
                ) as T
            }
        }
    }

    /**
     * Single source of screen state. Every change goes through update, which applies the copy
     * atomically so coroutines running at once don't overwrite each other's fields.
     */
    private val _estado = MutableStateFlow(CatalogoEstado())
    val estado: StateFlow<CatalogoEstado> = _estado.asStateFlow()

    /**
     * Stays empty until inicializar resolves a workshop, and the blank checks in other methods
     * treat empty as not ready.
     */
    private var tallerId: String = ""

    fun inicializar() {
        val firebaseUser = authRepository.getCurrentUser()
        // Without a signed-in user there is no uid to resolve a workshop, so only the error is set
        // and cargando is left as it was.
        if (firebaseUser == null) {
            _estado.update { it.copy(error = "Sesion expirada") }
            return
        }

        viewModelScope.launch {
            try {
                val resolucion = authRepository.resolverTallerDelUsuario(
                    firebaseUser.uid,
                    firebaseUser.email ?: ""
                )
                // Only owner and employee results yield a workshop id. Any other result ends the
                // load with an error, and tallerId stays empty.
                tallerId = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                    else -> {
                        _estado.update { it.copy(cargando = false, error = "No se encontro el taller") }
                        return@launch
                    }
                }

                // Cargar valor hora y multiplicadores
                val valorHora = configRepository.obtenerValorHora(tallerId)
                val multis = configRepository.obtenerMultiplicadores(tallerId)
                // Both config values are stored before the catalogue is observed. The collect that
                // follows suspends for as long as the flow emits, and each emission replaces the
                // whole item list and clears cargando and error.
                _estado.update { it.copy(valorHora = valorHora, multiplicadores = multis) }

                // Observar catalogo
                catalogoRepository.observarCatalogo(tallerId).collect { items ->
                    _estado.update { it.copy(items = items, cargando = false, error = null) }
                }
            } catch (e: Exception) {
                // An exception from resolution, the config reads or the flow stops loading and
                // shows its message.
                _estado.update { it.copy(cargando = false, error = "Error al cargar: ${e.message}") }
            }
        }
    }

    fun recargarMultiplicadores() {
        if (tallerId.isBlank()) return
        viewModelScope.launch {
            try {
                // Only the multipliers are refreshed. A failure keeps the previous ones and sets
                // no error.
                val multis = configRepository.obtenerMultiplicadores(tallerId)
                _estado.update { it.copy(multiplicadores = multis) }
            } catch (e: Exception) {
                // silencioso
            }
        }
    }
    /**
     * Needs both a workshop and a user. precargando is true for the whole call so the UI can show
     * progress, and onExito gets the count the repository returns.
     */
    fun precargarSemillas(onExito: (Int) -> Unit) {
        if (tallerId.isBlank()) return
        val firebaseUser = authRepository.getCurrentUser() ?: return
        viewModelScope.launch {
                _estado.update { it.copy(precargando = true, error = null) }
                try {
                    val count = catalogoRepository.precargarSemillas(tallerId, firebaseUser.uid)
                    _estado.update { it.copy(precargando = false) }
                    onExito(count)
                } catch (e: Exception) {
                    _estado.update { it.copy(precargando = false, error = "Error al precargar items: ${e.message}") }
                }
            }
        }
    fun actualizarValorHora(nuevoValor: Double) {
        if (tallerId.isBlank()) return
        viewModelScope.launch {
            try {
                configRepository.actualizarValorHora(tallerId, nuevoValor)
                // The local rate changes only after the repository call returns, so a failed save
                // keeps the old value.
                _estado.update { it.copy(valorHora = nuevoValor) }
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al guardar valor hora: ${e.message}") }
            }
        }
    }

    // ── Búsqueda y filtro ──

    fun actualizarBusqueda(query: String) {
        _estado.update { it.copy(busqueda = query) }
    }

    fun actualizarCategoriaSeleccionada(categoria: String?) {
        // null means no category filter.
        _estado.update { it.copy(categoriaSeleccionada = categoria) }
    }

    /**
     * Works on a copy of the set, so the previous state is not mutated and the new state compares
     * unequal to it.
     */
    fun toggleItemExpandido(itemId: String) {
        _estado.update { estado ->
            val nuevos = estado.itemsExpandidos.toMutableSet()
            if (itemId in nuevos) nuevos.remove(itemId) else nuevos.add(itemId)
            estado.copy(itemsExpandidos = nuevos)
        }
    }

    /**
     * Computed from the current state on each call and never stored. Search text is trimmed and
     * case-insensitive across description, code and category, but the category filter needs an
     * exact match. Example: busqueda "  Freno " becomes "freno" and matches the description
     * "Cambio de freno".
     */
    fun itemsFiltrados(): List<ItemCatalogo> {
        val query = _estado.value.busqueda.trim().lowercase()
        val categoria = _estado.value.categoriaSeleccionada
        return _estado.value.items.filter { item ->
            val coincideBusqueda = query.isBlank() ||
                    item.descripcion.lowercase().contains(query) ||
                    item.codigo.lowercase().contains(query) ||
                    item.categoria.lowercase().contains(query)
            val coincideCategoria = categoria == null || item.categoria == categoria
            coincideBusqueda && coincideCategoria
        }
    }

    // ── Formulario de item ──

    fun abrirFormularioNuevo() {
        // A blank ItemCatalogo with modoEdicion false makes guardarItem create rather than update.
        _estado.update {
            it.copy(
                itemEnEdicion = ItemCatalogo(),
                modoEdicion = false
            )
        }
    }

    fun abrirFormularioEditar(item: ItemCatalogo) {
        _estado.update {
            it.copy(
                itemEnEdicion = item,
                modoEdicion = true
            )
        }
    }

    /**
     * Applies the change only while a form is open. With itemEnEdicion null the lambda is never
     * called.
     */
    fun actualizarCampoItem(actualizar: (ItemCatalogo) -> ItemCatalogo) {
        _estado.update { estado ->
            estado.copy(itemEnEdicion = estado.itemEnEdicion?.let { actualizar(it) })
        }
    }

    fun guardarItem(onExito: () -> Unit) {
        val item = _estado.value.itemEnEdicion ?: return
        val firebaseUser = authRepository.getCurrentUser() ?: return

        // The checks run in order and stop at the first failure. tipoCobro values other than the
        // two named skip both amount checks. Example: por_horas with horasTrabajo 0 gives the
        // hours error even when precioFijo is set.
        if (item.descripcion.isBlank()) {
            _estado.update { it.copy(error = "La descripción es obligatoria") }
            return
        }

        if (item.tipoCobro == "precio_fijo" && item.precioFijo <= 0) {
            _estado.update { it.copy(error = "Ingresá un precio fijo válido") }
            return
        }

        if (item.tipoCobro == "por_horas" && item.horasTrabajo <= 0) {
            _estado.update { it.copy(error = "Ingresá las horas de trabajo") }
            return
        }

        viewModelScope.launch {
            _estado.update { it.copy(guardando = true, error = null) }
            try {
                // modoEdicion is read when the coroutine runs, not when guardarItem was called.
                if (_estado.value.modoEdicion) {
                    catalogoRepository.actualizarItem(tallerId, item)
                } else {
                    catalogoRepository.crearItem(tallerId, item, firebaseUser.uid)
                }
                // The form is closed before onExito runs.
                _estado.update { it.copy(guardando = false, itemEnEdicion = null, modoEdicion = false) }
                onExito()
            } catch (e: Exception) {
                _estado.update { it.copy(guardando = false, error = "Error al guardar: ${e.message}") }
            }
        }
    }

    fun borrarItem(itemId: String) {
        viewModelScope.launch {
            try {
                // items is not changed here. The list only changes when the observed catalogue
                // flow emits.
                catalogoRepository.borrarItem(tallerId, itemId)
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al borrar: ${e.message}") }
            }
        }
    }

    fun toggleFavorito(item: ItemCatalogo) {
        viewModelScope.launch {
            try {
                // Sends the negation of the item's current favorito. Nothing changes locally, and
                // failures are ignored.
                catalogoRepository.toggleFavorito(tallerId, item.id, !item.favorito)
            } catch (e: Exception) {
                // silencioso
            }
        }
    }

    fun cancelarFormulario() {
        _estado.update { it.copy(itemEnEdicion = null, modoEdicion = false) }
    }

    fun limpiarError() {
        _estado.update { it.copy(error = null) }
    }
}
