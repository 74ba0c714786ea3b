/*
 * Immutable Presupuesto list state; its defaults mean loading, empty, unfiltered and without
 * error.
 */
package com.talretec.crique

data class PresupuestosEstado(
    val presupuestos: List<Presupuesto> = emptyList(),
    val busqueda: String = "",
    val filtroEstado: String? = null,
    val cargando: Boolean = true,
    val error: String? = null
)
