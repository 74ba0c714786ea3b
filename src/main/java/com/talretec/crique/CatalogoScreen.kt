/*
 * The screen holds almost no state of its own: it collects the view model's estado and sends each
 * user action back to a view-model method, then redraws from the next estado. The only local state
 * is the item waiting for delete confirmation. The list comes from itemsFiltrados(), while the
 * category chips and the empty check read estado.items, so the filters never hide the seed prompt
 * or the chips. Both new and edit first prime the form through the view model and only then call
 * onNuevoItem, so the form screen opens with its data already set.
 */
package com.talretec.crique

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The workshop's catalogue: search, category filter, rows that expand to the price per vehicle
 * type, favourites, new / edit (through item_form), delete, and the seed catalogue when empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogoScreen(
    viewModel: CatalogoViewModel,
    onVolver: () -> Unit,
    onNuevoItem: () -> Unit,
    onConfiguracion: () -> Unit
) {
    // Each new estado recomposes the whole screen, and because estado is the key of the remember
    // below, it also recomputes the filtered list.
    val estado by viewModel.estado.collectAsState()
    val context = LocalContext.current
    // Holds the item whose delete dialog is open; null means no dialog. A row's Borrar sets it,
    // and confirming, cancelling or dismissing clears it.
    var itemABorrar by remember { mutableStateOf<ItemCatalogo?>(null) }
    // Keyed on estado, so the list below follows the search and the filter.
    val itemsFiltrados = remember(estado) { viewModel.itemsFiltrados() }

    // Runs on every entry, so a valor hora or multipliers saved in Configuración reach the prices.
    LaunchedEffect(Unit) { viewModel.inicializar() }

    // Both the button over the list and each row's Editar call a form-opening method on the view
    // model before onNuevoItem, so the form reads prepared data when it appears.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Catálogo") },
                navigationIcon = { TextButton(onClick = onVolver) { Text("Volver") } },
                actions = {
                    IconButton(onClick = onConfiguracion) {
                        Icon(Icons.Default.Settings, contentDescription = "Configuración")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { viewModel.abrirFormularioNuevo(); onNuevoItem() }) {
                Icon(Icons.Default.Add, contentDescription = null)
                Text("Nuevo ítem")
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The error card appears whenever estado.error is non-null and offers no way to close
            // it here; the elvis inside is needed because Kotlin cannot smart-cast a property read
            // like estado.error.
            if (estado.error != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(estado.error ?: "", modifier = Modifier.padding(12.dp)) }
            }

            // Uses formatearPrecio, the same formatter as the row prices, so the rate and the
            // prices look alike.
            Text(
                "Valor hora: ${formatearPrecio(estado.valorHora)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(8.dp))
            // The field shows estado.busqueda, so typed text appears only once the view model
            // publishes it through actualizarBusqueda.
            OutlinedTextField(
                value = estado.busqueda,
                onValueChange = { viewModel.actualizarBusqueda(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Buscar") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true
            )
            // null is "Todas"; the chips list the categories of the loaded items.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                (listOf<String?>(null) + estado.items.map { it.categoria }.filter { it.isNotBlank() }.distinct().sorted())
                    .forEach { categoria ->
                        FilterChip(
                            selected = estado.categoriaSeleccionada == categoria,
                            onClick = { viewModel.actualizarCategoriaSeleccionada(categoria) },
                            label = { Text(categoria ?: "Todas") }
                        )
                    }
            }

            when {
                // Loading is checked first, so the spinner hides even the empty-catalogue prompt.
                estado.cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // Tests estado.items, not itemsFiltrados: when a search or category matches
                // nothing, the list is simply empty and the seed button does not appear.
                estado.items.isEmpty() -> Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Tu catálogo está vacío")
                    Spacer(Modifier.height(12.dp))
                    // precargarSemillas reports the number of items loaded to the callback for the
                    // toast; if it loads 40, the toast reads "Se cargaron 40 ítems". The button
                    // stays disabled while estado.precargando is true, so it cannot start a second
                    // seed load.
                    Button(
                        onClick = {
                            viewModel.precargarSemillas { n ->
                                Toast.makeText(context, "Se cargaron $n ítems", Toast.LENGTH_SHORT).show()
                            }
                        },
                        enabled = !estado.precargando
                    ) { Text(if (estado.precargando) "Cargando..." else "Cargar catálogo base") }
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    // Room below the last row, so the button over the list hides none.
                    contentPadding = PaddingValues(bottom = 80.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Whether a row is expanded is read by id from estado.itemsExpandidos, not
                    // from the row, so that state lives in the view model instead of in the list
                    // item. The id keys must be unique.
                    items(itemsFiltrados, key = { it.id }) { item ->
                        CatalogoItemRow(
                            item = item,
                            estado = estado,
                            expandido = item.id in estado.itemsExpandidos,
                            onClick = { viewModel.toggleItemExpandido(item.id) },
                            onFavorito = { viewModel.toggleFavorito(item) },
                            onEditar = { viewModel.abrirFormularioEditar(item); onNuevoItem() },
                            onBorrar = { itemABorrar = item }
                        )
                    }
                }
            }
        }
    }

    // Composed outside the Scaffold, so the dialog sits over the whole screen while itemABorrar is
    // set; confirming passes only the id to borrarItem and closes right away, without waiting for
    // the result.
    itemABorrar?.let { item ->
        AlertDialog(
            onDismissRequest = { itemABorrar = null },
            title = { Text("¿Borrar ítem?") },
            text = { Text(item.descripcion) },
            confirmButton = {
                TextButton(onClick = { viewModel.borrarItem(item.id); itemABorrar = null }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { itemABorrar = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Has no state of its own; every action goes to the caller through a lambda. A tap anywhere on the
 * card toggles expansion, while the star and the text buttons handle their own taps.
 */
@Composable
private fun CatalogoItemRow(
    item: ItemCatalogo,
    estado: CatalogoEstado,
    expandido: Boolean,
    onClick: () -> Unit,
    onFavorito: () -> Unit,
    onEditar: () -> Unit,
    onBorrar: () -> Unit
) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.descripcion, fontWeight = FontWeight.Medium)
                    // Joins only the non-blank values among categoria and codigo: a category with
                    // a blank code shows just the category, and both blank give an empty line.
                    Text(
                        listOf(item.categoria, item.codigo).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
                // The collapsed price is calculated at the plain hourly rate, with no vehicle
                // multiplier applied.
                Text(formatearPrecio(item.calcularPrecio(estado.valorHora)), fontWeight = FontWeight.Bold)
                IconButton(onClick = onFavorito) {
                    Icon(
                        if (item.favorito) Icons.Default.Star else Icons.Default.StarBorder,
                        contentDescription = if (item.favorito) "Quitar de favoritos" else "Marcar favorito"
                    )
                }
            }
            if (expandido) {
                // A por_horas item is priced at the hourly rate times the vehicle type's
                // multiplier; a fixed price is the same for every type.
                TipoVehiculo.TODOS.forEach { tipo ->
                    val multi = estado.multiplicadores[tipo] ?: 1.0
                    // A type with no entry in multiplicadores uses 1.0 and so shows the same price
                    // as the collapsed row. With valorHora 10000 and a multiplier of 1.5,
                    // calcularPrecio gets 15000.0.
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text(TipoVehiculo.nombreLegible(tipo), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        Text(formatearPrecio(item.calcularPrecio(estado.valorHora * multi)), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Notes, Editar and Borrar appear only in an expanded row, so deleting takes a tap
                // to expand first.
                if (item.notas.isNotBlank()) Text(item.notas, style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = onEditar) { Text("Editar") }
                    TextButton(onClick = onBorrar) { Text("Borrar") }
                }
            }
        }
    }
}
