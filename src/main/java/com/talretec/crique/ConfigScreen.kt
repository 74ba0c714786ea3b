/*
 * Edits the hourly rate and the per-vehicle-type multipliers in ConfigViewModel's state. Each
 * keystroke updates the view model, and guardar receives a callback that shows a toast. While
 * loading with no error, only a spinner shows. Each multiplier field keeps its own text so partial
 * input survives, and it resyncs when the view model's value changes from elsewhere. The migration
 * button only calls onMigrarCatalogo.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Hourly rate and one price multiplier per vehicle type, kept in the view model until Guardar;
 * also the way to the unit-pricing migration of the catalogue.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfigScreen(
    viewModel: ConfigViewModel,
    onBack: () -> Unit,
    onMigrarCatalogo: () -> Unit
) {
    val estado by viewModel.estado.collectAsState()
    // Needed for the Toast; it is captured in the callback given to guardar.
    val context = LocalContext.current

    // Keyed on Unit, so it runs each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.inicializar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Configuración") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Volver") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        if (estado.cargando && estado.error == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Skips the form so that fields are never shown before the stored values arrive.
            return@Scaffold
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (estado.error != null) {
                // estado is a delegated property, so Kotlin cannot smart-cast error to non-null
                // here; hence the ?: "".
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(estado.error ?: "", modifier = Modifier.padding(12.dp)) }
            }

            // Whole pesos only, as in the item form's price field; an empty field is 0.
            OutlinedTextField(
                value = if (estado.valorHora == 0.0) "" else estado.valorHora.toLong().toString(),
                onValueChange = { input -> viewModel.actualizarValorHora(input.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Valor hora") },
                prefix = { Text("$ ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )

            Text("Multiplicadores por tipo de vehículo", fontWeight = FontWeight.Medium)
            // A type missing from the map shows 1.0. That default is not written to the view model
            // until the user edits the field.
            TipoVehiculo.TODOS.forEach { tipo ->
                CampoMultiplicador(
                    nombre = TipoVehiculo.nombreLegible(tipo),
                    valor = estado.multiplicadores[tipo] ?: 1.0,
                    onCambio = { viewModel.actualizarMultiplicador(tipo, it) }
                )
            }
            // This changes the values from outside the fields. Each CampoMultiplicador's
            // LaunchedEffect then replaces its text.
            OutlinedButton(onClick = { viewModel.restaurarMultiplicadoresPorDefecto() }, modifier = Modifier.fillMaxWidth()) {
                Text("Restaurar valores por defecto")
            }

            // The warning depends on the view model's hayDatosPendientes.
            if (estado.hayDatosPendientes) {
                Text("Hay cambios sin guardar", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Passes the toast as a callback to guardar, which decides when to run it. The button
            // is disabled while a save is in progress.
            Button(
                onClick = { viewModel.guardar { Toast.makeText(context, "Configuración guardada", Toast.LENGTH_SHORT).show() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !estado.guardando
            ) {
                if (estado.guardando) CircularProgressIndicator(modifier = Modifier.size(20.dp)) else Text("Guardar")
            }

            Spacer(Modifier.height(8.dp))
            // Navigates without calling guardar first.
            OutlinedButton(onClick = onMigrarCatalogo, modifier = Modifier.fillMaxWidth()) {
                Text("Migrar catálogo a precio unitario")
            }
        }
    }
}

/**
 * The text is kept here so a half-typed value ("1.") stays as typed; it is replaced only when the
 * value changes from outside (loading, restoring the defaults).
 */
@Composable
private fun CampoMultiplicador(nombre: String, valor: Double, onCambio: (Double) -> Unit) {
    // The remember has no key, so the text starts from the first valor it receives.
    var texto by remember { mutableStateOf(valor.toString()) }
    // Runs when valor changes. Typing "1." sends 1.0, and since "1." also parses to 1.0 the text
    // is kept. Restoring the defaults from 1.5 to 1.2 leaves "1.5" unequal to 1.2, so the text
    // becomes "1.2".
    LaunchedEffect(valor) {
        if (texto.replace(",", ".").toDoubleOrNull() != valor) texto = valor.toString()
    }
    // Text that does not parse, such as "" or "abc", updates only the local text. The view model
    // keeps the last valid multiplier, and "1,5" is sent as 1.5.
    OutlinedTextField(
        value = texto,
        onValueChange = { input ->
            texto = input
            input.replace(",", ".").toDoubleOrNull()?.let(onCambio)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(nombre) },
        prefix = { Text("× ") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )
}
