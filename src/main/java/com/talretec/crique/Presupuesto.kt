/*
 * Models a vehicle repair quote: copied client and vehicle data, quoted items plus later extras,
 * discount, VAT, a lifecycle state and payment details. recalcular derives every money field from
 * the two item lists and returns a new copy, so the stored totals are only consistent if it is
 * called after items, discount or VAT settings change. State codes follow the chain in
 * siguienteEstado, and the predicate helpers group those codes for payment and editing. Companion
 * functions turn state and payment codes into display labels.
 */
package com.talretec.crique

import com.google.firebase.Timestamp

/**
 * Modelo de Presupuesto
 */
data class Presupuesto(
    var id: String = "",
    val numero: Long = 0,
    
    val clienteId: String = "",
    val clienteNombre: String = "",
    val clienteTelefono: String = "",
    
    val vehiculoId: String = "",
    val vehiculoPatente: String = "",
    val vehiculoMarca: String = "",
    val vehiculoModelo: String = "",
    val vehiculoTipo: String = "auto_chico",
    
    val items: List<ItemPresupuesto> = emptyList(),
    val itemsExtras: List<ItemPresupuesto> = emptyList(),
    
    val subtotal: Double = 0.0,
    
    val descuentoTipo: String = DESCUENTO_PORCENTAJE,
    val descuentoValor: Double = 0.0,
    val descuentoMonto: Double = 0.0,
    
    val ivaActivo: Boolean = false,
    val ivaPorcentaje: Double = ConfigTallerRepository.IVA_DEFAULT,
    val ivaMonto: Double = 0.0,
    
    val total: Double = 0.0,
    val totalExtras: Double = 0.0,
    val totalConExtras: Double = 0.0,
    val tieneExtras: Boolean = false,
    
    val estado: String = ESTADO_BORRADOR,
    
    val notas: String = "",
    val validezDias: Int = 15,
    
    val metodoPago: String = "",
    val fechaCobro: Timestamp? = null,
    val montoCobrado: Double = 0.0,
    val notasCobro: String = "",
    
    val fechaAlta: Timestamp? = null,
    val fechaModificacion: Timestamp? = null,
    val fechaAprobacion: Timestamp? = null,
    val fechaListoEntrega: Timestamp? = null,
    
    val creadoPor: String = "",
    val creadoPorNombre: String = "",
    
    val activo: Boolean = true
) {
    /**
     * Only items feed the subtotal, discount and VAT, while itemsExtras are added after tax. The
     * receiver is left unchanged and the caller must keep the returned copy.
     */
    fun recalcular(): Presupuesto {
        val subtotalCalc = this.items.sumOf { it.subtotal }
        
        // The discount is clamped to between 0 and the subtotal. With a subtotal of 1000, 10
        // porcentaje gives 100, and 1500 monto is clamped to 1000, so the base becomes 0. An
        // unknown type gives no discount.
        val descuentoCalc = when (descuentoTipo) {
            DESCUENTO_PORCENTAJE -> (descuentoValor / 100.0) * subtotalCalc
            DESCUENTO_MONTO -> descuentoValor
            else -> 0.0
        }.coerceAtLeast(0.0).coerceAtMost(subtotalCalc)
        
        val baseImponible = subtotalCalc - descuentoCalc
        // VAT is charged on the base after the discount. For example, a base of 900 at 21% gives
        // 189, for a total of 1089.
        val ivaCalc = if (ivaActivo) (ivaPorcentaje / 100.0) * baseImponible else 0.0
        
        val totalCalc = baseImponible + ivaCalc
        
        val totalExtrasCalc = this.itemsExtras.sumOf { it.subtotal }
        // Extras add at face value, with no discount or VAT. A total of 1089 plus 200 of extras
        // gives 1289.
        val totalConExtrasCalc = totalCalc + totalExtrasCalc
        // The flag depends on whether the list is non-empty, not on its sum, so extras that sum to
        // zero still set it.
        val tieneExtrasCalc = this.itemsExtras.isNotEmpty()
        
        return this.copy(
            subtotal = subtotalCalc,
            descuentoMonto = descuentoCalc,
            ivaMonto = ivaCalc,
            total = totalCalc,
            totalExtras = totalExtrasCalc,
            totalConExtras = totalConExtrasCalc,
            tieneExtras = tieneExtrasCalc
        )
    }
    
    /**
     * Pads with zeros to at least four digits, so 7 becomes "0007". Numbers above 9999 print in
     * full.
     */
    fun numeroFormateado(): String = "%04d".format(numero)
    
    /**
     * Reads the stored tieneExtras flag, so it is only accurate after recalcular has run on the
     * current extras.
     */
    fun totalParaCobrar(): Double = if (tieneExtras) totalConExtras else total
    
    /**
     * Matches the codes in ESTADOS_PENDIENTES_COBRO.
     */
    fun esPendienteDeCobro(): Boolean = estado == ESTADO_EN_REPARACION || estado == ESTADO_LISTO_ENTREGA
    
    /**
     * Closed states are those from which siguienteEstado returns null.
     */
    fun estaCerrado(): Boolean = estado == ESTADO_COBRADO || estado == ESTADO_RECHAZADO

    /** Se edita mientras no fue aprobado; después los cambios van como extras de la OT. */
    fun puedeEditarse(): Boolean = estado == ESTADO_BORRADOR || estado == ESTADO_ENVIADO

    /** Lo que se cobra hoy: el total con los extras de la OT, si los hay. */
    val totalFinal: Double get() = totalParaCobrar()

    /** Marca y modelo del vehículo presupuestado. */
    val modeloDispositivo: String get() = "$vehiculoMarca $vehiculoModelo".trim()

    companion object {
        const val ESTADO_BORRADOR = "borrador"
        const val ESTADO_ENVIADO = "enviado"
        const val ESTADO_APROBADO = "aprobado"
        const val ESTADO_EN_REPARACION = "en_reparacion"
        const val ESTADO_LISTO_ENTREGA = "listo_entrega"
        const val ESTADO_COBRADO = "cobrado"
        const val ESTADO_RECHAZADO = "rechazado"
        
        // Lists the states in forward chain order, with rechazado last as the off-chain outcome.
        val ESTADOS_TODOS = listOf(
            ESTADO_BORRADOR, ESTADO_ENVIADO, ESTADO_APROBADO,
            ESTADO_EN_REPARACION, ESTADO_LISTO_ENTREGA, ESTADO_COBRADO, ESTADO_RECHAZADO
        )
        
        val ESTADOS_PENDIENTES_COBRO = listOf(ESTADO_EN_REPARACION, ESTADO_LISTO_ENTREGA)
        
        const val DESCUENTO_PORCENTAJE = "porcentaje"
        const val DESCUENTO_MONTO = "monto"
        
        // Métodos de pago
        const val PAGO_EFECTIVO = "efectivo"
        const val PAGO_TRANSFERENCIA = "transferencia"
        const val PAGO_DEBITO = "debito"
        const val PAGO_CREDITO = "credito"
        const val PAGO_MERCADOPAGO = "mercadopago"
        const val PAGO_OTRO = "otro"
        
        val METODOS_PAGO = listOf(PAGO_EFECTIVO, PAGO_TRANSFERENCIA, PAGO_DEBITO, PAGO_CREDITO, PAGO_MERCADOPAGO, PAGO_OTRO)
        
        // Unknown codes are returned unchanged, so stored values outside this set still display.
        fun nombreEstado(estado: String): String = when (estado) {
            ESTADO_BORRADOR -> "Borrador"
            ESTADO_ENVIADO -> "Enviado"
            ESTADO_APROBADO -> "Aprobado"
            ESTADO_EN_REPARACION -> "En reparación"
            ESTADO_LISTO_ENTREGA -> "Listo para entregar"
            ESTADO_COBRADO -> "Cobrado"
            ESTADO_RECHAZADO -> "Rechazado"
            else -> estado
        }
        
        // Unknown methods fall back to the raw code, just as nombreEstado does.
        fun nombreMetodoPago(m: String): String = when (m) {
            PAGO_EFECTIVO -> "Efectivo"
            PAGO_TRANSFERENCIA -> "Transferencia"
            PAGO_DEBITO -> "Tarjeta de débito"
            PAGO_CREDITO -> "Tarjeta de crédito"
            PAGO_MERCADOPAGO -> "MercadoPago"
            PAGO_OTRO -> "Otro"
            else -> m
        }
        
        // Gives the single forward step from each state. Cobrado, rechazado and unknown codes
        // return null, and no step here leads to rechazado.
        fun siguienteEstado(actual: String): String? = when (actual) {
            ESTADO_BORRADOR -> ESTADO_ENVIADO
            ESTADO_ENVIADO -> ESTADO_APROBADO
            ESTADO_APROBADO -> ESTADO_EN_REPARACION
            ESTADO_EN_REPARACION -> ESTADO_LISTO_ENTREGA
            ESTADO_LISTO_ENTREGA -> ESTADO_COBRADO
            else -> null
        }
    }
}
