/*
 * Renders the parts inventory held by StockViewModel: the collected estado supplies the search
 * text, the selected chips and any error. Each user action goes back through a view model update
 * method. The list, the low-stock count, the total value and the category chips are recomputed by
 * calling the view model on every recomposition. inicializar runs once on entry, cards open a part
 * by id, and the floating button asks for a new part.
 */
package com.talretec.crique

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Inventario de repuestos: búsqueda, filtro por categoría y por stock bajo, y sus totales. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockScreen(
    viewModel: StockViewModel,
    onBack: () -> Unit,
    onNuevoRepuesto: () -> Unit,
    onAbrirRepuesto: (String) -> Unit
) {
    // Collecting estado makes the screen recompose whenever the view model emits, and the derived
    // lists and totals below are re-read in that recomposition.
    val estado by viewModel.estado.collectAsState()

    // Runs once per entry into composition, not on recompositions.
    LaunchedEffect(Unit) { viewModel.inicializar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Stock de repuestos") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNuevoRepuesto) { Icon(Icons.Default.Add, "Nuevo repuesto") }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                // Both figures come from view model methods called at composition time, so they
                // refresh only when a state change triggers a recomposition.
                Text("Stock bajo: ${viewModel.cantidadStockBajo()}", Modifier.weight(1f))
                Text("Valor total: ${formatearPrecio(viewModel.valorTotalInventario())}", fontWeight = FontWeight.Bold)
            }
            // The field shows estado.busqueda and sends each change to actualizarBusqueda, so the
            // typed text appears only once the view model emits it back.
            OutlinedTextField(
                value = estado.busqueda,
                onValueChange = { viewModel.actualizarBusqueda(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Buscar repuesto") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Toggling sends the negation of the current flag, so two taps return it to its
                // earlier value.
                FilterChip(
                    selected = estado.soloStockBajo,
                    onClick = { viewModel.actualizarFiltroSoloStockBajo(!estado.soloStockBajo) },
                    label = { Text("Solo stock bajo") }
                )
                // Todas is selected exactly when no category filter is set, and tapping it clears
                // the filter.
                FilterChip(
                    selected = estado.filtroCategoria == null,
                    onClick = { viewModel.actualizarFiltroCategoria(null) },
                    label = { Text("Todas") }
                )
                // One chip per available category. Because filtroCategoria holds a single value,
                // at most one category chip is selected at a time. The row scrolls sideways so
                // long lists still fit.
                viewModel.categoriasDisponibles().forEach { c ->
                    FilterChip(
                        selected = estado.filtroCategoria == c,
                        onClick = { viewModel.actualizarFiltroCategoria(c) },
                        label = { Text(c) }
                    )
                }
            }
            // The error is shown above the content and does not hide it.
            estado.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val repuestos = viewModel.repuestosFiltrados()
            when {
                // The spinner appears only while loading with no error. With an error, the list or
                // the empty text shows under the message even while loading continues.
                estado.cargando && estado.error == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // Covers both an empty inventory and filters or a search that match nothing.
                repuestos.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No hay repuestos") }
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys are part ids, so each id must be distinct within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(repuestos, key = { it.id }) { r ->
                        Card(Modifier.fillMaxWidth().clickable { onAbrirRepuesto(r.id) }) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(r.descripcion, fontWeight = FontWeight.Bold)
                                    // Blank fields are dropped so no stray separators remain, e.g.
                                    // codigo "F1", marca "" and categoria "Frenos" give "F1 ·
                                    // Frenos".
                                    Text(
                                        listOf(r.codigo, r.marca, r.categoria).filter { it.isNotBlank() }.joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // The quantity is followed by the short unit name from
                                // Repuesto.nombreUnidadCorto.
                                Text(
                                    "${formatearCantidad(r.cantidad)} ${Repuesto.nombreUnidadCorto(r.unidad)}",
                                    fontWeight = FontWeight.Bold,
                                    color = when {
                                        // sinStock is tested before stockBajo, so a part matching
                                        // both is drawn in the out-of-stock colour.
                                        r.sinStock() -> Color(0xFFB71C1C)
                                        r.stockBajo() -> Color(0xFFE65100)
                                        else -> MaterialTheme.colorScheme.primary
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
