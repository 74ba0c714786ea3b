/*
 * Builds a fixed seed catalog of twelve labour entries charged by hours and three parts that carry
 * no price here. Two private factories fill in the type, charging mode and unit, so each list
 * entry only gives a description, a category, and either hours or a unit. obtenerSemillas is a
 * function, not a stored value, so every call returns a new list of new ItemCatalogo objects.
 */
package com.talretec.crique

import com.talretec.crique.ItemCatalogo.Companion.COBRO_POR_HORAS
import com.talretec.crique.ItemCatalogo.Companion.COBRO_PRECIO_FIJO
import com.talretec.crique.ItemCatalogo.Companion.TIPO_MANO_OBRA
import com.talretec.crique.ItemCatalogo.Companion.TIPO_REPUESTO

/**
 * Catálogo inicial que se carga en un taller con el catálogo vacío (precargarSemillas).
 * Mano de obra en horas (el precio sale del valor hora del taller); repuestos sin precio fijo.
 */
object ItemsSemilla {
    /**
     * Hours are Doubles per job, from 0.3 for a battery change up to 4.0 for a clutch kit.
     */
    fun obtenerSemillas(): List<ItemCatalogo> = listOf(
        manoDeObra("Cambio de aceite y filtro", CategoriasItem.SERVICE, 0.5),
        manoDeObra("Service completo (filtros de aire, aceite y combustible)", CategoriasItem.SERVICE, 1.5),
        manoDeObra("Cambio de pastillas de freno delanteras", CategoriasItem.FRENOS, 1.0),
        manoDeObra("Cambio de discos y pastillas delanteros", CategoriasItem.FRENOS, 1.5),
        manoDeObra("Cambio de amortiguadores delanteros", CategoriasItem.SUSPENSION, 2.0),
        manoDeObra("Cambio de kit de distribución", CategoriasItem.DISTRIBUCION, 3.5),
        manoDeObra("Cambio de kit de embrague", CategoriasItem.EMBRAGUE, 4.0),
        manoDeObra("Cambio de bomba de agua", CategoriasItem.REFRIGERACION, 2.5),
        manoDeObra("Limpieza de inyectores", CategoriasItem.INYECCION, 1.5),
        manoDeObra("Diagnóstico con escáner", CategoriasItem.DIAGNOSTICO, 0.5),
        manoDeObra("Alineación y balanceo", CategoriasItem.ALINEACION, 1.0),
        manoDeObra("Cambio de batería", CategoriasItem.ELECTRICO, 0.3),
        repuesto("Aceite de motor", CategoriasItem.SERVICE, "litro"),
        repuesto("Filtro de aceite", CategoriasItem.SERVICE, "u"),
        repuesto("Pastillas de freno (juego)", CategoriasItem.FRENOS, "u")
    )

    /**
     * Labour always uses the unit "hora" and hourly charging, and no price is passed, so any price
     * field keeps whatever default ItemCatalogo gives it.
     */
    private fun manoDeObra(descripcion: String, categoria: String, horas: Double) = ItemCatalogo(
        descripcion = descripcion, categoria = categoria, tipo = TIPO_MANO_OBRA,
        tipoCobro = COBRO_POR_HORAS, horasTrabajo = horas, unidad = "hora"
    )

    /**
     * Parts use fixed-price charging with esPrecioUnitario set to true, so the given unit ("litro"
     * or "u") is the unit the price applies to; no price value is passed.
     */
    private fun repuesto(descripcion: String, categoria: String, unidad: String) = ItemCatalogo(
        descripcion = descripcion, categoria = categoria, tipo = TIPO_REPUESTO,
        tipoCobro = COBRO_PRECIO_FIJO, unidad = unidad, esPrecioUnitario = true
    )
}
