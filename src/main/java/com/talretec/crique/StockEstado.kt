/*
 * Immutable stock state whose defaults mean loading, an empty list, and no search or filters yet.
 */
package com.talretec.crique

data class StockEstado(
    val repuestos: List<Repuesto> = emptyList(),
    val busqueda: String = "",
    val filtroCategoria: String? = null,
    val soloStockBajo: Boolean = false,
    val cargando: Boolean = true,
    val error: String? = null
)
