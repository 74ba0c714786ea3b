package com.talretec.crique

/**
 * Helper para integrar Stock de Repuestos con Órdenes de Trabajo.
 * Funciones:
 * - Analizar repuestos vinculados a ítems de catálogo
 * - Verificar disponibilidad de stock
 * - Generar salidas automáticas de repuestos
 */
object StockOTHelper {

    /**
     * Resultado del análisis de repuestos necesarios para una OT
     */
    data class RepuestoEnOT(
        val repuestoId: String,
        val descripcion: String,
        val cantidadNecesaria: Double,
        val cantidadEnStock: Double,
        val tieneStockSuficiente: Boolean
    )

    /**
     * Analiza los repuestos vinculados en los ítems presupuestados e ítems extras
     * de una OT, consulta su stock actual y valida disponibilidad.
     *
     * Solo considera ítems de tipo Repuesto vinculados a itemCatalogo.
     */
    suspend fun analizarRepuestosDeOT(
        tallerId: String,
        orden: OrdenTrabajo,
        repuestoRepository: RepuestoRepository
    ): List<RepuestoEnOT> {
        // Recopilar todos los ítems (presupuestados + extras) que son repuestos
        val todosLosItems = orden.itemsPresupuestados + orden.itemsExtras
        val itemsRepuestos = todosLosItems.filter { it.esRepuestoStock() }

        // Agrupar por itemCatalogoId, sumar cantidades
        val agrupados = itemsRepuestos.groupBy { it.itemCatalogoId }
            .mapValues { (_, items) -> items.sumOf { it.cantidad } }

        // Consultar stock actual de cada repuesto
        val resultado = mutableListOf<RepuestoEnOT>()
        /**
         * Keys are itemCatalogoId values, used directly as repuesto ids. Two items with the same
         * id and cantidades 2 and 1.5 become one entry needing 3.5.
         */
        for ((repuestoId, cantidadNecesaria) in agrupados) {
            // Items with a blank catalog id all group under the same key, and that group is
            // dropped here.
            if (repuestoId.isBlank()) continue
            // A failed lookup counts the same as a missing repuesto: no entry is added, so the
            // result can be shorter than the number of groups.
            val repuesto = try {
                repuestoRepository.obtenerRepuesto(tallerId, repuestoId)
            } catch (_: Exception) {
                null
            }
            if (repuesto != null) {
                resultado.add(RepuestoEnOT(
                    repuestoId = repuestoId,
                    descripcion = repuesto.descripcion,
                    cantidadNecesaria = cantidadNecesaria,
                    cantidadEnStock = repuesto.cantidad,
                    tieneStockSuficiente = repuesto.cantidad >= cantidadNecesaria
                ))
            }
        }

        /**
         * Sorted case-insensitively so "aceite" and "Aceite" order together.
         */
        return resultado.sortedBy { it.descripcion.lowercase() }
    }

    /**
     * Genera salidas de stock para todos los repuestos de una OT
     * y registra los movimientos correspondientes.
     * Devuelve la descripción de cada repuesto cuyo descuento o movimiento falló.
     */
    suspend fun descontarStockDeOT(
        tallerId: String,
        orden: OrdenTrabajo,
        repuestos: List<RepuestoEnOT>,
        usuarioUid: String,
        usuarioNombre: String,
        repuestoRepository: RepuestoRepository,
        movimientoRepository: MovimientoStockRepository
    ): List<String> {
        val fallidos = mutableListOf<String>()
        for (rep in repuestos) {
            // A repuesto that no longer exists is skipped with no adjustment and no movement.
            try {
                // Obtener stock actual
                val repuestoActual = repuestoRepository.obtenerRepuesto(tallerId, rep.repuestoId) ?: continue
                // Stock is re-read here instead of using cantidadEnStock, because it may have
                // changed since the analysis. With 5 before and 2 needed, the movement records 5 →
                // 3.
                val cantidadAntes = repuestoActual.cantidad
                val cantidadDespues = cantidadAntes - rep.cantidadNecesaria

                // Ajustar stock (resta)
                repuestoRepository.ajustarStock(tallerId, rep.repuestoId, -rep.cantidadNecesaria)

                // Registrar movimiento con info de la OT
                val movimiento = MovimientoStock(
                    repuestoId = rep.repuestoId,
                    repuestoDescripcion = rep.descripcion,
                    tipo = "salida",
                    cantidad = rep.cantidadNecesaria,
                    cantidadAntes = cantidadAntes,
                    cantidadDespues = cantidadDespues,
                    motivo = "ot",
                    descripcionMotivo = "Salida por OT ${orden.numeroFormateado()}",
                    otId = orden.id,
                    otNumero = orden.numero,
                    usuarioUid = usuarioUid,
                    usuarioNombre = usuarioNombre
                )
                movimientoRepository.crearMovimiento(tallerId, movimiento)
            } catch (_: Exception) {
                // No abortar toda la operación si un repuesto falla — continuar con los demás
                fallidos += rep.descripcion
            }
        }
        return fallidos
    }
}
