/*
 * Holds the whole onboarding form as one immutable value: the current step (starting at 1), text
 * fields that default to empty, loading and success flags, and an optional error message.
 */
package com.talretec.crique

data class OnboardingEstado(
    val pasoActual: Int = 1,
    val nombreTaller: String = "",
    val direccion: String = "",
    val ciudad: String = "",
    val provincia: String = "",
    val telefono: String = "",
    val cuit: String = "",
    val razonSocial: String = "",
    val aliasMercadoPago: String = "",
    val cbu: String = "",
    val titularCuenta: String = "",
    val banco: String = "",
    val isLoading: Boolean = false,
    val crearExito: Boolean = false,
    val errorMensaje: String? = null
)
