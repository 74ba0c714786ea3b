/*
 * Shows a bottom sheet that adds an extra job either by picking an item from a catalog or by
 * entering a description and a price by hand. The sheet loads the catalog once from the view
 * model, filters it locally by the search text and shows each match with a price that depends on
 * the vehicle type's multiplier and the hourly rate. A catalog pick hands the chosen item to
 * onSeleccionDesdeCatalogo. A manual entry hands the description and the unmultiplied price to
 * onAgregarManual. Both paths then call onCerrar.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

// ============================================================
// Selector de ítems extras
// ============================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectorItemExtraSheet(
    viewModel: OrdenTrabajoDetalleViewModel,
    tipoVehiculo: String,
    valorHora: Double,
    multiplicadores: Map<String, Double>,
    onCerrar: () -> Unit,
    onSeleccionDesdeCatalogo: (ItemCatalogo) -> Unit,
    onAgregarManual: (String, Double) -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The value 0 selects the catalog tab. The when block below treats any other value as the
    // manual tab.
    var modo by remember { mutableStateOf(0) }
    // All of these values are remembered in this composable, so text typed in one tab survives a
    // switch to the other tab. They start fresh each time the sheet enters composition again.
    var itemsCatalogo by remember { mutableStateOf<List<ItemCatalogo>>(emptyList()) }
    // This starts as true so the spinner shows on the first frame, before the loading effect has
    // run.
    var cargando by remember { mutableStateOf(true) }
    var busqueda by remember { mutableStateOf("") }
    var descripcionManual by remember { mutableStateOf("") }
    var precioManual by remember { mutableStateOf("") }

    // The Unit key makes this run once per entry into composition, in the effect's coroutine.
    // Changing the tab or the search text does not reload the catalog.
    LaunchedEffect(Unit) {
        cargando = true
        itemsCatalogo = viewModel.listarItemsCatalogo()
        cargando = false
    }

    // A vehicle type with no entry in the map falls back to 1.0, which leaves hourly prices
    // unchanged.
    val multi = multiplicadores[tipoVehiculo] ?: 1.0
    // The filter runs again on every recomposition. A blank query keeps every item. Otherwise an
    // item stays if its description, code or category contains the query, ignoring case, so "fre"
    // would match a category "Frenos".
    val itemsFiltrados = itemsCatalogo.filter {
        busqueda.isBlank() ||
                it.descripcion.contains(busqueda, ignoreCase = true) ||
                it.codigo.contains(busqueda, ignoreCase = true) ||
                it.categoria.contains(busqueda, ignoreCase = true)
    }

    // A swipe down or a tap outside the sheet calls onCerrar directly, and nothing is added.
    ModalBottomSheet(onDismissRequest = onCerrar, sheetState = sheetState, containerColor = MaterialTheme.colorScheme.surface) {
        // The 700 dp cap bounds the sheet's height, which gives the catalog list below a limited
        // space to scroll in.
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 700.dp).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
            Text("Agregar trabajo extra", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))

            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // The two buttons share count = 2 so that SegmentedButtonDefaults rounds only the
                // outer corners of the row.
                SegmentedButton(selected = modo == 0, onClick = { modo = 0 }, shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)) { Text("Catálogo") }
                SegmentedButton(selected = modo == 1, onClick = { modo = 1 }, shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)) { Text("Manual") }
            }

            Spacer(Modifier.height(16.dp))

            when (modo) {
                0 -> {
                    // The clear icon appears only while the query is non-empty. Tapping it resets
                    // the query to "", so the full list shows again.
                    OutlinedTextField(value = busqueda, onValueChange = { busqueda = it }, placeholder = { Text("Nombre, código o categoría...") }, leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(20.dp)) }, trailingIcon = { if (busqueda.isNotEmpty()) IconButton(onClick = { busqueda = "" }) { Icon(Icons.Default.Clear, null) } }, singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // This shows the user the same multi value that the rows below use for hourly
                    // items.
                    Text("Multiplicador aplicado: ${TipoVehiculo.nombreLegible(tipoVehiculo)} (×${formatearMulti(multi)})", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(8.dp))
                    if (cargando) {
                        Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = androidx.compose.ui.Alignment.Center) { CircularProgressIndicator() }
                    } else if (itemsFiltrados.isEmpty()) {
                        // The same message covers both an empty catalog and a query with no
                        // matches.
                        Text("No se encontraron ítems", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), modifier = Modifier.padding(24.dp))
                    } else {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The item id is the list key, so the ids must be unique within the
                            // filtered list. The click first reports the whole item and then
                            // closes the sheet.
                            items(itemsFiltrados, key = { it.id }) { item ->
                                ItemCatalogoRow(item = item, valorHora = valorHora, multiplicador = multi, onClick = { onSeleccionDesdeCatalogo(item); onCerrar() })
                            }
                        }
                    }
                }
                else -> {
                    OutlinedTextField(value = descripcionManual, onValueChange = { descripcionManual = it }, label = { Text("Descripción") }, placeholder = { Text("Ej: Guardafangos traseros, Limpieza de tapizados, etc.") }, minLines = 2, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    // Every character that is not a digit is dropped as the user types, so only
                    // whole numbers can be entered. A typed "12.5" becomes "125".
                    OutlinedTextField(value = precioManual, onValueChange = { precioManual = it.filter { char -> char.isDigit() } }, label = { Text("Precio (sin multiplicador)") }, prefix = { Text("$") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(20.dp))
                    // The button becomes enabled as soon as both fields are non-blank. The click
                    // also requires a parsed price above zero, so a price of "0" or "000" leaves
                    // the sheet open and adds nothing.
                    Button(onClick = { val precio = precioManual.toDoubleOrNull() ?: 0.0; if (descripcionManual.isNotBlank() && precio > 0) { onAgregarManual(descripcionManual, precio); onCerrar() } }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), enabled = descripcionManual.isNotBlank() && precioManual.isNotBlank()) {
                        Text("Agregar ítem extra")
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one tappable catalog card with an icon, the description, an optional category line and the
 * computed price.
 */
@Composable
private fun ItemCatalogoRow(item: ItemCatalogo, valorHora: Double, multiplicador: Double, onClick: () -> Unit) {
    // Only items whose tipoCobro is exactly "por_horas" use hours × multiplier × hourly rate. For
    // example, 2.5 h × 1.2 × 20000 = 60000. Any other value of tipoCobro shows precioFijo, and the
    // multiplier is not applied to it.
    val precioFinal = if (item.tipoCobro == "por_horas") item.horasTrabajo * multiplicador * valorHora else item.precioFijo
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Box(modifier = Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = androidx.compose.ui.Alignment.Center) {
                Icon(Icons.Default.Build, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            Spacer(Modifier.size(12.dp))
            // weight(1f) lets the text column take the leftover width, which keeps the price
            // pinned to the row's right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
                Text(item.descripcion, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                // A blank category is skipped entirely rather than drawn as an empty line.
                if (item.categoria.isNotBlank()) Text(item.categoria, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
            Text(formatearPrecio(precioFinal), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }
    }
}


/**
 * Locale.US fixes the decimal separator as a dot whatever the device locale is. The value is
 * rounded to one decimal place, so 1.0 shows as "1.0".
 */
private fun formatearMulti(v: Double): String = String.format(Locale.US, "%.1f", v)
