/*
 * Shows the price block of a part's detail: cost, sale price and stock value side by side, plus a
 * margin line when both prices are positive. RepuestoDetalleContent holds the Repuesto and renders
 * through an invoke operator declared on ColumnScope. It uses SeccionTituloDet for the heading,
 * formatearPrecio for the amounts and formatearPorcentaje for the margin.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class RepuestoDetalleContent(private val rep: Repuesto) {

    /**
     * As a member extension on ColumnScope, this can only be invoked where both this object and a
     * ColumnScope receiver are in scope, such as with(detalle) { invoke() } inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            SeccionTituloDet("Precios")
            // The first two columns have weight 1f, so they split equally the width left after the
            // unweighted third column takes its natural size; that third column is aligned to its
            // end.
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    // Labels use onTertiaryContainer at 70% alpha so that the figures under them
                    // stand out more.
                    Text("Costo",
                        color = MaterialTheme.colorScheme.onTertiaryContainer.copy(0.7f),
                        style = MaterialTheme.typography.labelMedium)
                    Text(formatearPrecio(rep.precioCosto),
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Venta",
                        color = MaterialTheme.colorScheme.onTertiaryContainer.copy(0.7f),
                        style = MaterialTheme.typography.labelMedium)
                    // Only the sale price uses the primary color, which marks it as the main
                    // figure in the row.
                    Text(formatearPrecio(rep.precioVenta),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Valor en stock",
                        color = MaterialTheme.colorScheme.onTertiaryContainer.copy(0.7f),
                        style = MaterialTheme.typography.labelMedium)
                    Text(formatearPrecio(rep.valorTotal()),
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold)
                }
            }

            // Margen si hay ambos precios
            if (rep.precioCosto > 0 && rep.precioVenta > 0) {
                Spacer(Modifier.height(8.dp))
                // This is the margin over cost as a percentage, and the guard above keeps the
                // divisor from being zero. A cost of 80 and a sale price of 100 give 20 / 80 * 100
                // = 25.0, shown as "Margen: 25%". A sale price below cost gives a negative margin.
                val margen = ((rep.precioVenta - rep.precioCosto) / rep.precioCosto * 100)
                Text(
                    "Margen: ${formatearPorcentaje(margen)}%",
                    color = MaterialTheme.colorScheme.onTertiaryContainer.copy(0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            }

        }
    }
}

/** Título de una sección del detalle del repuesto. */
@Composable
fun SeccionTituloDet(titulo: String) {
    // The 8dp bottom padding separates the heading from the content that follows it.
    Text(
        titulo,
        color = MaterialTheme.colorScheme.onTertiaryContainer,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

/** Porcentaje con un decimal como mucho: 100.0 da "100", 33.333 da "33,3" (es-AR). */
fun formatearPorcentaje(valor: Double): String =
    java.text.DecimalFormat("0.#", java.text.DecimalFormatSymbols(java.util.Locale("es", "AR"))).format(valor)
