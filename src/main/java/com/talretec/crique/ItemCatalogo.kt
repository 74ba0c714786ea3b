package com.talretec.crique

import com.google.firebase.Timestamp

/**
 * Every parameter has a default so Firestore can build the object without arguments.
 */
data class ItemCatalogo(
    var id: String = "",
    val codigo: String = "",
    val descripcion: String = "",
    val categoria: String = "",
    val tipo: String = TIPO_MANO_OBRA,
    val tipoCobro: String = COBRO_PRECIO_FIJO,
    val precioFijo: Double = 0.0,
    val horasTrabajo: Double = 0.0,
    val unidad: String = "u",
    val origen: String = ORIGEN_MANUAL,
    val esPrecioUnitario: Boolean = false,
    val notas: String = "",
    val favorito: Boolean = false,
    val fechaAlta: Timestamp? = null,
    val creadoPor: String = "",
    val activo: Boolean = true
) {
    /**
     * These strings are what gets stored.
     */
    companion object {
        const val TIPO_MANO_OBRA = "mano_obra"
        const val TIPO_REPUESTO = "repuesto"
        const val COBRO_POR_HORAS = "por_horas"
        const val COBRO_PRECIO_FIJO = "precio_fijo"
        const val ORIGEN_FAATRA = "faatra"
        const val ORIGEN_FACRA = "facra"
        const val ORIGEN_MANUAL = "manual"
    }

    // Calcula el precio según el tipo de cobro y la tarifa del taller
    // Si es precio fijo, devuelve siempre precioFijo sin importar la hora
    // Si cobra por horas, multiplica horasTrabajo × valorHoraTaller
    fun calcularPrecio(valorHoraTaller: Double): Double {
        // Any tipoCobro other than COBRO_POR_HORAS, including empty or unknown text, falls back to
        // precioFijo. For example, 2.5 hours at 1000 per hour gives 2500.
        return if (tipoCobro == COBRO_POR_HORAS) {
            horasTrabajo * valorHoraTaller
        } else {
            precioFijo
        }
    }
}
