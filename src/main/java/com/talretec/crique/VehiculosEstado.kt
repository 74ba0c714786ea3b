/*
 * Bundles a client, its vehicle list, an error text and loading, editing and saving flags into one
 * immutable value that changes through copy().
 */
package com.talretec.crique

/**
 * Defaults give a starting state that is still loading, with no client, no vehicles and no edit.
 */
data class VehiculosEstado(
    val cliente: Cliente? = null,
    val vehiculos: List<Vehiculo> = emptyList(),
    val cargando: Boolean = true,
    val error: String? = null,
    val vehiculoEnEdicion: Vehiculo? = null,
    val modoEdicion: Boolean = false,
    val guardando: Boolean = false
)
