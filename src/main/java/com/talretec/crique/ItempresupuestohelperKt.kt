@file:JvmName("ItempresupuestohelperKt")

package com.talretec.crique

/**
 * Only the exact tipo string counts; any difference in case or spacing returns false.
 */
fun ItemPresupuesto.esRepuestoStock(): Boolean = tipo == ItemPresupuestoHelper.TIPO_REPUESTO_STOCK
