/*
 * Holds the state of the client list screen, including search, loading, error and edit state.
 */
package com.talretec.crique

data class ClientesEstado(
    val clientes: List<Cliente> = emptyList(),
    val busqueda: String = "",
    val cargando: Boolean = true,
    val error: String? = null,
    val clienteEnEdicion: Cliente? = null,
    val modoEdicion: Boolean = false,
    val guardando: Boolean = false
)
