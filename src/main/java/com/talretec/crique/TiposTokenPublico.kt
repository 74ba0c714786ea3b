/*
 * Two lowercase snake_case string keys, shared so callers spell them identically.
 */
package com.talretec.crique

object TiposTokenPublico {

    const val PRESUPUESTO = "presupuesto"
    const val ORDEN_TRABAJO = "orden_trabajo"

}
