package com.talretec.crique

/**
 * Modos de precio.
 */
object ModosPrecio {
    /**
     * Modes are plain strings, so a stored mode compares directly with these constants.
     */
    const val FIJO = "fijo"
    const val MULTIPLICADOR = "multiplicador"
}
