/*
 * Builds a monthly financial report for one workshop from its finished work orders.
 * calcularReporteMensual turns year and month into Buenos Aires month bounds and fetches the
 * finished orders in that range through OrdenTrabajoRepository. With no orders it returns a report
 * holding only year and month. Otherwise it sums billing and parts cost and fills the report from
 * helpers that each read the same order list. No state is kept between calls.
 */
package com.talretec.crique

import com.google.firebase.Timestamp
import java.util.Calendar
import java.util.TimeZone

class ReportesRepository(
    private val otRepository: OrdenTrabajoRepository = OrdenTrabajoRepository()
) {

    suspend fun calcularReporteMensual(tallerId: String, anio: Int, mes: Int): ReporteFinanciero {
        // mes is 1-based; rangoMesCalendario converts it to Calendar's 0-based month.
        val (desde, hasta) = rangoMesCalendario(anio, mes)
        val ots = otRepository.listarFinalizadasEnRango(tallerId, desde, hasta)

        // Every other report field keeps the default that ReporteFinanciero declares.
        if (ots.isEmpty()) {
            return ReporteFinanciero(
                anio = anio,
                mes = mes
            )
        }

        val facturacionTotal = ots.sumOf { it.totalFinal }
        val costoRepuestos = ots.sumOf { calcularCostoRepuestosDeOT(it) }
        // Only parts cost is subtracted, so labour lines count entirely as profit.
        val gananciaBruta = facturacionTotal - costoRepuestos

        return ReporteFinanciero(
            anio = anio,
            mes = mes,
            cantidadOTs = ots.size,
            facturacionTotal = facturacionTotal,
            costoRepuestos = costoRepuestos,
            gananciaBruta = gananciaBruta,
            topClientes = calcularTopClientes(ots, 5),
            topServicios = calcularTopServicios(ots, 5),
            cobrosPorMetodo = calcularCobrosPorMetodo(ots),
            otsSinCobroEspecificado = ots.count { it.metodoCobro.isBlank() }
        )
    }

    /**
     * Parts are items that are stock parts or whose tipo matches TIPO_REPUESTO in any case; an
     * item with cantidad 2 and precioCosto 150.0 adds 300.0, and one with a cost of zero or less
     * adds nothing.
     */
    private fun calcularCostoRepuestosDeOT(ot: OrdenTrabajo): Double {
        val todosItems = ot.itemsPresupuestados + ot.itemsExtras
        return todosItems
            .filter { it.esRepuestoStock() || it.tipo.equals(ItemCatalogo.TIPO_REPUESTO, ignoreCase = true) }
            .sumOf { item ->
                val costo = leerPrecioCostoSeguro(item)
                if (costo > 0.0) item.cantidad * costo else 0.0
            }
    }

    // Reads the "precioCosto" field by reflection; 0.0 when it is missing or not numeric.
    private fun leerPrecioCostoSeguro(item: ItemPresupuesto): Double {
        return try {
            // getDeclaredField searches only the item's own class, so a field declared in a
            // superclass throws and gives 0.0.
            val field = item.javaClass.getDeclaredField("precioCosto")
            field.isAccessible = true
            val value = field.get(item)
            (value as? Number)?.toDouble() ?: 0.0
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * Orders without clienteId are keyed by name, so same-named walk-ins merge and their ranking
     * gets an empty clienteId; the shown name comes from the group's first order.
     */
    private fun calcularTopClientes(ots: List<OrdenTrabajo>, limite: Int): List<RankingCliente> {
        return ots
            .groupBy { ot ->
                if (ot.clienteId.isNotBlank()) ot.clienteId else "nombre:${ot.clienteNombre}"
            }
            .map { (clienteKey, trabajos) ->
                val primeraOT = trabajos.first()
                RankingCliente(
                    clienteId = if (clienteKey.startsWith("nombre:")) "" else clienteKey,
                    nombre = primeraOT.clienteNombre.ifBlank { "(sin nombre)" },
                    cantidadOTs = trabajos.size,
                    totalGastado = trabajos.sumOf { it.totalFinal }
                )
            }
            .sortedByDescending { it.totalGastado }
            .take(limite)
    }

    private fun calcularTopServicios(ots: List<OrdenTrabajo>, limite: Int): List<RankingItem> {
        val todosItems = ots.flatMap { ot ->
            ot.itemsPresupuestados + ot.itemsExtras
        }.filter { it.tipo.equals(ItemCatalogo.TIPO_MANO_OBRA, ignoreCase = true) }

        return todosItems
            .groupBy { it.descripcion.trim().lowercase() }
            .map { (_, items) ->
                RankingItem(
                    descripcion = items.first().descripcion,
                    categoria = items.first().categoria,
                    cantidadVeces = items.sumOf { it.cantidad.toInt().coerceAtLeast(1) },
                    totalFacturado = items.sumOf { it.subtotal }
                )
            }
            .sortedByDescending { it.totalFacturado }
            .take(limite)
    }

    private fun calcularCobrosPorMetodo(ots: List<OrdenTrabajo>): List<CobroMetodo> {
        // Orders without a payment method are left out here and counted instead in
        // otsSinCobroEspecificado.
        return ots.filter { it.metodoCobro.isNotBlank() }
            .groupBy { it.metodoCobro }
            .map { (metodo, trabajos) ->
                CobroMetodo(
                    metodo = metodo,
                    nombreLegible = OrdenTrabajo.nombreMetodoCobro(metodo),
                    cantidadOTs = trabajos.size,
                    totalCobrado = trabajos.sumOf { it.totalFinal }
                )
            }
            .sortedByDescending { it.totalCobrado }
    }

    // First and last millisecond of the given month in Buenos Aires time.
    private fun rangoMesCalendario(anio: Int, mes: Int): Pair<Timestamp, Timestamp> {
        val tz = TimeZone.getTimeZone("America/Argentina/Buenos_Aires")
        val cal = Calendar.getInstance(tz).apply {
            // clear() drops the current time-of-day fields before the month start is set.
            clear()
            set(Calendar.YEAR, anio)
            set(Calendar.MONTH, mes - 1)
            set(Calendar.DATE, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val inicio = Timestamp(cal.time)
        // Going to the next month's start and back 1 ms gives the month's last instant, e.g. mes 2
        // in a leap year ends on the 29th at 23:59:59.999.
        cal.add(Calendar.MONTH, 1)
        cal.add(Calendar.MILLISECOND, -1)
        val fin = Timestamp(cal.time)
        return inicio to fin
    }
}
