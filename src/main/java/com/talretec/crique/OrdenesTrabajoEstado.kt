/*
 * Immutable snapshot of work orders, search text, optional status filter, loading and error.
 */
package com.talretec.crique

/**
 * Defaults start loading with no orders, filter or error.
 */
data class OrdenesTrabajoEstado(
    val ordenes: List<OrdenTrabajo> = emptyList(),
    val busqueda: String = "",
    val filtroEstado: String? = null,
    val cargando: Boolean = true,
    val error: String? = null
)
