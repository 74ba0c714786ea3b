package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Detalle de un repuesto de la lista de StockViewModel: su stock (StockDetalle), ajuste de entrada
 * y salida, precios y margen (RepuestoDetalleContent), datos y movimientos; editar y borrar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RepuestoDetalleScreen(
    repuestoId: String,
    stockViewModel: StockViewModel,
    onBack: () -> Unit,
    onEditarClick: () -> Unit
) {
    val estado by stockViewModel.estado.collectAsState()
    val rep = estado.repuestos.find { it.id == repuestoId }
    val context = LocalContext.current
    val authRepo = remember { AuthRepository(context.applicationContext) }
    val movimientoRepo = remember { MovimientoStockRepository() }
    var movimientos by remember { mutableStateOf<List<MovimientoStock>?>(emptyList()) }
    var ajuste by remember { mutableStateOf("1") }
    var confirmarBorrado by remember { mutableStateOf(false) }

    // Los movimientos se vuelven a leer cuando cambia el stock del repuesto.
    LaunchedEffect(repuestoId, rep?.cantidad) {
        val usuario = authRepo.getCurrentUser() ?: return@LaunchedEffect
        val tallerId = when (val r = authRepo.resolverTallerDelUsuario(usuario.uid, usuario.email ?: "")) {
            is ResultadoResolucion.DuenoExistente -> r.taller.id
            is ResultadoResolucion.EmpleadoExistente -> r.taller.id
            else -> return@LaunchedEffect
        }
        movimientos = movimientoRepo.listarMovimientosDeRepuesto(tallerId, repuestoId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(rep?.descripcion ?: "Repuesto") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                },
                actions = {
                    if (rep != null) {
                        IconButton(onClick = onEditarClick) { Icon(Icons.Default.Edit, "Editar repuesto") }
                        IconButton(onClick = { confirmarBorrado = true }) { Icon(Icons.Default.Delete, "Borrar repuesto") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        if (rep == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (estado.cargando) CircularProgressIndicator() else Text("Repuesto no encontrado")
            }
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(Modifier.fillMaxWidth()) { StockDetalle(rep.sinStock(), rep.stockBajo(), rep) }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = ajuste,
                    onValueChange = { ajuste = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Cantidad a ajustar") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                val delta = ajuste.replace(",", ".").toDoubleOrNull() ?: 0.0
                OutlinedButton(onClick = { stockViewModel.ajustarStock(rep.id, delta) }) { Text("Entrada") }
                OutlinedButton(onClick = { stockViewModel.ajustarStock(rep.id, -delta) }) { Text("Salida") }
            }
            estado.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)
            ) { with(RepuestoDetalleContent(rep)) { invoke() } }

            listOf(
                "Código" to rep.codigo,
                "Categoría" to rep.categoria,
                "Marca" to rep.marca,
                "Proveedor" to listOf(rep.proveedorNombre, rep.proveedorContacto, rep.proveedorTelefono)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                "Ubicación" to rep.ubicacion,
                "Notas" to rep.notas
            ).filter { it.second.isNotBlank() }.forEach { (etiqueta, valor) -> Text("$etiqueta: $valor") }

            Column {
                SeccionTituloDet("Movimientos")
                if (movimientos == null) Text("No se pudieron cargar los movimientos", color = MaterialTheme.colorScheme.error)
                if (movimientos?.isEmpty() == true) Text("Sin movimientos")
                movimientos?.forEach { m ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(MovimientoStock.nombreMotivo(m.motivo))
                            if (m.descripcionMotivo.isNotBlank()) {
                                Text(m.descripcionMotivo, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Text("${m.cantidadFormateada()} ${Repuesto.nombreUnidadCorto(rep.unidad)}")
                    }
                }
            }
        }
    }

    if (confirmarBorrado && rep != null) {
        AlertDialog(
            onDismissRequest = { confirmarBorrado = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmarBorrado = false
                    stockViewModel.borrarRepuesto(rep.id)
                    onBack()
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { confirmarBorrado = false }) { Text("Cancelar") } },
            title = { Text("Borrar repuesto") },
            text = { Text("¿Borrar ${rep.descripcion} del stock?") }
        )
    }
}
