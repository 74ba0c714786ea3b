/*
 * Represents a public access token stored as a Firestore document, carrying its kind, related ids,
 * permission flags, timestamps and access count.
 */
package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

data class TokenPublico(@DocumentId val token: String = "",
                        val tipo: String = "",
                        val tallerId: String = "",
                        val recursoId: String = "",
                        val puedeAprobarPresupuesto: Boolean = true,
                        val puedeFirmar: Boolean = true,
                        val puedeVerHistorial: Boolean = false,
                        val fechaCreacion: Timestamp? = null,
                        val fechaVencimiento: Timestamp? = null,
                        val cantidadAccesos: Int = 0,
                        val ultimoAcceso: Timestamp? = null,
                        val ipUltimoAcceso: String = "",
                        val activo: Boolean = true)
