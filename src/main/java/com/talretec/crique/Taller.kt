/*
 * Taller is the Firestore record for a workshop: its owner, contact, bank, pricing and
 * subscription fields, with Firestore Timestamps for its dates. Its helper methods read only these
 * fields and the device clock. They build a display address, say whether any contact exists, and
 * count plan or trial days to decide access. The companion object holds the plan and IVA condition
 * codes, the list of premium emails checked by the access methods, and a label mapper for IVA
 * codes.
 */
package com.talretec.crique

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Every constructor parameter has a default, so Kotlin generates the no-argument constructor
 * Firestore needs to build the object. The annotation makes Firestore skip document fields that
 * have no matching property.
 */
@IgnoreExtraProperties
data class Taller(
    var id: String = "",

    // ── Datos del dueño ──
    val duenoUid: String = "",
    val duenoEmail: String = "",
    val duenoNombre: String = "",
    val duenoFoto: String = "",

    // ── Datos del taller — identificación ──
    val nombre: String = "",
    val plan: String = PLAN_TRIAL, // trial, mensual, anual, basic, pro

    val activo: Boolean = true,

    val razonSocial: String = "",
    val direccion: String = "",
    val ciudad: String = "",
    val provincia: String = "",

    // ── Contacto (todos opcionales) ──
    val telefono: String = "",
    val telefonoAlternativo: String = "",
    val telefonoEmergencia: String = "",
    val whatsapp: String = "",
    val email: String = "",
    val cuit: String = "",
    val condicionIva: String = "",
    val sitioWeb: String = "",
    val facebook: String = "",
    val instagram: String = "",

    // ── Datos bancarios ──
    val cbu: String = "",
    val banco: String = "",
    val titularCuenta: String = "",
    val aliasMercadoPago: String = "",

    // ── Logo del taller ──
    val logoUrl: String = "",

    // ── Configuración ──
    val valorHoraTaller: Double = 77000.0,
    val ivaPorcentaje: Double = 21.0,
    val proximoNumeroPresupuesto: Long = 1L,
    val proximoNumeroOT: Long = 1L,
    val moneda: String = "ARS",
    val zonaHoraria: String = "America/Argentina/Buenos_Aires",
    val versionSmataActual: String = "",
    val multiplicadoresTipoVehiculo: Map<String, Double> = emptyMap(),
    val piePresupuesto: String = "",

    // ── Timestamps ──
    val fechaAlta: Timestamp? = null,
    val fechaModificacion: Timestamp? = null,
    val fechaUltimaActividad: Timestamp? = null,

    // ── Planes de suscripción ──
    val fechaInicioPlan: Timestamp? = null,
    val fechaVencimientoPlan: Timestamp? = null,
    val planActivo: String = "",
    val ultimoPagoId: String = "",
    val ultimoPagoMonto: Double = 0.0,
    val ultimoPagoFecha: Timestamp? = null,
    val suscripcionCancelada: Boolean = false,
    val fechaCancelacion: Timestamp? = null,
) {
    /* ── Helpers legibles ── */
    fun direccionCompleta(): String {
        // Blank parts are skipped, so no separator is doubled: "Av. X 123", a blank ciudad and
        // "Córdoba" give "Av. X 123, Córdoba", and all blank gives an empty string.
        val partes = mutableListOf<String>()
        if (direccion.isNotBlank()) partes.add(direccion)
        if (ciudad.isNotBlank()) partes.add(ciudad)
        if (provincia.isNotBlank()) partes.add(provincia)
        return partes.joinToString(", ")
    }

    fun tieneContacto(): Boolean =
        telefono.isNotBlank() || telefonoAlternativo.isNotBlank() ||
                telefonoEmergencia.isNotBlank() || whatsapp.isNotBlank() ||
                email.isNotBlank() || sitioWeb.isNotBlank() ||
                facebook.isNotBlank() || instagram.isNotBlank()

    /* ── Método: calcular días restantes del plan ── */
    fun diasRestantesPlan(): Int {
        // With no expiry date the plan counts as unlimited, so the method returns the largest Int.
        val vencimiento = fechaVencimientoPlan ?: return Int.MAX_VALUE
        val ahora = System.currentTimeMillis()
        val vencMs = vencimiento.toDate().time
        val diffMs = vencMs - ahora
        // Integer division truncates toward zero: 36 hours left gives 1, 10 hours past expiry
        // gives 0, and 30 hours past gives -1.
        return (diffMs / (1000L * 60 * 60 * 24)).toInt()
    }

    fun planVencido(): Boolean {
        // With no expiry date the plan counts as not expired.
        val vencimiento = fechaVencimientoPlan ?: return false
        return vencimiento.toDate().time < System.currentTimeMillis()
    }

    /* ── Método: verificar acceso (trial o plan activo) ── */
    fun tieneAcceso(emailUsuario: String? = null): Boolean {
        // Emails premium siempre tienen acceso
        if (emailUsuario != null && emailUsuario.lowercase().trim() in EMAILS_PREMIUM) {
            // The email is lowercased and trimmed first, so " Usuario1@X " matches a lowercase
            // entry.
            return true
        }

        // This branch is reached only when no premium email matched.
        return when (plan) {
            // Access lasts until fechaVencimientoPlan passes, and a plan with no expiry date never
            // loses access here.
            PLAN_MENSUAL, PLAN_ANUAL -> !planVencido()
            PLAN_TRIAL -> {
                val alta = fechaAlta ?: return true // Si no tiene fecha, damos acceso
                val diasDesdeAlta = (System.currentTimeMillis() - alta.toDate().time) / (1000L * 60 * 60 * 24)
                // Whole days are truncated, so the trial covers days 0 to 6: 6.9 days since alta
                // gives 6 and keeps access, while 7.0 gives 7 and denies it.
                diasDesdeAlta < 7
            }
            else -> true // cualquier otro plan: acceso libre
        }
    }

    /* ── Método: verificar si es email premium ── */
    fun esEmailPremium(emailUsuario: String?): Boolean {
        // A null or blank email is never premium; otherwise it is normalised the same way as in
        // tieneAcceso.
        return !emailUsuario.isNullOrBlank() && emailUsuario.lowercase().trim() in EMAILS_PREMIUM
    }

    /* ── Método: plan que se muestra (los emails premium cuentan como Pro) ── */
    fun planEfectivo(emailUsuario: String?): String = if (esEmailPremium(emailUsuario)) PLAN_PRO else plan

    /* ── Método: días restantes de trial ── */
    fun diasRestantesTrial(): Int {
        // Every non-trial plan reports 0 trial days.
        if (plan != PLAN_TRIAL) return 0
        val alta = fechaAlta ?: return 7
        val diasDesdeAlta = (System.currentTimeMillis() - alta.toDate().time) / (1000L * 60 * 60 * 24)
        // With alta 3.5 days ago, 3 whole days pass and 4 remain; the result goes negative after
        // the trial, so 9 days gives -2.
        return (7 - diasDesdeAlta).toInt()
    }

    companion object {
        const val IVA_MONOTRIBUTO = "monotributo"
        const val IVA_RESPONSABLE_INSCRIPTO = "responsable_inscripto"
        const val IVA_EXENTO = "exento"
        const val IVA_CONSUMIDOR_FINAL = "consumidor_final"

        /**
         * tieneAcceso checks only trial, mensual and anual, so basic, pro and any unknown plan get
         * open access.
         */
        const val PLAN_TRIAL = "trial"
        const val PLAN_MENSUAL = "mensual"
        const val PLAN_ANUAL = "anual"
        const val PLAN_BASIC = "basic"
        const val PLAN_PRO = "pro"

        /**
         * Input is lowercased before the lookup, so an entry with uppercase letters could never
         * match.
         */
        val EMAILS_PREMIUM = listOf(
            "usuario1@correo.example",
            "usuario2@correo.example"
        )

        /**
         * Any code that is not listed, the empty default included, maps to "Sin especificar".
         */
        fun nombreCondicionIva(c: String): String = when (c) {
            IVA_MONOTRIBUTO -> "Monotributo"
            IVA_RESPONSABLE_INSCRIPTO -> "Responsable Inscripto"
            IVA_EXENTO -> "Exento"
            IVA_CONSUMIDOR_FINAL -> "Consumidor final"
            else -> "Sin especificar"
        }

        /**
         * Lista de condiciones IVA
         */
        val CONDICIONES_IVA = listOf(
            IVA_MONOTRIBUTO,
            IVA_RESPONSABLE_INSCRIPTO,
            IVA_EXENTO,
            IVA_CONSUMIDOR_FINAL
        )
    }
}
