/*
 * Holds a suggested part's name, reference price and linked repuesto id.
 */
package com.talretec.crique

data class RepuestoSugerido(
    val nombre: String = "",
    val precioReferencia: Double = 0.0,
    val repuestoId: String = ""
)
