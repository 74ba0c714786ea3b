/*
 * UI state for workshop settings: hourly rate, multipliers per vehicle type, and loading, saving,
 * pending and error flags; it starts in the loading state.
 */
package com.talretec.crique

data class ConfigEstado(
    val valorHora: Double = ConfigTallerRepository.VALOR_HORA_FAATRA_DEFAULT,
    val multiplicadores: Map<String, Double> = TipoVehiculo.MULTIPLICADORES_DEFAULT,
    val cargando: Boolean = true,
    val guardando: Boolean = false,
    val hayDatosPendientes: Boolean = false,
    val error: String? = null
)
