/*
 * Three fixed lowercase role strings, grouped as compile-time constants for reuse.
 */
package com.talretec.crique

object Roles {
    const val DUENO = "dueno"
    const val MECANICO = "mecanico"
    const val ADMINISTRATIVO = "administrativo"
}
