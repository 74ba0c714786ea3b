package com.talretec.crique

import com.google.firebase.Timestamp

/**
 * Repuesto / insumo / producto del negocio.
 *
 * No hay números de serie; se trackea por CANTIDAD de la unidad elegida.
 */
data class Repuesto(
    var id: String = "",

    // Identificación
    val codigo: String = "",       // SKU / código interno (opcional, puede ser vacío)
    val descripcion: String = "",  // Ej: "Junta homocinética Renault Kangoo 2005"
    val categoria: String = "",    // Ej: "Motor", "Embrague", "Tintura", "Remera"
    val marca: String = "",        // Ej: "Bosch", "Wella", "Hugo Boss"

    // Stock
    val cantidad: Double = 0.0,        // admite decimales para litros, metros, kilos
    val cantidadMinima: Double = 0.0,  // umbral de alerta. 0 = sin alerta
    val unidad: String = UNIDAD_UNIDAD, // ver constantes abajo

    // Precios
    val precioCosto: Double = 0.0,
    val precioVenta: Double = 0.0,

    // Proveedor
    val proveedorNombre: String = "",
    val proveedorTelefono: String = "",
    val proveedorContacto: String = "",  // persona de contacto, opcional

    // Ubicación física en el taller/depósito (opcional)
    val ubicacion: String = "",

    // Notas libres
    val notas: String = "",

    // Fechas
    val fechaAlta: Timestamp? = null,
    val fechaModificacion: Timestamp? = null,
    val fechaUltimoMovimiento: Timestamp? = null,

    // Estado
    val activo: Boolean = true
) {
    /** Helper: el stock está bajo el mínimo configurado (con mínimo > 0). */
    fun stockBajo(): Boolean = cantidadMinima > 0 && cantidad <= cantidadMinima

    /** Helper: el stock está en cero o negativo (sin stock real). */
    fun sinStock(): Boolean = cantidad <= 0

    /** Valor total inmovilizado en stock (cantidad × costo). */
    fun valorTotal(): Double = cantidad * precioCosto

    /**
     * These strings are the stored values of unidad. Renaming one means existing records match no
     * branch below and show the raw stored string instead.
     */
    companion object {
        // Unidades de medida predefinidas.
        const val UNIDAD_UNIDAD = "unidad"
        /**
         * Litro, kilo and metro are why cantidad is a Double, so 2.5 litros can be kept as is.
         */
        const val UNIDAD_LITRO = "litro"
        const val UNIDAD_KILO = "kilo"
        const val UNIDAD_METRO = "metro"
        const val UNIDAD_PAR = "par"
        const val UNIDAD_JUEGO = "juego"

        /** Lista de todas las unidades conocidas. */
        val UNIDADES_TODAS = listOf(
            UNIDAD_UNIDAD, UNIDAD_LITRO, UNIDAD_KILO,
            UNIDAD_METRO, UNIDAD_PAR, UNIDAD_JUEGO
        )

        /** Nombre amigable de una unidad. */
        fun nombreUnidad(u: String): String = when (u) {
            // Any value not among these constants is returned unchanged as its own display name.
            UNIDAD_UNIDAD -> "Unidad"
            UNIDAD_LITRO -> "Litro"
            UNIDAD_KILO -> "Kilo"
            UNIDAD_METRO -> "Metro"
            UNIDAD_PAR -> "Par"
            UNIDAD_JUEGO -> "Juego"
            else -> u
        }

        /** Abreviatura corta para mostrar al lado del número (ej: "3 L", "5 u."). */
        fun nombreUnidadCorto(u: String): String = when (u) {
            // This short form goes after the quantity, so a UNIDAD_LITRO item with 3 in stock
            // reads "3 L". An unknown unit is shown as its raw value.
            UNIDAD_UNIDAD -> "u."
            UNIDAD_LITRO -> "L"
            UNIDAD_KILO -> "kg"
            UNIDAD_METRO -> "m"
            UNIDAD_PAR -> "par"
            UNIDAD_JUEGO -> "jgo"
            else -> u
        }
    }
}
