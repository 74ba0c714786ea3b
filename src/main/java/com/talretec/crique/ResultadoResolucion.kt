package com.talretec.crique

// Resultado de resolver el taller del usuario (taller existente/invitación/sin taller)
sealed class ResultadoResolucion {
    /**
     * Every case except SinTaller carries the resolved Taller.
     */
    data class DuenoExistente(val taller: Taller) : ResultadoResolucion()
    data class EmpleadoExistente(val taller: Taller) : ResultadoResolucion()
    data class InvitacionPendiente(val taller: Taller, val rol: String) : ResultadoResolucion()
    object SinTaller : ResultadoResolucion()
}
