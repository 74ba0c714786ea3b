/*
 * Summary of one payment method: how many work orders used it and the total collected.
 */
package com.talretec.crique

data class CobroMetodo(
    val metodo: String,
    val nombreLegible: String,
    val cantidadOTs: Int,
    val totalCobrado: Double,
)
