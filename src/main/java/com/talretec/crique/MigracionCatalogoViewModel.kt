/*
 * Resolves the signed-in user's workshop, loads its active catalog items that are not yet priced
 * per unit, and lets the user pick a divisor of 1, 2 or 4 for each row before writing every row to
 * Firestore in one batch. All screen state lives in one StateFlow of Estado, replaced through copy
 * on each change. inicializar must finish before guardarTodos, since the save path reads tallerId
 * as set there. hayItemsSinMigrar resolves tallerId on its own when it is still blank.
 */
package com.talretec.crique

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Migra los items del catálogo que aún no usan precio unitario
 * (`esPrecioUnitario = false`), permitiendo repartir precio y horas
 * entre un divisor elegido por el usuario.
 */
class MigracionCatalogoViewModel(
    private val authRepository: AuthRepository,
    private val catalogoRepository: CatalogoRepository
) : ViewModel() {

    /**
     * cargando starts true, so the screen shows loading until inicializar reports. terminado is
     * set when there is nothing to migrate or after a successful save.
     */
    data class Estado(
        val cargando: Boolean = true,
        val guardando: Boolean = false,
        val filas: List<FilaMigracion> = emptyList(),
        val cantidadSinMigrar: Int = 0,
        val error: String? = null,
        val terminado: Boolean = false
    )

    /**
     * The original item is kept unchanged, and precioNuevo and horasNuevas are always derived from
     * its values and the divisor.
     */
    data class FilaMigracion(
        val item: ItemCatalogo,
        val divisor: Int = 1,
        val precioNuevo: Double = 0.0,
        val horasNuevas: Double = 0.0
    )

    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    /**
     * Stays empty until a workshop is resolved. guardarTodos uses it as a document id without
     * checking it.
     */
    private var tallerId = ""

    fun inicializar() {
        // With no user, the coroutine is never launched and cargando stays true.
        val user = authRepository.getCurrentUser() ?: return
        viewModelScope.launch {
            try {
                val resolucion = authRepository.resolverTallerDelUsuario(user.uid, user.email ?: "")
                // Only an owner or employee result yields an id. Any other result sets an error
                // and skips loading.
                tallerId = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                    else -> {
                        _estado.update { it.copy(cargando = false, error = "No se encontró el taller") }
                        return@launch
                    }
                }
                cargarItemsSinMigrar()
            } catch (e: Exception) {
                _estado.update { it.copy(cargando = false, error = "Error: ${e.message}") }
            }
        }
    }

    private suspend fun cargarItemsSinMigrar() {
        try {
            val todos = catalogoRepository.listarItemsActivos(tallerId)
            // Filtra items que son por-bulto Y que no se consideran revisados
            val sinMigrar = todos.filter { !it.esPrecioUnitario && !leerRevisadoSeguro(it) }
            // Every row starts at divisor 1, so its new values equal the current ones. Saving an
            // untouched row still flags it as per unit.
            val filas = sinMigrar.map { item ->
                FilaMigracion(
                    item = item,
                    divisor = 1,
                    precioNuevo = item.precioFijo,
                    horasNuevas = item.horasTrabajo
                )
            }
            _estado.update {
                it.copy(
                    cargando = false,
                    filas = filas,
                    cantidadSinMigrar = filas.size,
                    terminado = filas.isEmpty()
                )
            }
        } catch (e: Exception) {
            _estado.update {
                it.copy(cargando = false, error = "Error al cargar items: ${e.message}")
            }
        }
    }

    // Ningún item se considera revisado: todos los por-bulto son candidatos
    private fun leerRevisadoSeguro(item: ItemCatalogo): Boolean {
        return false
    }

    fun cambiarDivisor(itemId: String, divisor: Int) {
        // Any other divisor is ignored and the state is left as it was.
        if (divisor !in listOf(1, 2, 4)) return
        _estado.update { actual ->
            actual.copy(
                filas = actual.filas.map { fila ->
                    if (fila.item.id == itemId) {
                        // The division uses the item's original values, not the row's previous
                        // result. Choosing 2 and then 4 on a price of 100.0 with 3.0 hours gives
                        // 25.0 and 0.75.
                        val nuevoPrecio = if (divisor > 0) fila.item.precioFijo / divisor else fila.item.precioFijo
                        val nuevasHoras = if (divisor > 0) fila.item.horasTrabajo / divisor else fila.item.horasTrabajo
                        fila.copy(divisor = divisor, precioNuevo = nuevoPrecio, horasNuevas = nuevasHoras)
                    } else fila
                }
            )
        }
    }

    /**
     * Aplica TODOS los cambios en un SOLO batch de Firebase:
     * esPrecioUnitario=true + precio/horas nuevos para cada fila.
     */
    fun guardarTodos(onExito: () -> Unit) {
        viewModelScope.launch {
            // Clears any earlier error so a retry starts clean.
            _estado.update { it.copy(guardando = true, error = null) }
            try {
                val db = Firebase.firestore
                val batch = db.batch()
                val catalogoRef = db.collection("talleres")
                    .document(tallerId)
                    .collection("catalogo")

                // Reads the rows as they are when the coroutine runs, including each chosen
                // divisor.
                for (fila in _estado.value.filas) {
                    val docRef = catalogoRef.document(fila.item.id)
                    val updates = mutableMapOf<String, Any>(
                        "esPrecioUnitario" to true,
                        "precioFijo" to fila.precioNuevo,
                        "horasTrabajo" to fila.horasNuevas
                    )
                    // A Firestore update fails for a missing document, and a batch commits
                    // atomically, so one missing item leaves every row unchanged.
                    batch.update(docRef, updates)
                }
                batch.commit().await()

                // Rows are cleared and onExito runs only after the commit succeeds.
                _estado.update { it.copy(guardando = false, filas = emptyList(), terminado = true) }
                onExito()
            } catch (e: Exception) {
                // Rows are kept on failure so the user can save again.
                _estado.update { it.copy(guardando = false, error = "Error al guardar: ${e.message}") }
            }
        }
    }

    fun limpiarError() { _estado.update { it.copy(error = null) } }

    /**
     * Verificación global: ¿queda algún item por migrar?
     * Si algún item aún tiene esPrecioUnitario=false, la migración está pendiente.
     */
    suspend fun hayItemsSinMigrar(): Boolean {
        // Lets this check run before inicializar. The resolved id is stored for later calls.
        if (tallerId.isBlank()) {
            val user = authRepository.getCurrentUser() ?: return false
            val resolucion = authRepository.resolverTallerDelUsuario(user.uid, user.email ?: "")
            tallerId = when (resolucion) {
                is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                else -> return false
            }
        }
        // Unlike the loader, this looks only at esPrecioUnitario. Any exception returns false, the
        // same answer as when no item is pending.
        return try {
            val todos = catalogoRepository.listarItemsActivos(tallerId)
            // Si todos tienen esPrecioUnitario=true, la migración está completa
            todos.any { !it.esPrecioUnitario }
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        /**
         * Each create call builds new repositories. It passes the application context rather than
         * the context it was given.
         */
        fun Factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val app = context.applicationContext
                    return MigracionCatalogoViewModel(
                        authRepository = AuthRepository(app),
                        catalogoRepository = CatalogoRepository()
                    ) as T
                }
            }
    }
}
