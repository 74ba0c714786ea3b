/*
 * Fixed, ordered list of fuel type labels, with "Otro" as the final catch-all entry.
 */
package com.talretec.crique

object Combustibles {
    val TODOS = listOf("Nafta", "Diésel", "GNC", "Híbrido", "Eléctrico", "Otro")
}
