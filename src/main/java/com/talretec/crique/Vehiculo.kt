/*
 * Holds one vehicle record with owner, specs, mileage, expiry dates as Firebase Timestamps and an
 * active flag.
 */
package com.talretec.crique

import com.google.firebase.Timestamp

/**
 * All properties have defaults, so a no-argument constructor exists; only id, clienteId and
 * clienteNombre are var, settable after construction.
 */
data class Vehiculo(
    var id: String = "",
    var clienteId: String = "",
    var clienteNombre: String = "",
    val patente: String = "",
    val marca: String = "",
    val modelo: String = "",
    val anio: String = "",
    val color: String = "",
    val combustible: String = "",
    val tipoVehiculo: String = "auto_chico",
    val numeroMotor: String = "",
    val numeroChasis: String = "",
    val kilometrajeActual: Long = 0,
    val kilometrajeUltimaActualizacion: Timestamp? = null,
    val vencimientoVtv: Timestamp? = null,
    val vencimientoSeguro: Timestamp? = null,
    val companiaSeguro: String = "",
    val polizaSeguro: String = "",
    val notas: String = "",
    val fechaAlta: Timestamp? = null,
    val creadoPor: String = "",
    val activo: Boolean = true
)
