/*
 * Shows a confirmation dialog that lists the repuestos about to be subtracted from stock, one row
 * per RepuestoEnOT, and adds a warning card when any of them is short. DescontarStockDialog
 * computes the shortage flag once, builds the dialog shell and hands each row to FilaRepuesto.
 * FilaRepuesto uses formatearCantidad for both the current stock and the amount needed. The dialog
 * keeps no state of its own: confirming or cancelling goes straight back to the caller through the
 * two callbacks.
 */
package com.talretec.crique

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Diálogo de confirmación para descontar repuestos del stock.
 *
 * Muestra la lista de repuestos con las cantidades que se van a descontar
 * y avisa si alguno no tiene stock suficiente.
 */
@Composable
fun DescontarStockDialog(
    repuestos: List<StockOTHelper.RepuestoEnOT>,
    onConfirmar: () -> Unit,
    onCancelar: () -> Unit
) {
    // True as soon as one entry lacks enough stock; an empty list gives false, so no warning card
    // is drawn.
    val hayConflictos = repuestos.any { !it.tieneStockSuficiente }

    // onDismissRequest reuses onCancelar, so tapping outside the dialog or pressing back behaves
    // exactly like the Cancelar button.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            TextButton(onClick = onConfirmar) {
                // This button stays enabled even when hayConflictos is true; the shortage card
                // only warns, and the caller decides what confirming with a shortage means.
                Text("Descontar")
            }
        },
        dismissButton = {
            TextButton(onClick = onCancelar) {
                Text("Cancelar")
            }
        },
        icon = {
            Icon(Icons.Filled.Build, contentDescription = null)
        },
        title = {
            Text("Descontar stock")
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Se van a descontar los siguientes repuestos del stock:",
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(Modifier.height(12.dp))

                // The parent Column is capped at 400dp, so a long list scrolls inside the dialog
                // instead of stretching it; the weight leaves room for the shortage card below.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Rows are addressed by index with no keys, so each slot is identified by its
                    // position in repuestos rather than by the part it shows.
                    items(repuestos.size) { index ->
                        val rep = repuestos[index]
                        FilaRepuesto(rep)
                    }
                }

                if (hayConflictos) {
                    Spacer(Modifier.height(12.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFFFF3E0) // naranja suave
                        )
                    ) {
                        Text(
                            "Algunos repuestos no tienen stock suficiente.",
                            modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    )
}

@Composable
private fun FilaRepuesto(rep: StockOTHelper.RepuestoEnOT) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Indicador de stock OK/Falta
        val esOk = rep.tieneStockSuficiente

        // The circle's background and the icon's tint each switch between two fixed colors on
        // esOk, so they must be changed together to keep OK rows and short rows distinguishable.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(
                    if (esOk) Color(0xFFC8E6C9) else Color(0xFFFFCDD2)
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (esOk) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (esOk) Color(0xFF1B5E20) else Color(0xFFB71C1C)
            )
        }

        Spacer(Modifier.size(8.dp))

        // weight(1f) gives the name and stock column all the width left after the icon and spacer,
        // which pushes the quantity to the row's right edge; with maxLines = 1 a long descripcion
        // is cut rather than wrapped.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                rep.descripcion,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                "Stock actual: ${formatearCantidad(rep.cantidadEnStock)}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall
            )
        }

        // The needed amount is shown with a leading minus as the quantity to subtract; it uses the
        // theme's primary color when stock suffices and the same fixed color as the warning icon's
        // tint when it does not.
        Text(
            "-${formatearCantidad(rep.cantidadNecesaria)}",
            color = if (esOk) MaterialTheme.colorScheme.primary else Color(0xFFB71C1C),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Formats a quantity for display: whole values drop their decimals and all others get exactly two.
 * For example 3.0 gives "3", 2.5 gives "2.50", and 2.999 is not whole, so it rounds to "3.00". The
 * two-decimal branch uses the default locale, so the separator may be a comma, as in "2,50".
 */
fun formatearCantidad(c: Double): String {
    // A whole negative such as -3.0 gives -0.0 here, which equals 0.0, so it also takes the
    // integer branch and prints "-3"; NaN fails the test and goes to the formatted branch.
    return if (c % 1.0 == 0.0) c.toLong().toString() else "%.2f".format(c)
}
