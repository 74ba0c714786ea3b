/*
 * Holds the fixed string keys naming each reminder kind, all lowercase snake_case.
 */
package com.talretec.crique

object TiposRecordatorio {
    const val PROXIMO_SERVICE = "proximo_service"
    const val CAMBIO_ACEITE = "cambio_aceite"
    const val CAMBIO_FILTROS = "cambio_filtros"
    const val ROTACION_NEUMATICOS = "rotacion_neumaticos"
    const val VENCIMIENTO_VTV = "vencimiento_vtv"
    const val VENCIMIENTO_SEGURO = "vencimiento_seguro"
    /**
     * Unlike the other keys, this value contains the non-ASCII letter ñ.
     */
    const val CUMPLEAÑOS_CLIENTE = "cumpleaños_cliente"
    const val SEGUIMIENTO_REPARACION = "seguimiento_reparacion"
    const val PERSONALIZADO = "personalizado"
}
