/*
 * Shows a modal bottom sheet that loads the current user's workshop stock once, lets the user
 * filter it by text and hands the chosen spare part back through onSeleccion before closing
 * through onCerrar. Loading runs in a LaunchedEffect that writes into the Compose state vars
 * (repuestos, cargando, error), and the sheet body picks what to draw from those vars on each
 * recomposition. Tapping a row either selects it at once or, for an item out of stock, stores it
 * in repuestoConfirmar, which opens a confirmation dialog that can still select it.
 * RepuestoSelectorRow draws each item with colours chosen by its stock state.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.NumberFormat
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectorRepuestoSheet(
    onSeleccion: (Repuesto) -> Unit,
    onCerrar: () -> Unit
) {
    val context = LocalContext.current
    // Both repositories are wrapped in remember so they are built once per entry into composition,
    // not on every recomposition; the auth one gets the application context rather than the
    // composition's context.
    val authRepo = remember { AuthRepository(context.applicationContext) }
    val repuestoRepo = remember { RepuestoRepository() }
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    var repuestos by remember { mutableStateOf<List<Repuesto>>(emptyList()) }
    var cargando by remember { mutableStateOf(true) }
    var busqueda by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Repuesto sin stock pendiente de confirmación
    var repuestoConfirmar by remember { mutableStateOf<Repuesto?>(null) }

    // Keyed on Unit, this effect runs once when the sheet enters composition and is not restarted
    // by typing in the search box or other recompositions.
    LaunchedEffect(Unit) {
        cargando = true
        try {
            // With no signed-in user the effect clears cargando itself and returns early, because
            // the return skips the cargando = false at the end; repuestos stays empty, so the
            // empty-stock message is shown.
            val currentUser = authRepo.getCurrentUser() ?: run { cargando = false; return@LaunchedEffect }
            val resolucion = authRepo.resolverTallerDelUsuario(
                currentUser.uid,
                currentUser.email ?: ""
            )
            // Only an existing owner or employee resolution yields a workshop id; every other
            // result maps to a blank id, so nothing is loaded and the list stays empty.
            val tallerId = when (resolucion) {
                is ResultadoResolucion.DuenoExistente -> resolucion.taller.id
                is ResultadoResolucion.EmpleadoExistente -> resolucion.taller.id
                else -> ""
            }
            if (tallerId.isNotBlank()) {
                // The repository call runs on the IO dispatcher, and the result is assigned back
                // in the effect's own context, where Compose state is updated.
                repuestos = withContext(Dispatchers.IO) { repuestoRepo.listarRepuestos(tallerId) }
            }
        } catch (e: Exception) {
            // Ante un error se deja la lista como está, se muestra el error y se termina la carga
            error = "No se pudo cargar el stock: ${e.message}"
        }
        // Reached after a successful load, a blank workshop id or a caught exception, so the
        // spinner always stops on these paths.
        cargando = false
    }

    val colorFondo = MaterialTheme.colorScheme.surface

    ModalBottomSheet(
        onDismissRequest = onCerrar,
        sheetState = sheetState,
        containerColor = colorFondo
    ) {
        // The height cap keeps the sheet bounded; when the list is longer, the LazyColumn inside
        // scrolls instead of growing the sheet.
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 700.dp).padding(16.dp)) {
            Text("Repuestos del stock", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleLarge)
            Text("Elegí un repuesto del inventario para agregar al presupuesto", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = busqueda,
                onValueChange = { busqueda = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Buscar repuesto...") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (busqueda.isNotEmpty()) {
                        // Clearing the query makes the filter below match every item again.
                        IconButton(onClick = { busqueda = "" }) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The branches are checked in order: loading wins over an error, an error wins over an
            // empty list, and only a loaded, non-empty list reaches the filter.
            when {
                cargando -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // error is a delegated property, so Kotlin cannot smart-cast it after the null
                // check; the elvis only satisfies the type.
                error != null -> Text(error ?: "", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error)
                repuestos.isEmpty() -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Sin repuestos en el stock", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
                        Spacer(modifier = Modifier.height(4.dp))
                        Text("Cargá repuestos en la sección Stock primero", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
                    }
                }
                else -> {
                    // Recomputed on each recomposition, with case-insensitive matching on
                    // description, code, brand or category. For example, a query "fil" keeps an
                    // item whose description is "Filtro de aceite", and a blank query keeps every
                    // item.
                    val repuestosFiltrados = repuestos.filter {
                        busqueda.isBlank() || it.descripcion.contains(busqueda, true) ||
                                it.codigo.contains(busqueda, true) || it.marca.contains(busqueda, true) ||
                                it.categoria.contains(busqueda, true)
                    }
                    // This is separate from the empty-stock branch: the stock has items, but none
                    // match the current query.
                    if (repuestosFiltrados.isEmpty()) {
                        Text("No se encontraron repuestos", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                    } else {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Item ids are used as LazyColumn keys, and Compose requires those
                            // keys to be unique within the list.
                            items(repuestosFiltrados, key = { it.id }) { repuesto ->
                                RepuestoSelectorRow(
                                    repuesto = repuesto,
                                    onClick = {
                                        // Si no tiene stock, pedir confirmación
                                        if (repuesto.sinStock()) {
                                            // Only the pending item is recorded here; the sheet
                                            // stays open and the dialog below appears because
                                            // repuestoConfirmar is now non-null.
                                            repuestoConfirmar = repuesto
                                        } else {
                                            // The selection is delivered before the sheet is asked
                                            // to close, so the caller receives the item first.
                                            onSeleccion(repuesto)
                                            onCerrar()
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // Diálogo de confirmación para repuesto sin stock
    repuestoConfirmar?.let { repuesto ->
        AlertDialog(
            onDismissRequest = { repuestoConfirmar = null },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Repuesto sin stock") },
            text = {
                Column {
                    // The dialog is drawn outside the sheet and exists only while
                    // repuestoConfirmar holds an item. Confirming selects it, clears the pending
                    // item and closes the sheet, in that order.
                    Text(
                        "El repuesto \"${repuesto.descripcion}\" no tiene stock disponible.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "¿Querés agregarlo al presupuesto igual? Tené en cuenta que vas a tener que comprarlo antes de hacer el trabajo.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onSeleccion(repuesto)
                    repuestoConfirmar = null
                    onCerrar()
                }) { Text("Agregar igual") }
            },
            dismissButton = {
                TextButton(onClick = { repuestoConfirmar = null }) {
                    // Cancelling only clears the pending item, so the sheet remains open for
                    // another choice.
                    Text("Cancelar")
                }
            }
        )
    }
}

@Composable
private fun RepuestoSelectorRow(
    repuesto: Repuesto,
    onClick: () -> Unit
) {
    // Colores según estado de stock
    val sinStock = repuesto.sinStock()
    // Both flags come from Repuesto; every colour and text choice below tests sinStock first, so
    // if both were true the out-of-stock look wins.
    val stockBajo = repuesto.stockBajo()

    // Background, icon circle, icon tint and stock text all follow the same three cases: out of
    // stock, low stock, or neither, which uses theme colours.
    val colorFondo = when {
        sinStock -> Color(0xFFFFEBEE)
        stockBajo -> Color(0xFFFFF3E0)
        else -> MaterialTheme.colorScheme.surface
    }

    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = colorFondo),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val colorIcono = when {
                sinStock -> Color(0xFFFFCDD2)
                stockBajo -> Color(0xFFFFE0B2)
                else -> MaterialTheme.colorScheme.primaryContainer
            }
            val colorTextoIcono = when {
                sinStock -> Color(0xFFB71C1C)
                stockBajo -> Color(0xFFE65100)
                else -> MaterialTheme.colorScheme.onPrimaryContainer
            }
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(colorIcono),
                contentAlignment = Alignment.Center
            ) {
                // The warning icon is shared by both problem states; only its tint and background
                // tell them apart.
                Icon(
                    if (sinStock || stockBajo) Icons.Default.Warning else Icons.Default.Build,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colorTextoIcono
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // The weight gives this column all width left after the icon and price, keeping the
            // price at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(repuesto.descripcion, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                // Code and brand are joined only when not blank. For example, code "A1" with a
                // blank brand shows just "A1", both present show "A1 · <brand>", and with both
                // blank the line is omitted.
                val infoParts = mutableListOf<String>()
                if (repuesto.codigo.isNotBlank()) infoParts.add(repuesto.codigo)
                if (repuesto.marca.isNotBlank()) infoParts.add(repuesto.marca)
                if (infoParts.isNotEmpty()) {
                    Text(infoParts.joinToString(" · "), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
                }
                // Indicador de estado de stock
                val textoStock = when {
                    sinStock -> "❌ Sin stock"
                    // Low stock shows the current amount and the minimum. For example, cantidad
                    // 3.0 and cantidadMinima 5.0 give "Stock: 3 <unit> (mín: 5)", with the unit
                    // label from Repuesto.nombreUnidadCorto.
                    stockBajo -> "⚠️ Stock: ${repuesto.cantidad.formatearCantidad()} ${Repuesto.nombreUnidadCorto(repuesto.unidad)} (mín: ${repuesto.cantidadMinima.formatearCantidad()})"
                    else -> "✓ Stock: ${repuesto.cantidad.formatearCantidad()} ${Repuesto.nombreUnidadCorto(repuesto.unidad)}"
                }
                val colorStock = when {
                    sinStock -> Color(0xFFB71C1C)
                    stockBajo -> Color(0xFFE65100)
                    else -> Color(0xFF1B5E20)
                }
                Text(textoStock, color = colorStock, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
            }
            // The sale price is formatted by formatearPrecio and shown in the primary colour.
            Text(formatearPrecio(repuesto.precioVenta), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
    }
}


/**
 * Whole values print without decimals, so 4.0 gives "4"; other values get two decimals, so 2.5
 * gives "2.50". String.format uses the default locale, so the decimal separator may be a comma.
 */
private fun Double.formatearCantidad(): String = if (this % 1.0 == 0.0) this.toLong().toString() else "%.2f".format(this)
