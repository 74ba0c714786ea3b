/*
 * Holds the immutable state of the budget form: the budget, pricing inputs seeded from repository
 * and vehicle-type defaults, and the loading, saving and error flags.
 */
package com.talretec.crique

data class PresupuestoFormEstado(
    val presupuesto: Presupuesto? = null,
    val valorHora: Double = ConfigTallerRepository.VALOR_HORA_FAATRA_DEFAULT,
    val multiplicadores: Map<String, Double> = TipoVehiculo.MULTIPLICADORES_DEFAULT,
    val ivaPorcentaje: Double = ConfigTallerRepository.IVA_DEFAULT,
    val modoEdicion: Boolean = false,
    val cargando: Boolean = true,
    val guardando: Boolean = false,
    val error: String? = null,
    val ordenVinculada: OrdenTrabajo? = null
)
