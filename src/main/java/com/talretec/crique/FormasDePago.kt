/*
 * Stored string codes for the payment methods, an ordered list of all of them, and a mapping from
 * each code to its display label.
 */
package com.talretec.crique

/** Formas de pago y sus etiquetas legibles. */
object FormasDePago {
    const val EFECTIVO = "efectivo"
    const val MERCADO_PAGO = "mercado_pago"
    const val TRANSFERENCIA = "transferencia"
    const val DEBITO = "debito"
    const val CREDITO = "credito"
    const val CHEQUE = "cheque"
    const val OTRO = "otro"

    val todas = listOf(EFECTIVO, MERCADO_PAGO, TRANSFERENCIA, DEBITO, CREDITO, CHEQUE, OTRO)

    /**
     * Codes it does not know fall back to the raw input, so "cripto" returns "cripto".
     */
    fun etiqueta(forma: String): String = when (forma) {
        EFECTIVO -> "Efectivo"
        MERCADO_PAGO -> "Mercado Pago"
        TRANSFERENCIA -> "Transferencia"
        DEBITO -> "Débito"
        CREDITO -> "Crédito"
        CHEQUE -> "Cheque"
        OTRO -> "Otro"
        else -> forma
    }
}
