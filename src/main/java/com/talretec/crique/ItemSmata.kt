package com.talretec.crique

import com.google.firebase.firestore.DocumentId

/**
 * Representa un ítem del catálogo SMATA almacenado en Firestore.
 *
 * Todos los campos tienen valores por defecto simples.
 */
data class ItemSmata(
    @DocumentId
    val id: String = "",                  // ID del documento en Firestore
    val codigo: String = "",              // Código SMATA
    val categoria: String = "",           // Categoría
    val nombre: String = "",             // Nombre del ítem
    val descripcion: String = "",         // Descripción adicional
    val horasEstimadas: Double = 0.0,     // Horas de mano de obra referencia
    val valorHoraReferencia: Double = 0.0, // Valor hora de referencia
    val precioReferencia: Double = 0.0,    // Precio fijo de referencia
    val observaciones: String = ""
)
