/*
 * Renders a work order's extra items as a padded column of rows. Each row shows the item's
 * description, its category when there is one, and its formatted subtotal. While the order is in
 * progress, each row also has a close button that asks the view model to remove that item. The
 * invoke operator is an extension on ColumnScope, so it can only be called inside a Column's
 * content lambda.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class OrdenTrabajoDetalleCardContent(
    private val trabajo: OrdenTrabajo,
    private val model: OrdenTrabajoDetalleViewModel
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Mostrar los ítems extras
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The index i is also the value handed to quitarItemExtra, so it identifies the item
            // by its position in itemsExtras.
            trabajo.itemsExtras.forEachIndexed { i, p ->
                if (i > 0) {
                    Divider(Modifier.padding(vertical = 6.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives the text column the leftover width, which keeps the price
                    // and the button at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            p.descripcion,
                            fontWeight = FontWeight.Medium
                        )
                        // The category line is skipped when the category is empty or only
                        // whitespace.
                        if (p.categoria.isNotBlank()) {
                            Text(
                                p.categoria,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            )
                        }
                    }
                    Text(
                        text = formatearPrecio(p.subtotal),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // Removal is offered only when estado is exactly "en_proceso"; in any other
                    // state the list is read-only.
                    if (trabajo.estado == "en_proceso") {
                        IconButton(onClick = { model.quitarItemExtra(i) }) {
                            Icon(
                                Icons.Default.Close, null,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
