/*
 * Models one catalog part and the fixed set of vehicle-system keys that its sistema field is
 * expected to hold. It also provides lookups that map a key to a Spanish display name and an
 * emoji. PiezaCatalogoRepository builds these objects from Firestore documents.
 */
package com.talretec.crique

/**
 * Every parameter has a default, so Kotlin gives the class the no-argument constructor that
 * Firestore's toObject needs. id is filled from the document id after mapping.
 */
data class PiezaCatalogo(
    var id: String = "",
    val titulo: String = "",
    val descripcion: String = "",
    val sistema: String = SISTEMA_MOTOR,
    val imagenUrl: String = "",
    val orden: Int = 0,
    val activo: Boolean = true
) {
    companion object {
        const val SISTEMA_MOTOR = "motor"
        const val SISTEMA_FRENOS = "frenos"
        const val SISTEMA_SUSPENSION = "suspension"
        const val SISTEMA_TRANSMISION = "transmision"
        const val SISTEMA_ELECTRICO = "electrico"
        const val SISTEMA_CARROCERIA = "carroceria"
        const val SISTEMA_DIRECCION = "direccion"
        const val SISTEMA_REFRIGERACION = "refrigeracion"
        const val SISTEMA_COMBUSTIBLE = "combustible"

        /**
         * Holds all nine keys in declaration order. The repository instead sorts by the raw key
         * string, so "frenos" comes before "motor" there.
         */
        val SISTEMAS_TODOS = listOf(
            SISTEMA_MOTOR, SISTEMA_FRENOS, SISTEMA_SUSPENSION, SISTEMA_TRANSMISION,
            SISTEMA_ELECTRICO, SISTEMA_CARROCERIA, SISTEMA_DIRECCION,
            SISTEMA_REFRIGERACION, SISTEMA_COMBUSTIBLE
        )

        /**
         * An unrecognised key is returned unchanged instead of failing.
         */
        fun nombreSistema(sistema: String) = when (sistema) {
            SISTEMA_MOTOR -> "Motor"
            SISTEMA_FRENOS -> "Frenos"
            SISTEMA_SUSPENSION -> "Suspensión"
            SISTEMA_TRANSMISION -> "Transmisión"
            SISTEMA_ELECTRICO -> "Eléctrico"
            SISTEMA_CARROCERIA -> "Carrocería"
            SISTEMA_DIRECCION -> "Dirección"
            SISTEMA_REFRIGERACION -> "Refrigeración"
            SISTEMA_COMBUSTIBLE -> "Combustible"
            else -> sistema
        }

        /**
         * Unknown keys fall back to a generic bolt emoji.
         */
        fun emojiSistema(sistema: String) = when (sistema) {
            SISTEMA_MOTOR -> "⚙️"
            SISTEMA_FRENOS -> "🛑"
            SISTEMA_SUSPENSION -> "🔧"
            SISTEMA_TRANSMISION -> "⚡"
            SISTEMA_ELECTRICO -> "🔌"
            SISTEMA_CARROCERIA -> "🚗"
            SISTEMA_DIRECCION -> "🎯"
            SISTEMA_REFRIGERACION -> "❄️"
            SISTEMA_COMBUSTIBLE -> "⛽"
            else -> "🔩"
        }
    }
}
