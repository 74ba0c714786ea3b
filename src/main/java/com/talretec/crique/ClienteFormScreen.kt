/*
 * Edits the client held in ClientesViewModel's clienteEnEdicion. Each field change goes to
 * actualizarCampoCliente as a copy transform, so the screen holds no form state of its own and
 * every field shows the view model's current value. With no client being edited it shows only a
 * spinner. Saving hands onBack to guardarCliente, which decides when to call it. Cancelling clears
 * the form and the error before going back. Campo builds the single-line fields.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Alta o edición del cliente en estado.clienteEnEdicion. Cada campo se edita con
 * actualizarCampoCliente; la validación la hace guardarCliente y su error se muestra arriba.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClienteFormScreen(
    clientesViewModel: ClientesViewModel,
    onBack: () -> Unit
) {
    // Every field edit round-trips through this state, and the recomposition puts the new text
    // back into the field.
    val estado by clientesViewModel.estado.collectAsState()
    // The early return composes nothing else. The form appears once the view model sets
    // clienteEnEdicion, for example through abrirFormularioNuevo before navigating here.
    val cliente = estado.clienteEnEdicion ?: run {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // Clears the form and the shared error before navigating, so an error from this attempt is not
    // left in the view model's state.
    val cancelar = {
        clientesViewModel.cancelarFormulario()
        clientesViewModel.limpiarError()
        onBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (estado.modoEdicion) "Editar cliente" else "Nuevo cliente") },
                navigationIcon = { TextButton(onClick = cancelar) { Text("Cancelar") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The error card sits outside the scrolling column, so it stays visible at the top
            // while the fields scroll.
            estado.error?.let {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(it, Modifier.padding(12.dp)) }
            }
            // weight(1f) gives the fields whatever height remains, which keeps the Guardar button
            // fixed below them.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Es empresa", Modifier.weight(1f))
                    // The copy changes only esEmpresa, so the other fields keep their values when
                    // toggled.
                    Switch(
                        checked = cliente.esEmpresa,
                        onCheckedChange = { v -> clientesViewModel.actualizarCampoCliente { it.copy(esEmpresa = v) } }
                    )
                }
                // A company shows razón social, and a person shows nombre, apellido and DNI. The
                // fields that are hidden keep their values in the client; this screen does not
                // clear them.
                if (cliente.esEmpresa) {
                    Campo("Razón social", cliente.razonSocial) { v -> clientesViewModel.actualizarCampoCliente { it.copy(razonSocial = v) } }
                } else {
                    Campo("Nombre", cliente.nombre) { v -> clientesViewModel.actualizarCampoCliente { it.copy(nombre = v) } }
                    Campo("Apellido", cliente.apellido) { v -> clientesViewModel.actualizarCampoCliente { it.copy(apellido = v) } }
                    // KeyboardType only picks the on-screen keyboard. It does not filter the
                    // input, so pasted letters still reach the field.
                    Campo("DNI", cliente.dni, KeyboardType.Number) { v -> clientesViewModel.actualizarCampoCliente { it.copy(dni = v) } }
                }
                Campo("CUIT / CUIL", cliente.cuitCuil, KeyboardType.Number) { v -> clientesViewModel.actualizarCampoCliente { it.copy(cuitCuil = v) } }
                Campo("Teléfono", cliente.telefono, KeyboardType.Phone) { v -> clientesViewModel.actualizarCampoCliente { it.copy(telefono = v) } }
                Campo("Teléfono alternativo", cliente.telefonoAlternativo, KeyboardType.Phone) { v -> clientesViewModel.actualizarCampoCliente { it.copy(telefonoAlternativo = v) } }
                Campo("Email", cliente.email, KeyboardType.Email) { v -> clientesViewModel.actualizarCampoCliente { it.copy(email = v) } }
                Campo("Dirección", cliente.direccion) { v -> clientesViewModel.actualizarCampoCliente { it.copy(direccion = v) } }
                Campo("Ciudad", cliente.ciudad) { v -> clientesViewModel.actualizarCampoCliente { it.copy(ciudad = v) } }
                Campo("Provincia", cliente.provincia) { v -> clientesViewModel.actualizarCampoCliente { it.copy(provincia = v) } }
                Campo("Código postal", cliente.codigoPostal) { v -> clientesViewModel.actualizarCampoCliente { it.copy(codigoPostal = v) } }
                // Notes use a plain multi-line field because Campo is single-line.
                OutlinedTextField(
                    value = cliente.notas,
                    onValueChange = { v -> clientesViewModel.actualizarCampoCliente { it.copy(notas = v) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notas") },
                    minLines = 3
                )
            }
            // The button is disabled while guardando is true, which blocks a second save before
            // the first ends.
            Button(
                onClick = { clientesViewModel.guardarCliente(onBack) },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                enabled = !estado.guardando,
                shape = RoundedCornerShape(28.dp)
            ) {
                // While saving, the spinner takes the label's place inside the button.
                if (estado.guardando) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Guardar")
            }
        }
    }
}

/**
 * A controlled field that shows only the value passed in. If onCambio does not write the value
 * back to state, typed text does not stay.
 */
@Composable
private fun Campo(etiqueta: String, valor: String, teclado: KeyboardType = KeyboardType.Text, onCambio: (String) -> Unit) {
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(etiqueta) },
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        singleLine = true
    )
}
