package com.talretec.crique

// Estado inmutable del detalle de una orden de trabajo.
data class OrdenTrabajoDetalleEstado(
    val orden: OrdenTrabajo? = null,
    val valorHora: Double = ConfigTallerRepository.VALOR_HORA_FAATRA_DEFAULT,
    val multiplicadores: Map<String, Double> = TipoVehiculo.MULTIPLICADORES_DEFAULT,
    val cargando: Boolean = true,
    val subiendoFoto: Boolean = false,
    val error: String? = null
)
