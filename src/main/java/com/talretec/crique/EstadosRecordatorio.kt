/*
 * String constants for each state a reminder can be in, stored as lowercase values.
 */
package com.talretec.crique

/** Estados posibles de un recordatorio. */
object EstadosRecordatorio {
    const val PENDIENTE = "pendiente"
    const val ENVIADO = "enviado"
    const val POSPUESTO = "pospuesto"
    const val FALLIDO = "fallido"
    const val CANCELADO = "cancelado"
}
