/*
 * Models a user report stored in Firestore, with author, workshop, type, message, screenshot link,
 * app and device details, status, reply and timestamp. Every parameter has a default, so Kotlin
 * also makes a no-argument constructor for Firestore's object mapping, and unknown stored fields
 * are ignored.
 */
package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Reporte(
    var id: String = "",
    val autorUid: String = "",
    val autorEmail: String = "",
    val autorNombre: String = "",
    val tallerId: String = "",
    val tallerNombre: String = "",
    val tipo: String = TIPO_BUG,
    val mensaje: String = "",
    val capturaUrl: String = "",
    val versionApp: String = "",
    val modeloDispositivo: String = "",
    val versionAndroid: String = "",
    val estado: String = ESTADO_NUEVO,
    val respuesta: String = "",
    val fecha: Timestamp? = null
) {
    companion object {
        const val TIPO_CONSULTA    = "consulta"
        const val TIPO_SUGERENCIA  = "sugerencia"
        const val TIPO_BUG         = "bug"
        const val ESTADO_NUEVO       = "nuevo"
        const val ESTADO_EN_REVISION = "en_revision"
        const val ESTADO_RESUELTO    = "resuelto"
        const val ESTADO_CERRADO     = "cerrado"

        /**
         * Codes outside the three types fall to Otro, so nombreTipo("queja") returns "Otro".
         */
        fun nombreTipo(tipo: String) = when (tipo) {
            TIPO_CONSULTA   -> "Consulta"
            TIPO_SUGERENCIA -> "Sugerencia"
            TIPO_BUG        -> "Bug / Error"
            else            -> "Otro"
        }
    }
}
