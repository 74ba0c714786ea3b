/*
 * Lists the catalog items still to be moved to per-unit pricing and lets the user pick a divisor
 * of 1, 2 or 4 for each, then save every row together. MigracionCatalogoViewModel owns the state.
 * The screen calls inicializar once, collects estado, sends each divisor choice through
 * cambiarDivisor with the item id, and calls guardarTodos with a callback that shows a toast. Each
 * row carries its own new hours and new price, and this file only displays them next to the old
 * values. An error card shows above whichever of the loading, finished or editing states is
 * active.
 */
package com.talretec.crique

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Items not yet priced per unit, each with a divisor (1, 2 or 4) that splits its price and hours;
 * Guardar todos writes every row at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MigracionCatalogoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val viewModel: MigracionCatalogoViewModel = viewModel(factory = MigracionCatalogoViewModel.Factory(context))
    val estado by viewModel.estado.collectAsState()

    // Keyed on Unit, so inicializar runs when the screen enters composition, not on
    // recompositions. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.inicializar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Migrar catálogo") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Volver") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // The error card sits before the when, so an error shows together with the spinner,
            // the finished message or the list.
            if (estado.error != null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(estado.error ?: "", modifier = Modifier.padding(12.dp)) }
                Spacer(Modifier.height(8.dp))
            }
            when {
                // cargando is checked before terminado, so the finished message never shows while
                // loading is still flagged.
                estado.cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                estado.terminado -> Text("No quedan ítems por migrar: todo el catálogo usa precio unitario.")
                else -> {
                    Text(
                        "${estado.cantidadSinMigrar} ítems cobran por bulto. Elegí entre cuántas unidades " +
                            "repartir el precio y las horas de cada uno.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(12.dp))
                    // weight(1f) gives the list the space left between the text and the save
                    // button, so the button stays on screen however many rows there are.
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Rows are keyed by item id so each card stays tied to its item when the
                        // list changes. LazyColumn throws if two rows share a key.
                        items(estado.filas, key = { it.item.id }) { fila ->
                            FilaMigracionCard(fila) { viewModel.cambiarDivisor(fila.item.id, it) }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            viewModel.guardarTodos {
                                Toast.makeText(context, "Catálogo migrado", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !estado.guardando
                    ) {
                        // While saving, the button is disabled and shows a spinner, so a second
                        // tap cannot start another save.
                        if (estado.guardando) CircularProgressIndicator(modifier = Modifier.size(20.dp)) else Text("Guardar todos")
                    }
                }
            }
        }
    }
}

/**
 * Draws one card with the item's before-and-after line and its three divisor buttons. Under the
 * split the screen describes, an item of 2.0 hs set to ÷2 reads 2.0 hs → 1.0 hs por unidad.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilaMigracionCard(fila: MigracionCatalogoViewModel.FilaMigracion, onDivisor: (Int) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(fila.item.descripcion, fontWeight = FontWeight.Medium)
            // Items charged by hours show hours. Any other charging mode shows the fixed price
            // through formatearPrecio.
            Text(
                if (fila.item.tipoCobro == ItemCatalogo.COBRO_POR_HORAS)
                    "${fila.item.horasTrabajo} hs → ${fila.horasNuevas} hs por unidad"
                else "${formatearPrecio(fila.item.precioFijo)} → ${formatearPrecio(fila.precioNuevo)} por unidad",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // Selection is a plain equality check against fila.divisor, so a divisor other than 1,
            // 2 or 4 leaves every button unselected.
            val divisores = listOf(1, 2, 4)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // itemShape takes the index and the count, which gives the first and last buttons
                // the rounded outer corners of the row.
                divisores.forEachIndexed { i, d ->
                    SegmentedButton(
                        selected = fila.divisor == d,
                        onClick = { onDivisor(d) },
                        shape = SegmentedButtonDefaults.itemShape(i, divisores.size)
                    ) { Text("÷$d") }
                }
            }
        }
    }
}
