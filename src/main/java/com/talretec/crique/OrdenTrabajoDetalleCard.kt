/*
 * Renders the detail card for one work order as a vertical stack of sections: client, vehicle,
 * opening and closing dates, and payment method. The client and vehicle sections are always drawn,
 * with blank values replaced or hidden. The date block appears only when an opening date exists.
 * The payment line appears only when the state is not "en_proceso" and a method is set.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talretec.crique.ui.theme.CriqueCoral
import java.text.SimpleDateFormat
import java.util.Locale

// ==========================================
// MÓDULO: CARTA DETALLE
// ==========================================
@Composable
fun ColumnScope.OrdenTrabajoDetalleCard(trabajo: OrdenTrabajo) {
    // 1. CLIENTE
    Column(modifier = Modifier.padding(16.dp)) {
        // Centers the person icon vertically against the name and phone lines beside it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.size(8.dp))
            // weight(1f) gives the text column all row width left after the icon and the 8dp
            // spacer, so long names stay beside the icon.
            Column(modifier = Modifier.weight(1f)) {
                // A name that is empty or only whitespace shows "(sin cliente)" instead of an
                // empty bold line.
                Text(
                    text = if (trabajo.clienteNombre.isBlank()) "(sin cliente)" else trabajo.clienteNombre,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium
                )
                // When the phone is blank the line is skipped entirely, so no empty gap remains
                // under the name.
                if (trabajo.clienteTelefono.isNotBlank()) {
                    Text(
                        text = trabajo.clienteTelefono,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // The spacers and divider always separate the client and vehicle sections, whatever the
        // data holds.
        Spacer(modifier = Modifier.height(12.dp))
        Divider()
        Spacer(modifier = Modifier.height(12.dp))

        // 2. VEHÍCULO
        Text(
            text = "${trabajo.vehiculoPatente} · ${trabajo.vehiculoMarca} ${trabajo.vehiculoModelo}".trim(),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium
        )
        // The stored vehicle type goes through TipoVehiculo.nombreLegible and is shown in the
        // theme's primary color.
        Text(
            text = TipoVehiculo.nombreLegible(trabajo.vehiculoTipo),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )

        // 3. FECHAS DE APERTURA Y CIERRE
        if (trabajo.fechaApertura != null) {
            // This spacer sits inside the date check, so a card with no opening date has no extra
            // gap.
            Spacer(modifier = Modifier.height(8.dp))
            // The Spanish (Argentina) locale spells out month names in Spanish, and HH gives
            // 24-hour times.
            val sdf = SimpleDateFormat("dd 'de' MMMM yyyy 'a las' HH:mm", Locale("es", "AR"))

            // Opening text is dimmer (alpha 0.5) than the phone line (0.6).
            Text(
                text = "Abierta: ${sdf.format(trabajo.fechaApertura.toDate())}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelSmall
            )

            // --- MOSTRAR FECHA DE CIERRE ---
            if (trabajo.fechaCierre != null) {
                // The closing date is checked only inside the opening-date block, so a closing
                // date without an opening date is not shown.
                Text(
                    text = "Cerrada: ${sdf.format(trabajo.fechaCierre.toDate())}",
                    color = Color(0xFF1B5E20),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // --- 4. MEDIO DE COBRO ---
        if (trabajo.estado != "en_proceso" && trabajo.metodoCobro.isNotBlank()) {
            // Separates the payment line from the sections above.
            Spacer(modifier = Modifier.height(8.dp))
            Divider()
            Spacer(modifier = Modifier.height(8.dp))

            // Usamos Row para ponerlo en la misma línea y súper compacto
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The muted label and the method name share one compact row.
                Text(
                    text = "Cobrado por: ",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelMedium
                )

                // The stored method value is shown through OrdenTrabajo.nombreMetodoCobro, in bold
                // coral.
                Text(
                    text = OrdenTrabajo.nombreMetodoCobro(trabajo.metodoCobro),
                    color = CriqueCoral,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
