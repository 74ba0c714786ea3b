package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

// ─────────────────────────────────────────────────────────────────────────────
// MODELO — Recordatorio
// ─────────────────────────────────────────────────────────────────────────────
data class Recordatorio(
    @DocumentId val id: String = "",
    val clienteId: String = "",
    val clienteNombre: String = "",
    val clienteTelefono: String = "",
    val vehiculoId: String = "",
    val vehiculoDescripcion: String = "",
    val tipo: String = "",
    val titulo: String = "",
    val mensaje: String = "",
    val fechaProgramada: Timestamp? = null,
    val disparaPorKilometraje: Boolean = false,
    val kilometrajeObjetivo: Int = 0,
    val estado: String = "pendiente",
    val fechaEnvio: Timestamp? = null,
    val canalEnvio: String = "",
    val ordenTrabajoOrigen: String = "", // si fue generado desde una OT
    val automatico: Boolean = true,
    val fechaCreacion: Timestamp? = null,
    val creadoPor: String = ""
)
