package com.talretec.crique

/**
 * Values are copied at creation, so later catalog changes don't affect them. Changing cantidad or
 * precioUnitario through copy() needs recalcular(), which does not touch the hours.
 */
data class ItemPresupuesto(
    // --- Identificación ---
    val itemCatalogoId: String = "",
    val descripcion: String = "",
    val categoria: String = "",
    val tipo: String = "mano_obra",          // "mano_obra" | "repuesto_stock"

    // --- Mano de obra / Servicios ---
    val horasBase: Double = 0.0,             // Horas desde el catálogo
    val multiplicadorAplicado: Double = 1.0, // Multiplicador al momento de la generación
    val horasFinales: Double = 0.0,          // horasBase * multiplicador
    val precioFijo: Double = 0.0,            // Precio fijo
    val valorHora: Double = 0.0,             // Valor hora al momento de la cotización

    // --- Repuestos ---
    val cantidad: Double = 1.0,              // Unidades
    val precioUnitario: Double = 0.0,        // Precio por unidad
    val subtotal: Double = 0.0,              // cantidad * precioUnitario

    // --- Cobro (tomado del catálogo) ---
    val tipoCobro: String = "precio_fijo",   // "por_horas" | "precio_fijo"
    val esPrecioUnitario: Boolean = false,
    val notas: String = "",
    val precioCosto: Double = 0.0            // Costo por unidad del repuesto de stock (para reportes)
) {
    /** Recalcula subtotal (cantidad × precioUnitario) */
    fun recalcular(): ItemPresupuesto = copy(
        subtotal = cantidad * precioUnitario
    )

    companion object {
        /** Crea un ItemPresupuesto desde un ItemCatalogo ya seleccionado y resuelto */
        fun desdeCatalogo(
            item: ItemCatalogo,
            valorHora: Double,
            tipoVehiculo: String,
            multiplicadores: Map<String, Double>,
            cantidad: Double = 1.0
        ): ItemPresupuesto {
            // A vehicle type missing from the map gets 1.0, which leaves the catalog hours
            // unchanged.
            val multi = multiplicadores[tipoVehiculo] ?: 1.0
            // For example, 2.0 base hours with a multiplier of 1.5 give 3.0 final hours.
            val horasFinales = item.horasTrabajo * multi
            // Any tipoCobro other than "por_horas" uses precioFijo and ignores hours; 3.0 h at a
            // valorHora of 1000 gives 3000 per unit.
            val precioUnit = if (item.tipoCobro == "por_horas") horasFinales * valorHora
            else item.precioFijo
            return ItemPresupuesto(
                itemCatalogoId = item.id,
                descripcion = item.descripcion,
                categoria = item.categoria,
                tipo = item.tipo,
                horasBase = item.horasTrabajo,
                multiplicadorAplicado = multi,
                horasFinales = horasFinales,
                precioFijo = item.precioFijo,
                valorHora = valorHora,
                cantidad = cantidad,
                precioUnitario = precioUnit,
                subtotal = precioUnit * cantidad,
                tipoCobro = item.tipoCobro,
                esPrecioUnitario = item.esPrecioUnitario
            )
        }
    }
}
