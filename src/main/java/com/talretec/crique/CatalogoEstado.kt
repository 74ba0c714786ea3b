/*
 * Immutable state for a catalog: its items, an hourly value, multipliers keyed by string, search
 * and category filters, progress flags, edit state and the set of expanded items.
 */
package com.talretec.crique

/**
 * Defaults give the state before any load: cargando starts true, lists and filters are empty,
 * nothing is being edited, and valorHora and multiplicadores come from shared default constants.
 */
data class CatalogoEstado(
    val items: List<ItemCatalogo> = emptyList(),
    val valorHora: Double = ConfigTallerRepository.VALOR_HORA_FAATRA_DEFAULT,
    val multiplicadores: Map<String, Double> = TipoVehiculo.MULTIPLICADORES_DEFAULT,
    val busqueda: String = "",
    val categoriaSeleccionada: String? = null,
    val cargando: Boolean = true,
    val error: String? = null,
    val itemEnEdicion: ItemCatalogo? = null,
    val modoEdicion: Boolean = false,
    val guardando: Boolean = false,
    val precargando: Boolean = false,
    val itemsExpandidos: Set<String> = emptySet()
)
