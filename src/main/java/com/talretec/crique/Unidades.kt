package com.talretec.crique

// Unidades de medida disponibles.
// u = unidad, kg = kilos, litro, hora, global,
// m2 = metros cuadrados, m = metros.
object Unidades {
    /**
     * Codes are matched as exact lowercase strings, so keep new units in the same short form.
     */
    val TODAS = listOf("u", "kg", "litro", "hora", "global", "m2", "m")
}
