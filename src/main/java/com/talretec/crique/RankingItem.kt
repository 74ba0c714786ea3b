/*
 * Immutable value record pairing an item's description and category with a usage count and a
 * billed total.
 */
package com.talretec.crique

data class RankingItem(
    val descripcion: String,
    val categoria: String,
    val cantidadVeces: Int,
    val totalFacturado: Double
)
