/*
 * Models a workshop work order as an immutable data class whose state and payment method are plain
 * string codes checked against the companion constants. desdePresupuesto copies client, vehicle,
 * items and total from a Presupuesto into a new order, and recalcular later returns an updated
 * copy after extras change. The nombre functions turn stored codes into display labels.
 */
package com.talretec.crique

import com.google.firebase.Timestamp

/**
 * Only id is a var, so it can be assigned after construction, and other changes go through copy.
 * Every parameter has a default, so Kotlin on the JVM also generates a no-argument constructor.
 */
data class OrdenTrabajo(
    var id: String = "",
    val numero: Long = 0,
    val presupuestoId: String = "",
    val presupuestoNumero: Long = 0,
    val clienteId: String = "",
    val clienteNombre: String = "",
    val clienteTelefono: String = "",
    val vehiculoId: String = "",
    val vehiculoPatente: String = "",
    val vehiculoMarca: String = "",
    val vehiculoModelo: String = "",
    val vehiculoTipo: String = "auto_chico",
    val itemsPresupuestados: List<ItemPresupuesto> = emptyList(),
    val itemsExtras: List<ItemPresupuesto> = emptyList(),
    val bitacora: List<EntradaBitacora> = emptyList(),
    val fotos: List<String> = emptyList(),
    val notasFinales: String = "",
    val mecanicoUid: String = "",
    val mecanicoNombre: String = "",
    val totalPresupuestado: Double = 0.0,
    val totalExtras: Double = 0.0,
    val totalFinal: Double = 0.0,
    val estado: String = "en_proceso",
    val metodoCobro: String = "",            // efectivo, transferencia, debito, credito, mercadopago, cuenta_corriente
    val fechaCobro: Timestamp? = null,
    val fechaApertura: Timestamp? = null,
    val fechaCierre: Timestamp? = null,
    val fechaModificacion: Timestamp? = null,
    val activo: Boolean = true
) {
    /**
     * A new state or payment code needs its constant, its entry in the matching list and a label
     * branch below.
     */
    companion object {
        const val ESTADO_EN_PROCESO = "en_proceso"
        const val ESTADO_FINALIZADA = "finalizada"
        const val ESTADO_ENTREGADA = "entregada"

        const val COBRO_EFECTIVO = "efectivo"
        const val COBRO_TRANSFERENCIA = "transferencia"
        const val COBRO_DEBITO = "debito"
        const val COBRO_CREDITO = "credito"
        const val COBRO_MERCADOPAGO = "mercadopago"
        const val COBRO_CUENTA_CORRIENTE = "cuenta_corriente"

        val ESTADOS_TODOS = listOf(ESTADO_EN_PROCESO, ESTADO_FINALIZADA, ESTADO_ENTREGADA)
        val METODOS_COBRO = listOf(COBRO_EFECTIVO, COBRO_TRANSFERENCIA, COBRO_DEBITO, COBRO_CREDITO, COBRO_MERCADOPAGO, COBRO_CUENTA_CORRIENTE)

        /**
         * Unknown codes come back unchanged, so "cancelada" would display as "cancelada".
         */
        fun nombreEstado(e: String): String = when (e) {
            ESTADO_EN_PROCESO -> "En proceso"
            ESTADO_FINALIZADA -> "Finalizada"
            ESTADO_ENTREGADA -> "Entregada"
            else -> e
        }

        /**
         * The empty branch matches the empty default of metodoCobro, so an unpaid order shows "Sin
         * especificar" rather than a blank.
         */
        fun nombreMetodoCobro(m: String): String = when (m) {
            COBRO_EFECTIVO -> "Efectivo"
            COBRO_TRANSFERENCIA -> "Transferencia"
            COBRO_DEBITO -> "Débito"
            COBRO_CREDITO -> "Crédito"
            COBRO_MERCADOPAGO -> "Mercado Pago"
            COBRO_CUENTA_CORRIENTE -> "Cuenta corriente"
            "" -> "Sin especificar"
            else -> m
        }

        // Crear OT desde un presupuesto
        fun desdePresupuesto(presupuesto: Presupuesto): OrdenTrabajo {
            // id, numero and all dates keep their defaults (empty, 0, null), so the caller must
            // fill them in. estado starts as en_proceso. totalFinal starts equal to the budget
            // total with totalExtras at 0, so a 1500 budget gives 1500, 0 and 1500, which is what
            // recalcular yields with no extras.
            return OrdenTrabajo(
                presupuestoId = presupuesto.id,
                presupuestoNumero = presupuesto.numero,
                clienteId = presupuesto.clienteId,
                clienteNombre = presupuesto.clienteNombre,
                clienteTelefono = presupuesto.clienteTelefono,
                vehiculoId = presupuesto.vehiculoId,
                vehiculoPatente = presupuesto.vehiculoPatente,
                vehiculoMarca = presupuesto.vehiculoMarca,
                vehiculoModelo = presupuesto.vehiculoModelo,
                vehiculoTipo = presupuesto.vehiculoTipo,
                itemsPresupuestados = presupuesto.items,
                totalPresupuestado = presupuesto.total,
                totalFinal = presupuesto.total
            )
        }
    }

    /**
     * %04d pads to at least four digits, so 7 gives "OT-0007" while 12345 gives "OT-12345".
     */
    fun numeroFormateado(): String = "OT-%04d".format(numero)

    /**
     * Rebuilds the extras total from item subtotals and keeps totalPresupuestado, the budget's total
     * after its discount and IVA, so totalFinal always equals presupuestado plus extras afterwards.
     * For example, a budget total of 1500 plus one extra at 200 gives 1500, 200 and 1700.
     */
    fun recalcular(): OrdenTrabajo = copy(
        totalExtras = itemsExtras.sumOf { it.subtotal },
        totalFinal = totalPresupuestado + itemsExtras.sumOf { it.subtotal }
    )
}
