package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Alta (repuestoId null) o edición de un repuesto. StockViewModel no guarda estado de formulario,
 * así que el repuesto en edición vive en la pantalla; al editar parte del repuesto ya cargado.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RepuestoFormScreen(
    repuestoId: String?,
    viewModel: StockViewModel,
    onBack: () -> Unit
) {
    val estado by viewModel.estado.collectAsState()
    val original = repuestoId?.let { id -> estado.repuestos.find { it.id == id } }
    if (repuestoId != null && original == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    var rep by remember { mutableStateOf(original ?: Repuesto()) }
    // Los números se editan como texto; se leen al guardar (la coma vale como punto decimal).
    var cantidad by remember { mutableStateOf(original?.let { formatearCantidad(it.cantidad) } ?: "") }
    var minima by remember { mutableStateOf(original?.let { formatearCantidad(it.cantidadMinima) } ?: "") }
    var costo by remember { mutableStateOf(original?.let { formatearCantidad(it.precioCosto) } ?: "") }
    var venta by remember { mutableStateOf(original?.let { formatearCantidad(it.precioVenta) } ?: "") }
    var unidadExpandida by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun numero(texto: String) = texto.replace(",", ".").toDoubleOrNull() ?: 0.0

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (repuestoId == null) "Nuevo repuesto" else "Editar repuesto") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Cancelar") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            (error ?: estado.error)?.let {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(it, Modifier.padding(12.dp)) }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CampoRepuesto("Descripción", rep.descripcion) { rep = rep.copy(descripcion = it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CampoRepuesto("Código", rep.codigo, Modifier.weight(1f)) { rep = rep.copy(codigo = it) }
                    CampoRepuesto("Marca", rep.marca, Modifier.weight(1f)) { rep = rep.copy(marca = it) }
                }
                CampoRepuesto("Categoría", rep.categoria) { rep = rep.copy(categoria = it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CampoRepuesto("Cantidad", cantidad, Modifier.weight(1f), KeyboardType.Decimal) { cantidad = it }
                    CampoRepuesto("Stock mínimo", minima, Modifier.weight(1f), KeyboardType.Decimal) { minima = it }
                }
                Box(Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = Repuesto.nombreUnidad(rep.unidad),
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Unidad") },
                        trailingIcon = {
                            IconButton(onClick = { unidadExpandida = true }) { Icon(Icons.Default.ArrowDropDown, "Elegir unidad") }
                        }
                    )
                    DropdownMenu(expanded = unidadExpandida, onDismissRequest = { unidadExpandida = false }) {
                        Repuesto.UNIDADES_TODAS.forEach { u ->
                            DropdownMenuItem(
                                text = { Text(Repuesto.nombreUnidad(u)) },
                                onClick = {
                                    rep = rep.copy(unidad = u)
                                    unidadExpandida = false
                                }
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CampoRepuesto("Precio de costo", costo, Modifier.weight(1f), KeyboardType.Decimal) { costo = it }
                    CampoRepuesto("Precio de venta", venta, Modifier.weight(1f), KeyboardType.Decimal) { venta = it }
                }
                CampoRepuesto("Proveedor", rep.proveedorNombre) { rep = rep.copy(proveedorNombre = it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CampoRepuesto("Teléfono proveedor", rep.proveedorTelefono, Modifier.weight(1f), KeyboardType.Phone) { rep = rep.copy(proveedorTelefono = it) }
                    CampoRepuesto("Contacto", rep.proveedorContacto, Modifier.weight(1f)) { rep = rep.copy(proveedorContacto = it) }
                }
                CampoRepuesto("Ubicación", rep.ubicacion) { rep = rep.copy(ubicacion = it) }
                OutlinedTextField(
                    value = rep.notas,
                    onValueChange = { rep = rep.copy(notas = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notas") },
                    minLines = 3
                )
            }
            Button(
                onClick = {
                    if (rep.descripcion.isBlank()) {
                        error = "La descripción es obligatoria"
                        return@Button
                    }
                    val aGuardar = rep.copy(
                        cantidad = numero(cantidad),
                        cantidadMinima = numero(minima),
                        precioCosto = numero(costo),
                        precioVenta = numero(venta)
                    )
                    if (repuestoId == null) viewModel.crearRepuesto(aGuardar, onBack)
                    else viewModel.actualizarRepuesto(aGuardar, onBack)
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(28.dp)
            ) { Text("Guardar") }
        }
    }
}

@Composable
private fun CampoRepuesto(
    etiqueta: String,
    valor: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    teclado: KeyboardType = KeyboardType.Text,
    onCambio: (String) -> Unit
) {
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        modifier = modifier,
        label = { Text(etiqueta) },
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        singleLine = true
    )
}
