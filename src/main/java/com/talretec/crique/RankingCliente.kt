/*
 * Immutable value record pairing a client's id and name with an integer count and a money total.
 */
package com.talretec.crique

data class RankingCliente(
    val clienteId: String,
    val nombre: String,
    val cantidadOTs: Int,
    val totalGastado: Double
)
