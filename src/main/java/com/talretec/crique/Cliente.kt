/*
 * Holds one client record, a person or a company, as read from and written to Firestore, with the
 * document ID copied into id. Every property has a default, so a record with missing fields still
 * loads with empty or zero values.
 */
package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

// ============================================================
// Cliente — Persona o empresa
// ============================================================

data class Cliente(
    @DocumentId val id: String = "",
    val nombre: String = "",
    val apellido: String = "",
    val telefono: String = "",
    val telefonoAlternativo: String = "",
    val email: String = "",

    // Identificación
    val dni: String = "",
    val cuitCuil: String = "",
    val esEmpresa: Boolean = false,
    val razonSocial: String = "",             // Solo si esEmpresa = true

    // Ubicación
    val direccion: String = "",
    val ciudad: String = "",
    val provincia: String = "",
    val codigoPostal: String = "",

    // Extras
    val notas: String = "",
    val cantidadVehiculos: Int = 0,
    val cantidadVisitas: Int = 0,
    val totalGastado: Double = 0.0,
    val ultimaVisita: Timestamp? = null,

    // Metadata
    val fechaAlta: Timestamp? = null,
    val activo: Boolean = true,
    val creadoPor: String = ""
) {
    /**
     * Recomputed on each read. For companies it returns razonSocial even when blank; otherwise it
     * joins nombre and apellido with a space and trims, so "Ana" and "" gives "Ana".
     */
    val nombreCompleto: String
        get() = if (esEmpresa) razonSocial
                else "$nombre $apellido".trim()
}
