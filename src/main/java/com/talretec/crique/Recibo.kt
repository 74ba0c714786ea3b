package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

/**
 * Every property has a default so Firestore can deserialize a document that lacks fields. The id
 * is filled from the document ID, not a stored field. A missing record reads as one full payment
 * in one installment.
 */
data class Recibo(
    @DocumentId
    val id: String = "",
    val numero: Int = 0,
    val numeroFormateado: String = "",

    // Relación con la orden de trabajo
    val ordenTrabajoId: String = "",
    val ordenTrabajoNumero: String = "",
    val presupuestoId: String = "",

    // Datos del cliente
    val clienteId: String = "",
    val clienteNombre: String = "",
    val clienteCuitDni: String = "",
    val vehiculoDescripcion: String = "",

    // Datos del pago
    val concepto: String = "",
    val monto: Double = 0.0,
    val formaPago: String = "",
    val numeroComprobante: String = "",
    val ultimosDigitosTarjeta: String = "", // para tarjeta
    val cuotas: Int = 1,

    // Control de pago
    val esPagoTotal: Boolean = true,
    val saldoPendiente: Double = 0.0, // si fue pago parcial

    // Fechas
    val fechaEmision: Timestamp? = null,
    val fechaPago: Timestamp? = null,

    // Observaciones e historial
    val observaciones: String = "",
    val pdfUrl: String = "",
    val creadoPor: String = "",

    // Anulación
    val anulado: Boolean = false,
    val motivoAnulacion: String = "",
    val fechaAnulacion: Timestamp? = null,
    val anuladoPor: String = ""
)
