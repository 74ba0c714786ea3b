/*
 * Edits one budget held in PresupuestoFormViewModel. The screen collects the view model's state,
 * asks it to start a blank budget or load an existing one, and turns each field change into a view
 * model call. Apart from each row's quantity text, it keeps no budget data of its own. Three local
 * flags open the client-vehicle dialog, the catalog dialog and the stock sheet, and their picks
 * also go to the view model. Saving hands the caller's onGuardado to vm.guardar.
 */
package com.talretec.crique

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Alta (presupuestoId null) o edición de un presupuesto: cliente y vehículo, ítems del catálogo y
 * repuestos del stock, cantidades y precios, descuento, IVA, notas, validez y totales.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresupuestoFormScreen(
    vm: PresupuestoFormViewModel,
    presupuestoId: String?,
    onBack: () -> Unit,
    onGuardado: (String) -> Unit
) {
    // State is read through a delegate, so any new state the view model emits recomposes the form.
    val estado by vm.estado.collectAsState()
    // These flags decide which picker is shown. Each is set by its button or card and cleared by
    // its picker's callbacks.
    var elegirCliente by remember { mutableStateOf(false) }
    var elegirItem by remember { mutableStateOf(false) }
    var elegirRepuesto by remember { mutableStateOf(false) }

    // This runs on first composition and again whenever presupuestoId changes. The error is
    // cleared before loading, so a message from an earlier load or save does not show over the new
    // budget.
    LaunchedEffect(presupuestoId) {
        vm.limpiarError()
        if (presupuestoId == null) vm.inicializarNuevo() else vm.inicializarEdicion(presupuestoId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (presupuestoId == null) "Nuevo presupuesto" else "Editar presupuesto") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The error card comes before the loading branch, so it stays visible even when no
            // budget could be loaded.
            estado.error?.let {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer) }
            }
            val p = estado.presupuesto
            // While loading, the box shows a spinner. Once loading has ended with no budget, the
            // box is empty and only the error card above can explain why. Returning here also
            // leaves out the save button, so nothing can be saved without a loaded budget.
            if (estado.cargando || p == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (estado.cargando) CircularProgressIndicator()
                }
                return@Column
            }

            // weight(1f) lets this scrolling column take the leftover height, keeping the save
            // button pinned below it instead of scrolling away.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)
            ) {
                Text("Cliente y vehículo", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // The whole card opens the client-and-vehicle picker. A blank clienteId is how the
                // form tells that no client has been chosen yet.
                Card(Modifier.fillMaxWidth().clickable { elegirCliente = true }) {
                    if (p.clienteId.isBlank()) {
                        Text("Elegir cliente y vehículo", Modifier.padding(14.dp), color = MaterialTheme.colorScheme.primary)
                    } else {
                        PresupuestoClienteVehiculoCard(p)
                    }
                }

                Spacer(Modifier.height(20.dp))
                Text("Ítems (${p.items.size})", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                // Each row's callbacks capture its position i, so the view model updates and
                // removes items by index in p.items.
                p.items.forEachIndexed { i, item ->
                    // The key gives each row its own text state, so removing a row resets the ones after it.
                    key(i, item.itemCatalogoId) {
                        ItemPresupuestoFila(
                            item = item,
                            onCantidad = { vm.actualizarCantidadItem(i, it) },
                            onPrecio = { vm.actualizarPrecioUnitarioItem(i, it) },
                            onQuitar = { vm.quitarItem(i) }
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The catalog button opens a dialog that closes after one pick. The stock button
                // opens a sheet that stays open after each pick.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { elegirItem = true }, Modifier.weight(1f)) { Text("Del catálogo") }
                    OutlinedButton(onClick = { elegirRepuesto = true }, Modifier.weight(1f)) { Text("Del stock") }
                }

                Spacer(Modifier.height(20.dp))
                Text("Descuento e IVA", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both chips resend the current descuentoValor with the new type, so switching
                    // keeps the number but changes its meaning. For example, 10 as a percentage
                    // becomes a flat 10.
                    FilterChip(
                        selected = p.descuentoTipo == Presupuesto.DESCUENTO_PORCENTAJE,
                        onClick = { vm.actualizarDescuento(Presupuesto.DESCUENTO_PORCENTAJE, p.descuentoValor) },
                        label = { Text("%") }
                    )
                    FilterChip(
                        selected = p.descuentoTipo == Presupuesto.DESCUENTO_MONTO,
                        onClick = { vm.actualizarDescuento(Presupuesto.DESCUENTO_MONTO, p.descuentoValor) },
                        label = { Text("$") }
                    )
                    // Only digits are kept, so the discount is always a whole number: typing "15a"
                    // sends 15.0. Clearing the field sends 0.0, which is shown again as an empty
                    // field rather than "0".
                    OutlinedTextField(
                        value = if (p.descuentoValor == 0.0) "" else p.descuentoValor.toLong().toString(),
                        onValueChange = { t ->
                            vm.actualizarDescuento(p.descuentoTipo, t.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("Descuento") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The switch only toggles ivaActivo. The label's rate comes from
                    // p.ivaPorcentaje truncated to an integer, so 21.0 shows as 21%.
                    Switch(checked = p.ivaActivo, onCheckedChange = { vm.toggleIva(it) })
                    Spacer(Modifier.size(8.dp))
                    Text("Aplicar IVA ${p.ivaPorcentaje.toInt()}%")
                }

                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = p.notas,
                    onValueChange = { vm.actualizarNotas(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notas") },
                    minLines = 2
                )
                Spacer(Modifier.height(8.dp))
                // Unlike the discount, zero is shown as "0". Clearing the field sends 0 and the
                // field then reads "0", so typing 3 after it gives "03", which parses to 3 and is
                // redisplayed as "3".
                OutlinedTextField(
                    value = p.validezDias.toString(),
                    onValueChange = { t -> vm.actualizarValidez(t.filter { it.isDigit() }.toIntOrNull() ?: 0) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Validez (días)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )

                Spacer(Modifier.height(16.dp))
                // Totals are built from the current p on each recomposition, so they follow every
                // item, discount and IVA change at once.
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    with(PresupuestoTotalesContent(p)) { Content() }
                }
            }

            // vm.guardar receives onGuardado, which takes the budget id. The button is disabled
            // while guardando is set, so taps during a save do not start another one.
            Button(
                onClick = { vm.guardar(onGuardado) },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                enabled = !estado.guardando,
                shape = RoundedCornerShape(28.dp)
            ) {
                if (estado.guardando) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                } else {
                    Text("Guardar presupuesto")
                }
            }
        }
    }

    // The pickers are composed after the Scaffold and only while their flag is set. Closing one
    // removes it, which also drops its local search text or client choice.
    if (elegirCliente) {
        SelectorClienteVehiculoDialog(
            vm = vm,
            onElegido = { c, v -> vm.seleccionarClienteYVehiculo(c, v); elegirCliente = false },
            onCerrar = { elegirCliente = false }
        )
    }
    // The state's hourly rate is passed in, so each listed catalog price is
    // calcularPrecio(valorHora).
    if (elegirItem) {
        SelectorItemCatalogoDialog(
            vm = vm,
            valorHora = estado.valorHora,
            onElegido = { vm.agregarItem(it); elegirItem = false },
            onCerrar = { elegirItem = false }
        )
    }
    // Picking a part adds it but leaves the sheet open; only onCerrar clears the flag.
    if (elegirRepuesto) {
        SelectorRepuestoSheet(
            onSeleccion = { vm.agregarItemRepuesto(it) },
            onCerrar = { elegirRepuesto = false }
        )
    }
}

/**
 * Shows one item row: description, source label, subtotal, delete button, and editable quantity
 * and price. The quantity text is seeded from item.cantidad only when the row first enters
 * composition, since remember has no key; the caller's key decides when that happens again.
 */
@Composable
private fun ItemPresupuestoFila(
    item: ItemPresupuesto,
    onCantidad: (Double) -> Unit,
    onPrecio: (Double) -> Unit,
    onQuitar: () -> Unit
) {
    // Own text, so a decimal quantity such as "1.5" can be typed through "1.".
    var cantidad by remember { mutableStateOf(formatearCantidad(item.cantidad)) }
    Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.descripcion, fontWeight = FontWeight.Medium)
                    Text(
                        if (item.esRepuestoStock()) "Repuesto del stock" else item.categoria,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
                // The subtotal is read from the item, not computed here, so it changes once the
                // view model applies a new quantity or price.
                Text(formatearPrecio(item.subtotal), fontWeight = FontWeight.Bold)
                IconButton(onClick = onQuitar) { Icon(Icons.Default.Delete, "Quitar ${item.descripcion}") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Commas become dots before parsing, so "1,5" sends 1.5. Text that does not parse,
                // such as an empty field, updates only the field and leaves the item's quantity
                // unchanged.
                OutlinedTextField(
                    value = cantidad,
                    onValueChange = { t ->
                        cantidad = t
                        t.replace(",", ".").toDoubleOrNull()?.let(onCantidad)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Cantidad") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // Price works like the discount field: digits only, whole numbers, an empty field
                // sends 0.0, and 0.0 shows as empty.
                OutlinedTextField(
                    value = if (item.precioUnitario == 0.0) "" else item.precioUnitario.toLong().toString(),
                    onValueChange = { t -> onPrecio(t.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Precio unitario") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
        }
    }
}

/** Primero el cliente y después uno de sus vehículos. */
@Composable
private fun SelectorClienteVehiculoDialog(
    vm: PresupuestoFormViewModel,
    onElegido: (Cliente, Vehiculo) -> Unit,
    onCerrar: () -> Unit
) {
    // Both steps share one dialog. While cliente is null the client list is shown; choosing a
    // client sets cliente and switches the same dialog to that client's vehicles.
    var cliente by remember { mutableStateOf<Cliente?>(null) }
    // Clients load once each time the dialog opens. A null value means still loading and is shown
    // as a spinner.
    val clientes by produceState<List<Cliente>?>(null) { value = vm.listarClientes() }
    // This is keyed on cliente, so picking a client restarts the load; with no client the result
    // stays null.
    val vehiculos by produceState<List<Vehiculo>?>(null, cliente) {
        value = cliente?.let { vm.listarVehiculosDe(it.id) }
    }
    // A local copy of cliente lets the branches below use it as non-null.
    val elegido = cliente
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text(if (elegido == null) "Elegir cliente" else "Vehículo de ${elegido.nombreCompleto}") },
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                if (elegido == null) {
                    val lista = clientes
                    when {
                        lista == null -> CircularProgressIndicator()
                        lista.isEmpty() -> Text("Todavía no hay clientes")
                        else -> lista.forEach { c ->
                            Text(c.nombreCompleto, Modifier.fillMaxWidth().clickable { cliente = c }.padding(vertical = 12.dp))
                        }
                    }
                } else {
                    val lista = vehiculos
                    // Each vehicle reads "patente · marca modelo" trimmed at the ends, so "AB123",
                    // "Ford" and an empty modelo give "AB123 · Ford". Tapping one passes client
                    // and vehicle to onElegido, and the caller then closes the dialog.
                    when {
                        lista == null -> CircularProgressIndicator()
                        lista.isEmpty() -> Text("Este cliente no tiene vehículos")
                        else -> lista.forEach { v ->
                            Text(
                                "${v.patente} · ${v.marca} ${v.modelo}".trim(),
                                Modifier.fillMaxWidth().clickable { onElegido(elegido, v) }.padding(vertical = 12.dp)
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } }
    )
}

/**
 * Shows a catalog picker with a search box. The catalog loads once when the dialog opens, and each
 * pick goes to onElegido, which the caller uses to add the item and close the dialog.
 */
@Composable
private fun SelectorItemCatalogoDialog(
    vm: PresupuestoFormViewModel,
    valorHora: Double,
    onElegido: (ItemCatalogo) -> Unit,
    onCerrar: () -> Unit
) {
    var busqueda by remember { mutableStateOf("") }
    val items by produceState<List<ItemCatalogo>?>(null) { value = vm.listarItemsCatalogo() }
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Agregar del catálogo") },
        text = {
            Column {
                OutlinedTextField(
                    value = busqueda,
                    onValueChange = { busqueda = it },
                    label = { Text("Buscar ítem") },
                    singleLine = true
                )
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    val lista = items
                    when {
                        lista == null -> CircularProgressIndicator()
                        lista.isEmpty() -> Text("El catálogo está vacío")
                        else -> lista.filter {
                            busqueda.isBlank() || it.descripcion.contains(busqueda, true) ||
                                    it.codigo.contains(busqueda, true) || it.categoria.contains(busqueda, true)
                        }.forEach { item ->
                            Row(
                                Modifier.fillMaxWidth().clickable { onElegido(item) }.padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(item.descripcion, Modifier.weight(1f))
                                Text(formatearPrecio(item.calcularPrecio(valorHora)))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } }
    )
}
