package com.talretec.crique

// Estado inmutable del detalle de una orden de trabajo.
data class OrdenTrabajoDetalleEstado(
    val orden: OrdenTrabajo? = null,
    val valorHora: Double = 77000.0,
    val multiplicadores: Map<String, Double> = TipoVehiculo.MULTIPLICADORES_DEFAULT,
    val cargando: Boolean = true,
    val subiendoFoto: Boolean = false,
    val error: String? = null
)
