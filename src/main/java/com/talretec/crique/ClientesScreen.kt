/*
 * Lists the workshop's clients from ClientesViewModel and calls inicializar on entering the
 * screen. The search field writes to the view model, and the rows come from clientesFiltrados,
 * called on every recomposition. The add button sets up a new form with abrirFormularioNuevo
 * before onAddCliente, and tapping a card passes only the client's id to onClienteClick. Deleting
 * goes through a dialog driven by the local clienteABorrar, which then calls borrarCliente with
 * the id.
 */
package com.talretec.crique

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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

/** Lista de clientes del taller con búsqueda; alta, apertura y borrado de un cliente. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientesScreen(
    viewModel: ClientesViewModel,
    onBack: () -> Unit,
    onAddCliente: () -> Unit,
    onClienteClick: (String) -> Unit
) {
    val estado by viewModel.estado.collectAsState()
    var clienteABorrar by remember { mutableStateOf<Cliente?>(null) }

    // Keyed on Unit, so it runs each time the screen enters composition, including when navigating
    // back to it, but not on recomposition.
    LaunchedEffect(Unit) { viewModel.inicializar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Clientes") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                viewModel.abrirFormularioNuevo()
                onAddCliente()
            }) { Icon(Icons.Default.Add, "Nuevo cliente") }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The text lives in the view model's busqueda, so it survives while the view model
            // does.
            OutlinedTextField(
                value = estado.busqueda,
                onValueChange = { viewModel.actualizarBusqueda(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Buscar cliente") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true
            )
            // The error card appears above the list without hiding it.
            estado.error?.let {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(it, Modifier.padding(12.dp)) }
            }
            // A function call, not stored state. It is recomputed whenever estado changes and
            // triggers a recomposition.
            val clientes = viewModel.clientesFiltrados()
            // The cases are checked in order. The spinner shows only while loading with no error,
            // so an error during loading falls through to the empty message or the list.
            when {
                estado.cargando && estado.error == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // A blank search means there are no clients at all. Otherwise the filter matched
                // nothing.
                clientes.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(if (estado.busqueda.isBlank()) "Todavía no hay clientes" else "Ningún cliente coincide")
                    }
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(top = 8.dp)
                ) {
                    // Keying by id ties each row to its client through filtering and deletions.
                    // LazyColumn throws if two clients share an id.
                    items(clientes, key = { it.id }) { cliente ->
                        Card(Modifier.fillMaxWidth().clickable { onClienteClick(cliente.id) }) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(cliente.nombreCompleto, fontWeight = FontWeight.Bold)
                                    // The phone line is left out when the phone is blank.
                                    if (cliente.telefono.isNotBlank()) Text(cliente.telefono, style = MaterialTheme.typography.bodySmall)
                                    Text("${cliente.cantidadVehiculos} vehículo(s)", style = MaterialTheme.typography.bodySmall)
                                }
                                // Only marks the client. The dialog below performs the deletion.
                                IconButton(onClick = { clienteABorrar = cliente }) {
                                    Icon(Icons.Default.Delete, "Borrar ${cliente.nombreCompleto}")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog warns that the client's vehicles go too. borrarCliente receives only the id, and
    // the dialog closes right after the call.
    clienteABorrar?.let { cliente ->
        AlertDialog(
            onDismissRequest = { clienteABorrar = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.borrarCliente(cliente.id)
                    clienteABorrar = null
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { clienteABorrar = null }) { Text("Cancelar") } },
            title = { Text("Borrar cliente") },
            text = { Text("¿Borrar a ${cliente.nombreCompleto} y sus vehículos?") }
        )
    }
}
