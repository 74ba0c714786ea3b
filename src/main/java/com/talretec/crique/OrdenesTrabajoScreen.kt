/*
 * Shows the workshop's work orders with a search box, state filter chips, a quick-order dialog and
 * a delete confirmation. The caller passes in the OrdenesTrabajoViewModel. The screen calls
 * inicializar once and draws from the collected estado. Search text and the chosen state go back
 * to the view model, and the list shows whatever ordenesFiltradas returns. Two local states drive
 * the dialogs: a flag for the quick-order form and the order picked for deletion, which also
 * supplies the number shown in the confirmation.
 */
package com.talretec.crique

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * List of the workshop's work orders: search, state filter, a quick order without a budget and
 * a confirmed delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdenesTrabajoScreen(
    viewModel: OrdenesTrabajoViewModel,
    onBack: () -> Unit,
    onAbrirOT: (String) -> Unit
) {
    val estado by viewModel.estado.collectAsState()
    // These flags use remember, so they survive recomposition but are lost on a configuration
    // change such as rotation.
    var dialogNueva by remember { mutableStateOf(false) }
    // Holds the order awaiting confirmation. Null means the delete dialog is not shown.
    var ordenABorrar by remember { mutableStateOf<OrdenTrabajo?>(null) }

    // Keyed on Unit, so inicializar runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.inicializar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Órdenes de trabajo") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { dialogNueva = true }) {
                Icon(Icons.Default.Add, "Nueva OT rápida")
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The error card sits above the search box and shows only while the view model reports
            // an error.
            if (estado.error != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(estado.error ?: "", modifier = Modifier.padding(12.dp)) }
            }

            OutlinedTextField(
                value = estado.busqueda,
                onValueChange = { viewModel.actualizarBusqueda(it) },
                label = { Text("Buscar por cliente, patente o número") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )

            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Todas sends null, which is how the view model is told to apply no state filter.
                // Each later chip sends its state value and is selected when that value equals
                // filtroEstado.
                FilterChip(
                    selected = estado.filtroEstado == null,
                    onClick = { viewModel.actualizarFiltroEstado(null) },
                    label = { Text("Todas") }
                )
                OrdenTrabajo.ESTADOS_TODOS.forEach { e ->
                    FilterChip(
                        selected = estado.filtroEstado == e,
                        onClick = { viewModel.actualizarFiltroEstado(e) },
                        label = { Text(OrdenTrabajo.nombreEstado(e)) }
                    )
                }
            }

            // ordenesFiltradas is computed during composition, not read from estado. It runs again
            // on every recomposition, which happens each time the collected estado changes.
            val ordenes = viewModel.ordenesFiltradas()
            // The empty message waits until loading ends, so an empty list during loading shows
            // nothing instead of "No hay órdenes".
            if (!estado.cargando && ordenes.isEmpty()) {
                Text("No hay órdenes de trabajo", modifier = Modifier.padding(16.dp))
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by order id keeps each card attached to its order when filtering or
                // deletion changes the list.
                items(ordenes, key = { it.id }) { ot ->
                    Card(
                        onClick = { onAbrirOT(ot.id) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Each card shows the formatted number and the client name on the
                                // first line.
                                Text("${ot.numeroFormateado()} · ${ot.clienteNombre}", fontWeight = FontWeight.Bold)
                                // trim only removes spaces at the ends. An order with no patente
                                // and Ford Ka gives " Ford Ka", which trims to "Ford Ka".
                                Text(
                                    "${ot.vehiculoPatente} ${ot.vehiculoMarca} ${ot.vehiculoModelo}".trim(),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Text(
                                    "${OrdenTrabajo.nombreEstado(ot.estado)} · ${formatearPrecio(ot.totalFinal)}",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                            // The delete icon only records the order. Nothing is deleted until the
                            // dialog below is confirmed.
                            IconButton(onClick = { ordenABorrar = ot }) {
                                Icon(Icons.Default.Delete, "Eliminar OT")
                            }
                        }
                    }
                }
            }
        }
    }

    // The form fields are remembered inside this if, so they are dropped when the dialog closes
    // and start empty the next time it opens.
    if (dialogNueva) {
        var clienteNombre by remember { mutableStateOf("") }
        var clienteTelefono by remember { mutableStateOf("") }
        var patente by remember { mutableStateOf("") }
        var marca by remember { mutableStateOf("") }
        var modelo by remember { mutableStateOf("") }
        var descripcion by remember { mutableStateOf("") }
        // Crear closes the dialog first and then passes the six fields exactly as typed, with no
        // checks in this screen. The callback receives the new order's id and opens that order
        // through onAbrirOT.
        AlertDialog(
            onDismissRequest = { dialogNueva = false },
            confirmButton = {
                TextButton(onClick = {
                    dialogNueva = false
                    viewModel.crearOTRapida(clienteNombre, clienteTelefono, patente, marca, modelo, descripcion) { otId ->
                        onAbrirOT(otId)
                    }
                }) { Text("Crear") }
            },
            dismissButton = {
                TextButton(onClick = { dialogNueva = false }) { Text("Cancelar") }
            },
            title = { Text("Nueva OT rápida") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(clienteNombre, { clienteNombre = it }, label = { Text("Cliente") }, singleLine = true)
                    OutlinedTextField(clienteTelefono, { clienteTelefono = it }, label = { Text("Teléfono") }, singleLine = true)
                    OutlinedTextField(patente, { patente = it }, label = { Text("Patente") }, singleLine = true)
                    OutlinedTextField(marca, { marca = it }, label = { Text("Marca") }, singleLine = true)
                    OutlinedTextField(modelo, { modelo = it }, label = { Text("Modelo") }, singleLine = true)
                    // Only the description field allows several lines. The other five are
                    // single-line.
                    OutlinedTextField(descripcion, { descripcion = it }, label = { Text("Descripción inicial") })
                }
            }
        )
    }

    // Copying into a local val lets the compiler smart-cast it to non-null inside the dialog
    // lambdas, which the delegated ordenABorrar does not allow.
    val borrar = ordenABorrar
    if (borrar != null) {
        // Eliminar calls borrarOrden with the held id and then clears the order, which closes the
        // dialog. Dismissing or pressing Cancelar only clears it.
        AlertDialog(
            onDismissRequest = { ordenABorrar = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.borrarOrden(borrar.id)
                    ordenABorrar = null
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { ordenABorrar = null }) { Text("Cancelar") }
            },
            title = { Text("Eliminar orden") },
            text = { Text("¿Eliminar la orden ${borrar.numeroFormateado()}?") }
        )
    }
}
