/*
 * Holds one month's financial summary, keyed by year and month, with totals, client and service
 * rankings and collections per payment method; other fields default to zero or empty.
 */
package com.talretec.crique

data class ReporteFinanciero(
    val anio: Int,
    val mes: Int,
    val cantidadOTs: Int = 0,
    val facturacionTotal: Double = 0.0,
    val costoRepuestos: Double = 0.0,
    val gananciaBruta: Double = 0.0,
    val topClientes: List<RankingCliente> = emptyList(),
    val topServicios: List<RankingItem> = emptyList(),          // ranking de servicios
    val cobrosPorMetodo: List<CobroMetodo> = emptyList(),       // desglose por método de cobro
    val otsSinCobroEspecificado: Int = 0
)
