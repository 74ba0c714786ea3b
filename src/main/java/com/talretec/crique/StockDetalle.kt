/*
 * Renders a stock summary for a `Repuesto`: a round status badge next to the current quantity, its
 * unit, and an optional status line. The caller passes in `sinStock` and `stockBajo`. This
 * function never compares `cantidad` with `cantidadMinima` itself. Every `when` here checks
 * `sinStock` before `stockBajo`, so if both flags are true, the red out-of-stock styling wins.
 */
package com.talretec.crique

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun StockDetalle(sinStock: Boolean, stockBajo: Boolean, rep: Repuesto){
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge background follows the same precedence: light red, then light orange,
            // otherwise half-transparent white.
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).background(
                    when { sinStock -> Color(0xFFFFCDD2); stockBajo -> Color(0xFFFFE0B2); else -> Color.White.copy(alpha = 0.5f)
                    }
                ),
                contentAlignment = Alignment.Center
            ) {
                // Both problem states share the Warning icon, and only the tint tells them apart.
                // The content description is null, so the icon carries no spoken label.
                Icon(
                    if (sinStock || stockBajo) Icons.Default.Warning else Icons.Default.Build,
                    null,
                    tint = when { sinStock -> Color(0xFFB71C1C); stockBajo -> Color(0xFFE65100); else -> MaterialTheme.colorScheme.primary
                    }
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // `weight(1f)` gives the text column all the row width left after the 48dp badge and
            // the 12dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text("Stock actual", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
                // The quantity color repeats the badge tint rule, so the number and the icon
                // always match.
                Text("${formatearCantidad(rep.cantidad)} ${Repuesto.nombreUnidad(rep.unidad)}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                    color = when { sinStock -> Color(0xFFB71C1C); stockBajo -> Color(0xFFE65100); else -> MaterialTheme.colorScheme.primary
                    }
                )
                // Shows at most one status line. With both flags false and `cantidadMinima` at 0
                // or below, no third line appears. The low-stock message gives the minimum without
                // a unit, while the normal case adds the short unit name.
                when {
                    sinStock -> Text("⚠️ Sin stock", color = Color(0xFFB71C1C), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    stockBajo -> Text("⚠️ Stock bajo (mínimo: ${formatearCantidad(rep.cantidadMinima)})",
                        color = Color(0xFFE65100), style = MaterialTheme.typography.bodyMedium)
                    rep.cantidadMinima > 0 -> Text("Mínimo: ${formatearCantidad(rep.cantidadMinima)} ${Repuesto.nombreUnidadCorto(rep.unidad)}",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
