package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

// ============================================================
// Modelo para invitaciones pendientes
// Document ID = email
// ============================================================
data class InvitacionPendiente(
    @DocumentId val email: String = "",
    val rol: String = "",
    val invitadoPor: String = "",
    val invitadoPorNombre: String = "",         // Nombre de quien invitó
    val fechaInvitacion: Timestamp? = null,
    val mensaje: String = ""
)
