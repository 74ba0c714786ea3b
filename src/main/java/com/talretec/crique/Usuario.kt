package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

// Un usuario de la app.
// "uid" es el ID del documento en Firestore.
data class Usuario(
    @DocumentId
    val uid: String = "",
    val email: String = "",
    val nombre: String = "",
    val foto: String = "",            // enlace a la foto (puede estar vacío)
    val rol: String = "",
    val activo: Boolean = true,
    val invitadoPor: String = "",
    val fechaAlta: Timestamp? = null,
    val fechaUltimoLogin: Timestamp? = null
)
