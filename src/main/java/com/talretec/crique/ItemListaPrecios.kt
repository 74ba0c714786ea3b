/*
 * Models one price-list entry mapped to Firestore, carrying Smata origin data, a pricing mode with
 * a multiplier or fixed price, a final price, suggested parts and audit timestamps.
 */
package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

data class ItemListaPrecios(
    @DocumentId val id: String = "",
    val nombre: String = "",
    val descripcion: String = "",
    val categoria: String = "",
    val unidadCobro: String = "trabajo",
    val origenSmata: Boolean = false,
    val codigoSmata: String = "",
    val versionSmata: String = "",
    val precioBaseSmata: Double = 0.0,
    val modoPrecio: String = "multiplicador",
    val multiplicador: Double = 1.0,
    val precioFijo: Double = 0.0,
    val precioFinal: Double = 0.0,
    val repuestosSugeridos: List<RepuestoSugerido> = listOf(),
    val activo: Boolean = true,
    val favorito: Boolean = false,
    val fechaAlta: Timestamp? = null,
    val fechaUltimaActualizacion: Timestamp? = null,
    val actualizadoPor: String = ""
)
