package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

/**
 * Modelo de versión de la tabla SMATA.
 */
data class VersionSmata(
    /** ID del documento en Firestore */
    @DocumentId
    val id: String = "",

    val fuente: String = "SMATA",
    val descripcion: String = "",
    val fechaPublicacion: Timestamp? = null,
    val vigenteDesde: Timestamp? = null,

    /** Valor de la hora de referencia de esta versión. */
    val valorHoraReferencia: Double = 0.0,

    val esActual: Boolean = false,
    val activa: Boolean = true
)
