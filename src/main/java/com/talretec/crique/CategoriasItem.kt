/*
 * Defines the fixed labels used to classify items as string constants, and gathers all twenty, in
 * a set order, into one list.
 */
package com.talretec.crique

/** Categorías disponibles para clasificar items. */
object CategoriasItem {
    /**
     * Values are accented labels matched as exact strings, so a stored category missing an accent
     * will not equal its constant.
     */
    const val MOTOR          = "Motor"
    const val FRENOS         = "Frenos"
    const val SUSPENSION     = "Suspensión"
    const val DIRECCION      = "Dirección"
    const val TRANSMISION    = "Transmisión"
    const val ELECTRICO      = "Eléctrico"
    const val ELECTRONICO    = "Electrónico"
    const val INYECCION      = "Inyección"
    const val REFRIGERACION  = "Refrigeración"
    const val EMBRAGUE       = "Embrague"
    const val DISTRIBUCION   = "Distribución"
    const val ESCAPE         = "Escape"
    const val CARROCERIA     = "Carrocería"
    const val PINTURA        = "Pintura"
    const val NEUMATICOS     = "Neumáticos"
    const val ALINEACION     = "Alineación"
    /**
     * The stored text is the two-part slash label, not the constant's name.
     */
    const val SERVICE        = "Service / Mantenimiento"
    const val DIAGNOSTICO    = "Diagnóstico"
    const val ACCESORIOS     = "Accesorios"
    const val OTROS          = "Otros"

    /**
     * This list is written out by hand, so a new constant is absent from it until it is added here
     * too.
     */
    val TODAS = listOf(
        MOTOR, FRENOS, SUSPENSION, DIRECCION, TRANSMISION,
        ELECTRICO, ELECTRONICO, INYECCION, REFRIGERACION,
        EMBRAGUE, DISTRIBUCION, ESCAPE, CARROCERIA, PINTURA,
        NEUMATICOS, ALINEACION, SERVICE, DIAGNOSTICO, ACCESORIOS, OTROS
    )
}
