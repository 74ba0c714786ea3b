/*
 * Draws two parts of a budget view in Compose: a totals block and a client-and-vehicle card, both
 * read-only views of one Presupuesto. The totals block always shows the subtotal and total, and
 * adds discount and IVA rows only when their amounts are positive. Amounts come from the
 * Presupuesto and are not recomputed here, and every amount goes through formatearPrecio. The card
 * lists the client's name, the phone when present, and a vehicle line with plate, brand, model and
 * readable type.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Contenido de la tarjeta de totales del presupuesto: subtotal, descuento, IVA y total.
 */
class PresupuestoCardContent(
    private val presupuesto: Presupuesto
) {
    /**
     * As a member extension on ColumnScope, it can only be called where a ColumnScope and this
     * class's instance are both receivers, for example inside a Column within with(card) {
     * Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier            = Modifier.padding(16.dp)
        ) {
            // ── Sección Totales ───────────────────────────
            FilaTotal("Subtotal", formatearPrecio(presupuesto.subtotal))

            // A zero or negative amount hides the whole discount row, so no "- 0" line appears.
            if (presupuesto.descuentoMonto > 0) {
                // Percentage labels truncate the rate, so a descuentoValor of 12.5 reads
                // "Descuento (12%)"; any other descuentoTipo gets the plain label.
                val etiqueta = if (presupuesto.descuentoTipo == "porcentaje")
                    "Descuento (${presupuesto.descuentoValor.toInt()}%)"
                else "Descuento"
                FilaTotal(
                    etiqueta   = etiqueta,
                    valor      = "- ${formatearPrecio(presupuesto.descuentoMonto)}",
                    colorValor = MaterialTheme.colorScheme.error
                )
            }

            // Both conditions are needed, so an amount left over while ivaActivo is false is never
            // shown.
            if (presupuesto.ivaActivo && presupuesto.ivaMonto > 0) {
                FilaTotal(
                    etiqueta = "IVA ${presupuesto.ivaPorcentaje.toInt()}%",
                    valor    = "+ ${formatearPrecio(presupuesto.ivaMonto)}"
                )
            }

            Spacer(Modifier.height(4.dp))
            Divider()
            Spacer(Modifier.height(8.dp))

            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.Top
            ) {
                Text(
                    text       = "TOTAL",
                    fontWeight = FontWeight.Bold,
                    style      = MaterialTheme.typography.titleLarge,
                    color      = MaterialTheme.colorScheme.onPrimaryContainer
                )
                // Shows presupuesto.total as stored, so it matches the rows above only if the
                // model computed it from the same values.
                Text(
                    text       = formatearPrecio(presupuesto.total),
                    fontWeight = FontWeight.Bold,
                    style      = MaterialTheme.typography.titleLarge,
                    color      = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
    }
}

// ========== TARJETA ==========

@Composable
fun PresupuestoClienteVehiculoCard(presupuesto: Presupuesto) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Person,
                null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.size(8.dp))
            Text(
                presupuesto.clienteNombre,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        if (presupuesto.clienteTelefono.isNotBlank()) {
            // The 32 dp start padding is the 24 dp default icon size plus the 8 dp spacer, so the
            // phone lines up under the name.
            Text(
                presupuesto.clienteTelefono,
                modifier = Modifier.padding(start = 32.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.height(8.dp))
        Divider()
        Spacer(Modifier.height(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.DirectionsCar,
                null,
                tint = MaterialTheme.colorScheme.tertiary
            )
            Spacer(Modifier.size(8.dp))
            // weight(1f) lets the vehicle text take the leftover width, pushing "Cambiar" to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                // trim only strips the ends, so with an empty model "AB123 · Ford " becomes "AB123
                // · Ford", while an empty plate still leaves the leading dot.
                Text(
                    text = "${presupuesto.vehiculoPatente} · ${presupuesto.vehiculoMarca} ${presupuesto.vehiculoModelo}".trim(),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = TipoVehiculo.nombreLegible(presupuesto.vehiculoTipo),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(
                "Cambiar",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
