/*
 * Turns an inventory part into a budget item at a fixed price, with zero hours and a multiplier of
 * one, and computes the subtotal at creation; esRepuestoStock later recognizes such items by their
 * tipo value.
 */
package com.talretec.crique

object ItemPresupuestoHelper {

    /**
     * Shared with esRepuestoStock, so every item built here passes that check.
     */
    const val TIPO_REPUESTO_STOCK = "repuesto_stock"

    /** Convierte un Repuesto del inventario en un ItemPresupuesto (tipo repuesto_stock). */
    fun desdeRepuesto(repuesto: Repuesto, cantidad: Double = 1.0): ItemPresupuesto {
        // With precioVenta 1500.0 and cantidad 2.0, subtotal is 3000.0. A blank categoria becomes
        // "Repuesto".
        return ItemPresupuesto(
            itemCatalogoId = repuesto.id,
            descripcion    = repuesto.descripcion,
            categoria      = repuesto.categoria.ifBlank { "Repuesto" },
            tipo           = TIPO_REPUESTO_STOCK,
            horasBase      = 0.0,
            multiplicadorAplicado = 1.0,
            horasFinales   = 0.0,
            precioFijo     = repuesto.precioVenta,
            valorHora      = 0.0,
            cantidad       = cantidad,
            precioUnitario = repuesto.precioVenta,
            subtotal       = repuesto.precioVenta * cantidad,
            tipoCobro      = "precio_fijo",
            esPrecioUnitario = false,
            precioCosto    = repuesto.precioCosto
        )
    }
}

fun ItemPresupuesto.esRepuestoStock(): Boolean = tipo == ItemPresupuestoHelper.TIPO_REPUESTO_STOCK
