package com.talretec.crique

import com.google.firebase.Timestamp

/**
 * Every field has a default so Firestore can build the object through a no-argument constructor
 * when reading documents.
 */
data class MovimientoStock(
    // Identificación
    var id: String = "",

    // Repuesto afectado (relación)
    val repuestoId: String = "",
    val repuestoDescripcion: String = "",

    // Tipo de movimiento
    // "entrada" = sube el stock | "salida" = baja el stock
    val tipo: String = TIPO_SALIDA,

    // Cantidad de unidades que se mueven
    val cantidad: Double = 0.0,

    // Stock antes y después (snapshot — qué había al momento del movimiento)
    val cantidadAntes: Double = 0.0,
    val cantidadDespues: Double = 0.0,

    // Motivo del movimiento
    val motivo: String = MOTIVO_OTRO,

    // Descripción libre del motivo (ej: "Rueda usada para OT #42", "Montura para stock")
    val descripcionMotivo: String = "",

    // Relación con OT (solo cuando el motivo es MOTIVO_OT)
    val otId: String = "",
    val otNumero: Long = 0,

    // Quién hizo el movimiento
    val usuarioUid: String = "",
    val usuarioNombre: String = "",

    // Cuándo se hizo
    val fecha: Timestamp? = null
) {
    // Texto que muestra la cantidad con signo
    fun cantidadFormateada(): String {
        // Any tipo other than TIPO_ENTRADA, including unknown values, is shown with a minus sign.
        val signo = if (tipo == TIPO_ENTRADA) "+" else "-"
        // Whole amounts drop the decimal part: 3.0 gives "3", while 2.5 stays "2.5".
        val valor = if (cantidad % 1.0 == 0.0) cantidad.toLong().toString() else cantidad.toString()
        return "$signo$valor"
    }

    companion object {
        const val TIPO_ENTRADA = "entrada"
        const val TIPO_SALIDA  = "salida"

        const val MOTIVO_OT             = "ot"
        const val MOTIVO_AJUSTE         = "ajuste"
        const val MOTIVO_VENTA_DIRECTA  = "venta_directa"
        const val MOTIVO_ROTURA         = "rotura"
        const val MOTIVO_REPOSICION     = "reposicion"
        const val MOTIVO_DEVOLUCION     = "devolucion"
        const val MOTIVO_OTRO           = "otro"

        // Helper para mostrar el motivo de forma legible en la UI
        fun nombreMotivo(m: String): String = when (m) {
            // Codes not listed here are shown as the raw stored string.
            MOTIVO_OT            -> "Orden de trabajo"
            MOTIVO_AJUSTE        -> "Ajuste manual"
            MOTIVO_VENTA_DIRECTA -> "Venta directa"
            MOTIVO_ROTURA        -> "Rotura/pérdida"
            MOTIVO_REPOSICION    -> "Reposición de stock"
            MOTIVO_DEVOLUCION    -> "Devolución"
            MOTIVO_OTRO          -> "Otro"
            else                 -> m
        }
    }
}
