/*
 * Renders the totals block of a Presupuesto as a Compose column: a subtotal row, optional discount
 * and IVA rows, then a divider and a bold grand total. The single composable reads every amount
 * from the Presupuesto passed to the constructor and computes none of them, handing each to
 * formatearPrecio and each labelled line to FilaTotalDet. Which grand total appears depends on
 * tieneExtras: with extras it lists the budgeted total and the extras before a final figure,
 * otherwise it shows total alone.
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
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the budget whose figures are displayed; the class keeps no other state.
 */
class PresupuestoTotalesContent(private val presupuesto: Presupuesto) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FilaTotalDet("Subtotal", formatearPrecio(presupuesto.subtotal))
            // The discount row appears only for a positive amount, so a zero or negative
            // descuentoMonto hides it.
            if (presupuesto.descuentoMonto > 0) {
                FilaTotalDet(
                    "Descuento" + if (presupuesto.descuentoTipo == "porcentaje") " (${presupuesto.descuentoValor.toInt()}%)" else "",
                    "- ${formatearPrecio(presupuesto.descuentoMonto)}"
                )
            }
            // The IVA row needs both the flag and a positive amount, so IVA that is enabled but
            // zero is not listed.
            if (presupuesto.ivaActivo && presupuesto.ivaMonto > 0) {
                FilaTotalDet(
                    "IVA ${presupuesto.ivaPorcentaje.toInt()}%",
                    "+ ${formatearPrecio(presupuesto.ivaMonto)}"
                )
            }

            // With extras, the bold figure is totalConExtras rather than total, and the budgeted
            // total and the extras become ordinary rows above it.
            if (presupuesto.tieneExtras) {
                Spacer(Modifier.height(4.dp))
                Divider()
                Spacer(Modifier.height(8.dp))

                FilaTotalDet(
                    "Total presupuestado",
                    formatearPrecio(presupuesto.total)
                )

                FilaTotalDet(
                    "Trabajos extras",
                    "+ ${formatearPrecio(presupuesto.totalExtras)}"
                )

                Spacer(Modifier.height(4.dp))
                Divider()
                Spacer(Modifier.height(8.dp))

                // SpaceBetween over the full width pushes the label to the left edge and the
                // amount to the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "TOTAL FINAL",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = formatearPrecio(presupuesto.totalConExtras),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }

                Spacer(Modifier.height(2.dp))

                Text(
                    text = "Incluye trabajos extras de la OT",
                    color = Color(0xFFE65100),
                    style = MaterialTheme.typography.labelSmall
                )
            } else {
                // Without extras, total is the final figure and no extras note is shown.
                Spacer(Modifier.height(4.dp))
                Divider()
                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "TOTAL",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = formatearPrecio(presupuesto.total),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }
        }
    }
}
