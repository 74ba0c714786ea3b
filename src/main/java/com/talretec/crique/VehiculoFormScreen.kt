/*
 * Shows a form for creating or editing one vehicle. It reads the view model's estado flow and
 * sends every field edit back through actualizarCampoVehiculo as a copy transform. Until estado
 * holds a vehiculoEnEdicion, only a loading spinner is shown. Once a vehicle is present, local
 * remembered flags track which dropdown menu is open and which date field the picker is serving.
 * Saving is delegated to guardarVehiculo with onVolver. A date picker dialog is composed after the
 * Scaffold whenever a date field is chosen, and formatearFecha turns the stored Timestamps back
 * into text.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.google.firebase.Timestamp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The opt-in is needed because TopAppBar, DatePicker, DatePickerDialog and rememberDatePickerState
 * are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehiculoFormScreen(
    viewModel: VehiculosViewModel,
    onVolver: () -> Unit
) {
    // collectAsState recomposes the screen on each new estado. The vehiculo read below is a
    // snapshot for this pass. Each edit passes a transform that receives the vehicle as c instead
    // of copying the captured vehiculo.
    val estado by viewModel.estado.collectAsState()
    val vehiculo = estado.vehiculoEnEdicion

    // The early return also skips the remember calls and the date dialog below. Those states are
    // only created once a vehicle exists, and they start fresh if vehiculo goes back to null and
    // later returns.
    if (vehiculo == null) {
        Box (Modifier.fillMaxSize (), contentAlignment = Alignment.Center ) {
            Column ( verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally ) {
                CircularProgressIndicator ()
                Spacer ( Modifier.height (12.dp))
                Text ( "Preparando formulario...")
            }
        }
        return
    }

    // Campo cuya fecha se está eligiendo ("vtv" o "seguro"); null si el selector está cerrado
    var fechaPickerAbierto by remember { mutableStateOf <String?>(null) }
    // Each open flag lives only in this composable, not in the view model. A tap on an arrow
    // toggles its flag, and picking an item or dismissing the menu clears it.
    var marcaExpandida by remember { mutableStateOf ( false) }
    var modeloExpandido by remember { mutableStateOf ( false) }
    var combustibleExpandido by remember { mutableStateOf ( false) }
    var tipoVehiculoExpandido by remember { mutableStateOf ( false) }

    // En vehículos nuevos, el tipo se detecta a partir de marca y modelo
    LaunchedEffect ( vehiculo.marca, vehiculo.modelo ) {
        // In edit mode the stored type is never replaced. Typing in Marca clears modelo, so
        // detection waits until a model is entered again. A type picked by hand in a new vehicle
        // stays only until marca or modelo next changes, because the effect is keyed on those two
        // fields.
        if (vehiculo.marca.isNotBlank() && vehiculo.modelo.isNotBlank() && !estado.modoEdicion) {
            val tipoDetectado = TipoVehiculo.detectarTipo ( vehiculo.marca, vehiculo.modelo)
            // Writing only when the detected type differs avoids pushing an identical copy into
            // the state on every restart of the effect.
            if (tipoDetectado != vehiculo.tipoVehiculo) {
                viewModel.actualizarCampoVehiculo { it.copy ( tipoVehiculo = tipoDetectado) }
            }
        }
    }

    // The save button row sits outside the scrolling column, so it stays at the bottom of the
    // Scaffold content.
    Scaffold (
        topBar = {
            TopAppBar (
                title = { Text ( if (estado.modoEdicion) "Editar vehículo" else "Nuevo vehículo")},
                navigationIcon = {
                    TextButton ( onClick = onVolver) { Text ( "Volver")}
                },
                colors = TopAppBarDefaults.topAppBarColors ( containerColor = MaterialTheme.colorScheme.surface )
            )
        }
    ) { padding ->
        Column (
            modifier = Modifier.fillMaxSize().then(Modifier.padding(padding)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The error card is placed above the scrolling column, so it stays visible however far
            // the form is scrolled.
            if (estado.error != null) {
                Card (
                    modifier = Modifier.fillMaxWidth().then(Modifier.padding(16.dp)),
                    colors = CardDefaults.cardColors ( containerColor = MaterialTheme.colorScheme.errorContainer )
                ) { Text ( estado.error ?: "")}
            }

            // weight(1f) gives the scrolling column a bounded height, namely whatever is left
            // after the error card and the button row. verticalScroll needs that bound, and the
            // save row would otherwise be pushed off screen.
            Column (
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).then(Modifier.padding(16.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The owner's name is shown dimmed with 0.6 alpha as a caption, not as an editable
                // field.
                Text ( "Vehículo de ${vehiculo.clienteNombre}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface.copy ( alpha = 0.6f))

                Spacer ( Modifier.height (20.dp))

                Text ( "Identificación", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium )
                Spacer ( Modifier.height (8.dp))

                // The plate is uppercased on every keystroke, so typing "ab12" stores "AB12".
                OutlinedTextField (
                    value = vehiculo.patente,
                    onValueChange = { viewModel.actualizarCampoVehiculo { c -> c.copy ( patente = it.uppercase()) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text ( "Patente")},
                    placeholder = { Text ( "AB123CD")},
                    singleLine = true
                )

                Spacer ( Modifier.height (12.dp))

                Box (
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Every change to the brand, whether typed or picked from the menu, also
                    // blanks modelo, because the model list below depends on the brand.
                    OutlinedTextField (
                        value = vehiculo.marca,
                        onValueChange = {
                            viewModel.actualizarCampoVehiculo { c ->
                                c.copy (
                                    marca = it,
                                    modelo = ""
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text ( "Marca")},
                        placeholder = { Text ( "Escribí o elegí la marca")},
                        trailingIcon = {
                            IconButton ( onClick = { marcaExpandida = !marcaExpandida }) {
                                Icon ( Icons.Default.ArrowDropDown, contentDescription = null)
                            }
                        },
                        singleLine = true
                    )
                    // The menu always lists every entry of MarcasYModelos.marcas, without
                    // filtering by what has been typed. heightIn caps it at 400 dp so a long list
                    // scrolls.
                    DropdownMenu (
                        expanded = marcaExpandida,
                        onDismissRequest = { marcaExpandida = false },
                        modifier = Modifier.heightIn(max = 400.dp)
                    ) {
                        MarcasYModelos.marcas.forEach { m ->
                            DropdownMenuItem (
                                text = { Text ( m)},
                                onClick = {
                                    viewModel.actualizarCampoVehiculo { c -> c.copy ( marca = m, modelo = "") }
                                    marcaExpandida = false
                                }
                            )
                        }
                    }
                }

                Spacer ( Modifier.height (12.dp))

                // The model list is recomputed from the current brand on each recomposition. When
                // modelosDe gives an empty list, both the arrow and the menu are hidden and the
                // field is free text only.
                val modelos = MarcasYModelos.modelosDe ( vehiculo.marca)
                Box (
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    OutlinedTextField (
                        value = vehiculo.modelo,
                        onValueChange = {
                            viewModel.actualizarCampoVehiculo { c -> c.copy ( modelo = it) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text ( "Modelo")},
                        placeholder = {
                            Text ( if (modelos.isEmpty()) "Escribí el modelo" else "Escribí o elegí el modelo")
                        },
                        trailingIcon = {
                            if (modelos.isNotEmpty()) {
                                IconButton ( onClick = { modeloExpandido = !modeloExpandido }) {
                                    Icon ( Icons.Default.ArrowDropDown, contentDescription = null)
                                }
                            }
                        },
                        singleLine = true
                    )
                    if (modelos.isNotEmpty()) {
                        DropdownMenu (
                            expanded = modeloExpandido,
                            onDismissRequest = { modeloExpandido = false },
                            modifier = Modifier.heightIn(max = 400.dp)
                        ) {
                            modelos.forEach { m ->
                                DropdownMenuItem (
                                    text = { Text ( m)},
                                    onClick = {
                                        viewModel.actualizarCampoVehiculo { c -> c.copy ( modelo = m) }
                                        modeloExpandido = false
                                    }
                                )
                            }
                        }
                    }
                }

                Spacer ( Modifier.height (12.dp))

                Box (
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The field is read-only and its onValueChange does nothing. The type changes
                    // only through the menu below or through the detection effect, and it is
                    // displayed through nombreLegible.
                    OutlinedTextField (
                        value = TipoVehiculo.nombreLegible ( vehiculo.tipoVehiculo),
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text ( "Tipo de vehículo")},
                        trailingIcon = {
                            IconButton ( onClick = { tipoVehiculoExpandido = !tipoVehiculoExpandido }) {
                                Icon ( Icons.Default.ArrowDropDown, contentDescription = null)
                            }
                        },
                        supportingText = { Text ( "Se detecta según marca y modelo")}
                    )
                    DropdownMenu (
                        expanded = tipoVehiculoExpandido,
                        onDismissRequest = { tipoVehiculoExpandido = false },
                        modifier = Modifier
                    ) {
                        // Each option is stored as the raw tipo, while its label comes from
                        // nombreLegible.
                        TipoVehiculo.TODOS.forEach { tipo ->
                            DropdownMenuItem (
                                text = { Text ( TipoVehiculo.nombreLegible ( tipo))},
                                onClick = {
                                    viewModel.actualizarCampoVehiculo { c -> c.copy ( tipoVehiculo = tipo) }
                                    tipoVehiculoExpandido = false
                                }
                            )
                        }
                    }
                }

                Spacer ( Modifier.height (12.dp))

                Row (
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The year is kept as the raw string with no digit check. The number keyboard
                    // only asks for a numeric keypad and does not reject other characters.
                    OutlinedTextField (
                        value = vehiculo.anio,
                        onValueChange = { viewModel.actualizarCampoVehiculo { c -> c.copy ( anio = it) } },
                        modifier = Modifier.weight(1f),
                        label = { Text ( "Año")},
                        placeholder = { Text ( "2020")},
                        keyboardOptions = KeyboardOptions ( keyboardType = KeyboardType.Number ),
                        singleLine = true
                    )
                    OutlinedTextField (
                        value = vehiculo.color,
                        onValueChange = { viewModel.actualizarCampoVehiculo { c -> c.copy ( color = it) } },
                        modifier = Modifier.weight(1f),
                        label = { Text ( "Color")},
                        placeholder = { Text ( "Blanco")},
                        singleLine = true
                    )
                }

                Spacer ( Modifier.height (12.dp))

                Box (
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // "Seleccionar..." is displayed as the field value, not as a placeholder,
                    // while the stored combustible stays blank until an option is picked.
                    OutlinedTextField (
                        value = vehiculo.combustible.ifBlank { "Seleccionar..." },
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text ( "Combustible")},
                        trailingIcon = {
                            IconButton ( onClick = { combustibleExpandido = !combustibleExpandido }) {
                                Icon ( Icons.Default.ArrowDropDown, contentDescription = null)
                            }
                        }
                    )
                    DropdownMenu (
                        expanded = combustibleExpandido,
                        onDismissRequest = { combustibleExpandido = false }
                    ) {
                        Combustibles.TODOS.forEach { opcion ->
                            DropdownMenuItem (
                                text = { Text ( opcion)},
                                onClick = {
                                    viewModel.actualizarCampoVehiculo { c -> c.copy ( combustible = opcion) }
                                    combustibleExpandido = false
                                }
                            )
                        }
                    }
                }

                Spacer ( Modifier.height (20.dp))

                Text ( "Datos técnicos", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium )
                Spacer ( Modifier.height (8.dp))

                // The mileage is stored as a Long. Any text that does not parse becomes 0,
                // including an empty field, "12a" or a value beyond Long range. Clearing the field
                // therefore shows "0" again, and typing 5 after that zero gives "05", which parses
                // to 5.
                OutlinedTextField (
                    value = vehiculo.kilometrajeActual.toString(),
                    onValueChange = {
                        val km = it.toLongOrNull() ?: 0L
                        viewModel.actualizarCampoVehiculo { c -> c.copy ( kilometrajeActual = km) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text ( "Kilometraje actual")},
                    placeholder = { Text ( "0")},
                    keyboardOptions = KeyboardOptions ( keyboardType = KeyboardType.Number ),
                    singleLine = true
                )

                Spacer ( Modifier.height (12.dp))

                OutlinedTextField (
                    value = vehiculo.numeroMotor,
                    onValueChange = { viewModel.actualizarCampoVehiculo { c -> c.copy ( numeroMotor = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text ( "Número de motor")},
                    singleLine = true
                )

                Spacer ( Modifier.height (12.dp))

                OutlinedTextField (
                    value = vehiculo.numeroChasis,
                    onValueChange = { viewModel.actualizarCampoVehiculo { c -> c.copy ( numeroChasis = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text ( "Número de chasis")},
                    singleLine = true
                )

                Spacer ( Modifier.height (20.dp))

                Text ( "Vencimientos", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium )
                Spacer ( Modifier.height (8.dp))

                // Both due-date fields can only be set through the picker. The icon records "vtv"
                // or "seguro" in fechaPickerAbierto, and the dialog at the end of the function
                // uses that to pick the target field.
                OutlinedTextField (
                    value = formatearFecha ( vehiculo.vencimientoVtv),
                    onValueChange = { },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text ( "Vencimiento VTV")},
                    trailingIcon = {
                        IconButton ( onClick = { fechaPickerAbierto = "vtv" }) {
                            Icon ( Icons.Default.DateRange, contentDescription = null)
                        }
                    }
                )

                Spacer ( Modifier.height (12.dp))

                OutlinedTextField (
                    value = formatearFecha ( vehiculo.vencimientoSeguro),
                    onValueChange = { },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text ( "Vencimiento del seguro")},
                    trailingIcon = {
                        IconButton ( onClick = { fechaPickerAbierto = "seguro" }) {
                            Icon ( Icons.Default.DateRange, contentDescription = null)
                        }
                    }
                )

                Spacer ( Modifier.height (12.dp))

                OutlinedTextField (
                    value = vehiculo.companiaSeguro,
                    onValueChange = { viewModel.actualizarCampoVehiculo { c -> c.copy ( companiaSeguro = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text ( "Compañía de seguro")},
                    placeholder = { Text ( "Nombre de la aseguradora")},
                    singleLine = true
                )

                Spacer ( Modifier.height (12.dp))

                OutlinedTextField (
                    value = vehiculo.polizaSeguro,
                    onValueChange = { viewModel.actualizarCampoVehiculo { c -> c.copy ( polizaSeguro = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text ( "Número de póliza")},
                    singleLine = true
                )

                Spacer ( Modifier.height (20.dp))

                // Notes are not singleLine. minLines = 3 reserves three lines of height, and the
                // text can grow beyond that.
                OutlinedTextField (
                    value = vehiculo.notas,
                    onValueChange = { viewModel.actualizarCampoVehiculo { c -> c.copy ( notas = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text ( "Notas")},
                    placeholder = { Text ( "Observaciones adicionales")},
                    minLines = 3
                )

                Spacer ( Modifier.height (32.dp))
            }

            Row (
                modifier = Modifier.fillMaxWidth().then(Modifier.padding(16.dp)),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The button is disabled while guardando is true, so repeated taps cannot start a
                // second save. onVolver is handed to guardarVehiculo instead of being called here.
                Button (
                    onClick = { viewModel.guardarVehiculo(onVolver) },
                    modifier = Modifier.weight(1f),
                    enabled = !estado.guardando,
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors ( containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White )
                ) {
                    // While saving, a 20 dp white spinner replaces the label inside the button.
                    if (estado.guardando) {
                        CircularProgressIndicator ( modifier = Modifier.size (20.dp), color = Color.White )
                    } else {
                        Text ( "Guardar")
                    }
                }
            }
        }
    }

    // The dialog is composed after the Scaffold and only while a field is selected.
    // rememberDatePickerState sits inside this branch, so every opening starts with no day
    // selected rather than the vehicle's current date.
    if (fechaPickerAbierto != null) {
        val datePickerState = rememberDatePickerState()
        DatePickerDialog (
            onDismissRequest = { fechaPickerAbierto = null },
            confirmButton = {
                TextButton ( onClick = {
                    val millis = datePickerState.selectedDateMillis
                    if (millis != null) {
                        // This runs only when a day was chosen; pressing OK with no selection just
                        // closes the dialog. The picker reports the chosen day as UTC midnight in
                        // milliseconds, which formatearFecha reads back in UTC.
                        val fecha = Timestamp ( Date ( millis))
                        // The when has no else branch, so any other value updates nothing. The
                        // dialog still closes right after.
                        when (fechaPickerAbierto) {
                            "vtv" -> viewModel.actualizarCampoVehiculo { c -> c.copy ( vencimientoVtv = fecha) }
                            "seguro" -> viewModel.actualizarCampoVehiculo { c -> c.copy ( vencimientoSeguro = fecha) }
                        }
                    }
                    fechaPickerAbierto = null
                }) { Text ( "OK")}
            },
            dismissButton = {
                TextButton ( onClick = { fechaPickerAbierto = null }) { Text ( "Cancelar")}
            }
        ) {
            // The DatePicker shares datePickerState with the OK button above, which reads
            // selectedDateMillis from it on confirm.
            DatePicker ( state = datePickerState )
        }
    }
}

/**
 * Null gives an empty field. Dates are shown day first with day and month zero-padded, for example
 * "dd/MM/yyyy" as 05/03 plus the four-digit year, using the es-AR locale. Read in UTC, where the date
 * picker puts a picked day's midnight, so the day shows as picked in any zone.
 */
fun formatearFecha ( timestamp: Timestamp?): String {
    if (timestamp == null) return ""
    val lugar = Locale ( "es", "AR")
    // A new formatter is built on every call. SimpleDateFormat keeps mutable state, so a single
    // shared instance would be unsafe across threads.
    val sdf = SimpleDateFormat("dd/MM/yyyy", lugar)
    // For example, a day picked as 5 March is stored as 00:00 UTC. Formatted in a zone at UTC-3,
    // it would read 04/03; formatted in UTC, it reads 05/03.
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(timestamp.toDate())
}
