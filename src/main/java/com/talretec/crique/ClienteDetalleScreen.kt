/*
 * Shows one client's details and vehicles from VehiculosViewModel's state, which it loads by
 * calling inicializar with the client id. Until the state holds a client with that same id, it
 * shows the state's error or a spinner. To add or edit a vehicle, it first sets up the view
 * model's form with abrirFormularioNuevo or abrirFormularioEditar and only then calls
 * onAgregarVehiculo, so the next screen finds the form ready. A vehicle is deleted only after a
 * confirmation dialog, which is driven by the local vehiculoABorrar and calls borrarVehiculo.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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

/** Datos de un cliente y sus vehículos: editar el cliente, agregar, editar y borrar vehículos. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClienteDetalleScreen(
    clienteId: String,
    vehiculosViewModel: VehiculosViewModel,
    onBack: () -> Unit,
    onEditarCliente: (Cliente) -> Unit,
    onAgregarVehiculo: () -> Unit
) {
    // Each new emission of the view model's state recomposes the screen with the fresh client,
    // vehicles and error.
    val estado by vehiculosViewModel.estado.collectAsState()
    // A non-null value means the delete dialog is open. It uses remember rather than
    // rememberSaveable, so an open dialog is lost on a configuration change.
    var vehiculoABorrar by remember { mutableStateOf<Vehiculo?>(null) }

    // Keyed on clienteId, so it runs on first composition and again only when the id changes.
    // Recomposition alone never reloads.
    LaunchedEffect(clienteId) { vehiculosViewModel.inicializar(clienteId) }

    // Guards against a client left over from an earlier visit. If the state still holds client "a"
    // while clienteId is "b", cliente is null and the loading branch shows instead of the wrong
    // data.
    val cliente = estado.cliente?.takeIf { it.id == clienteId }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(cliente?.nombreCompleto ?: "Cliente") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                },
                actions = {
                    if (cliente != null) {
                        // The callback gets the exact instance shown in this composition.
                        IconButton(onClick = { onEditarCliente(cliente) }) { Icon(Icons.Default.Edit, "Editar cliente") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        if (cliente == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // An error takes the place of the spinner. With no error, the spinner stays until
                // a matching client arrives.
                estado.error?.let { Text(it) } ?: CircularProgressIndicator()
            }
            // Ends the content lambda early, so the details column is never composed without a
            // client.
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Blank fields are dropped. The address joins only its non-blank parts, so "Mitre
            // 100", "", "Córdoba", "" becomes "Mitre 100, Córdoba". If every part is blank, the
            // address line disappears too.
            listOf(
                "Teléfono" to cliente.telefono,
                "Teléfono alternativo" to cliente.telefonoAlternativo,
                "Email" to cliente.email,
                "DNI" to cliente.dni,
                "CUIT / CUIL" to cliente.cuitCuil,
                "Dirección" to listOf(cliente.direccion, cliente.ciudad, cliente.provincia, cliente.codigoPostal)
                    .filter { it.isNotBlank() }.joinToString(", "),
                "Notas" to cliente.notas
            ).filter { it.second.isNotBlank() }.forEach { (etiqueta, valor) ->
                Text("$etiqueta: $valor")
            }
            // An error in the state also shows here while a client is loaded, not only in place of
            // it.
            estado.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Vehículos", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The form is reset for a new vehicle before navigating, so the destination never
                // sees an earlier vehicle's data.
                OutlinedButton(onClick = {
                    vehiculosViewModel.abrirFormularioNuevo()
                    onAgregarVehiculo()
                }) {
                    Icon(Icons.Default.Add, null)
                    Text("Agregar vehículo")
                }
            }
            // The heading and the add button stay visible even when the list is empty.
            if (estado.vehiculos.isEmpty()) Text("Sin vehículos")
            estado.vehiculos.forEach { v ->
                Card(Modifier.fillMaxWidth().clickable {
                    // Editing uses the same navigation callback as adding. The form's content
                    // comes from the view model call just before it.
                    vehiculosViewModel.abrirFormularioEditar(v)
                    onAgregarVehiculo()
                }) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${v.patente} · ${v.marca} ${v.modelo}", fontWeight = FontWeight.Bold)
                            // Type name, year and color are joined with " · ", skipping blanks, so
                            // an empty color gives just "Auto · 2015".
                            Text(
                                listOf(TipoVehiculo.nombreLegible(v.tipoVehiculo), v.anio, v.color)
                                    .filter { it.isNotBlank() }.joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The VTV and insurance lines appear only when those dates are set.
                            v.vencimientoVtv?.let { Text("VTV: ${formatearFecha(it)}", style = MaterialTheme.typography.bodySmall) }
                            v.vencimientoSeguro?.let { Text("Seguro: ${formatearFecha(it)}", style = MaterialTheme.typography.bodySmall) }
                        }
                        // Only marks the vehicle. Nothing is deleted until the dialog confirms.
                        IconButton(onClick = { vehiculoABorrar = v }) { Icon(Icons.Default.Delete, "Borrar ${v.patente}") }
                    }
                }
            }
        }
    }

    // Dismissing or cancelling clears vehiculoABorrar. Confirming calls borrarVehiculo first and
    // then clears it, which closes the dialog.
    vehiculoABorrar?.let { v ->
        AlertDialog(
            onDismissRequest = { vehiculoABorrar = null },
            confirmButton = {
                TextButton(onClick = {
                    vehiculosViewModel.borrarVehiculo(v)
                    vehiculoABorrar = null
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { vehiculoABorrar = null }) { Text("Cancelar") } },
            title = { Text("Borrar vehículo") },
            text = { Text("¿Borrar el vehículo ${v.patente}?") }
        )
    }
}
