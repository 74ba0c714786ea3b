package com.talretec.crique

import com.google.firebase.Timestamp

/** Entrada de la bitácora escrita por un mecánico. */
data class EntradaBitacora(
    val id: String = "",
    val texto: String = "",
    val fecha: Timestamp? = null,
    val mecanicoUid: String = "",
    val mecanicoNombre: String = ""
)
