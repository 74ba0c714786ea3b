/*
 * Renders the detail screen for one work order and turns taps into calls on
 * OrdenTrabajoDetalleViewModel, whose estado flow supplies the order, errors, hourly rate,
 * multipliers and upload flag. Every edit goes through the view model: extras, bitácora entries,
 * photos, final notes and status changes. The screen keeps only local UI state, such as which
 * dialog is open and the text being typed. Finishing an order is a chain of dialogs: a
 * confirmation, then a mandatory payment method, then an optional stock-discount step chosen by
 * the view model. PDF sharing and the WhatsApp message run in a coroutine scope tied to the screen
 * and report failures in a local error card.
 */
package com.talretec.crique

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talretec.crique.ui.theme.CriqueCoral
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Screen entry point, given an order id and a view model; onVolver is invoked only from the back
 * arrow in the top bar. Every section below depends on estado.orden, so until the view model has
 * an order, nothing but an error card can appear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdenTrabajoDetalleScreen(
    otId: String,
    viewModel: OrdenTrabajoDetalleViewModel,
    onVolver: () -> Unit
) {
    // collectAsState recomposes the screen whenever the view model emits a new estado, so every
    // section reads from the latest snapshot.
    val estado by viewModel.estado.collectAsState()
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, which also
    // cancels a PDF or WhatsApp action that is still running.
    val scope = rememberCoroutineScope()

    // The dialog flags survive recomposition but not configuration changes, because plain remember
    // is used rather than rememberSaveable.
    var dialogAgregarExtra by remember { mutableStateOf(false) }
    var dialogFinalizar by remember { mutableStateOf(false) }
    var dialogMetodoCobro by remember { mutableStateOf(false) }
    // Holds the chosen payment method through the whole finishing chain. It is reset to empty when
    // the confirmation is accepted, set by tapping a method card, and read again when the
    // stock-discount dialog confirms, so it must not be cleared between those steps.
    var metodoCobroSeleccionado by remember { mutableStateOf("") }
    // Non-null means the stock-discount dialog is open; the list is the set of parts the view
    // model returned for this order.
    var dialogDescontarStock by remember { mutableStateOf<List<StockOTHelper.RepuestoEnOT>?>(null) }
    // Draft text for a new bitácora entry; it is cleared right after being handed to the view
    // model.
    var entradaNueva by remember { mutableStateOf("") }

    // Estados para los diálogos de fotos
    var fotoAEliminar by remember { mutableStateOf<String?>(null) }
    // URL of the photo shown enlarged; null hides the viewer.
    var verFoto by remember { mutableStateOf<String?>(null) }
    var generandoPdf by remember { mutableStateOf(false) }
    // Errors from the PDF and WhatsApp actions. When set, this takes precedence over estado.error
    // in the error card.
    var mensajeError by remember { mutableStateOf<String?>(null) }

    // Launcher para elegir una imagen y subirla como foto
    val launcherImagen = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { viewModel.subirFoto(it) }
    }

    // Keyed on otId, so inicializar runs on first composition and again only if a different order
    // id arrives, not on every recomposition.
    LaunchedEffect(otId) { viewModel.inicializar(otId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Orden de trabajo") },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { paddingValues ->

        Column(
            modifier = Modifier.padding(paddingValues).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The local message wins over the view model's error. For example, a failed PDF sets
            // mensajeError, which hides estado.error until the next PDF or WhatsApp attempt clears
            // it.
            val error = mensajeError ?: estado.error
            if (error != null) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Text(error, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
            // Everything inside renders only once an order is loaded; a null order leaves at most
            // the error card.
            estado.orden?.let { orden ->
                EstadoOTCard(orden)
                // Items, the bitácora and photos change only while the order is in process.
                val enProceso = orden.estado == OrdenTrabajo.ESTADO_EN_PROCESO
                Text(orden.numeroFormateado(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Card(modifier = Modifier.fillMaxWidth()) { OrdenTrabajoDetalleCard(orden) }

                // ── Trabajos ──
                Text("Trabajos presupuestados", style = MaterialTheme.typography.titleMedium)
                // Budgeted items are read-only in every state; each row shows description,
                // quantity and subtotal.
                orden.itemsPresupuestados.forEach { item ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("${item.descripcion} ×${formatearCantidad(item.cantidad)}", modifier = Modifier.weight(1f))
                        Text(formatearPrecio(item.subtotal), fontWeight = FontWeight.Medium)
                    }
                }
                Text("Trabajos extras", style = MaterialTheme.typography.titleMedium)
                Card(modifier = Modifier.fillMaxWidth()) {
                    // Builds an OrdenTrabajoDetalleCardContent from the order and the view model
                    // and calls its invoke inside the card to list the extra items.
                    with(OrdenTrabajoDetalleCardContent(orden, viewModel)) { invoke() }
                }
                if (enProceso) {
                    // Only flips a flag; the extra selector sheet itself is composed at the end of
                    // this function.
                    OutlinedButton(onClick = { dialogAgregarExtra = true }) { Text("Agregar extra") }
                }
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // The three totals are read from OrdenTrabajo as they are; no arithmetic
                        // is done on this screen.
                        FilaTotal("Presupuestado", formatearPrecio(orden.totalPresupuestado))
                        FilaTotal("Extras", formatearPrecio(orden.totalExtras))
                        FilaTotal("Total", formatearPrecio(orden.totalFinal))
                    }
                }

                // ── Bitácora ──
                Text("Bitácora", style = MaterialTheme.typography.titleMedium)
                if (enProceso) {
                    OutlinedTextField(
                        value = entradaNueva,
                        onValueChange = { entradaNueva = it },
                        label = { Text("Nueva entrada") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The draft is passed as is, blank text included, and cleared immediately
                    // regardless of what the view model does with it.
                    Button(onClick = {
                        viewModel.agregarEntradaBitacora(entradaNueva)
                        entradaNueva = ""
                    }) { Text("Agregar entrada") }
                }
                // sortedWith returns a new list ordered by FechaDescendingComparator and leaves
                // orden.bitacora untouched; delete buttons are passed through only while
                // enProceso.
                orden.bitacora.sortedWith(FechaDescendingComparator()).forEach { entrada ->
                    EntradaBitacoraCard(entrada, enProceso) { viewModel.borrarEntradaBitacora(entrada.id) }
                }

                // ── Fotos ──
                Text("Fotos", style = MaterialTheme.typography.titleMedium)
                // chunked(3) lays the photos out three per row; 7 photos give rows of 3, 3 and 1,
                // and the last row is simply shorter.
                orden.fotos.chunked(3).forEach { fila ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        fila.forEach { url ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // Tapping a thumbnail stores its URL in verFoto, which opens the
                                // enlarged viewer composed below.
                                AsyncImage(
                                    model = url,
                                    contentDescription = "Ver foto",
                                    modifier = Modifier.size(96.dp).clickable { verFoto = url },
                                    contentScale = ContentScale.Crop
                                )
                                if (enProceso) {
                                    // Deletion takes two steps: the URL goes into fotoAEliminar,
                                    // and quitarFoto is called only after the confirmation dialog.
                                    IconButton(onClick = { fotoAEliminar = url }) {
                                        Icon(Icons.Default.Delete, "Eliminar foto")
                                    }
                                }
                            }
                        }
                    }
                }
                // subiendoFoto comes from estado, so this text follows the view model's upload
                // state; nothing here tracks it.
                if (estado.subiendoFoto) Text("Subiendo foto...")
                if (enProceso) {
                    // Opens the system content picker filtered to images. launcherImagen passes
                    // the chosen Uri to subirFoto, and a cancelled pick yields null, which is
                    // ignored.
                    OutlinedButton(onClick = { launcherImagen.launch("image/*") }) { Text("Agregar foto") }
                }

                // ── Notas finales ──
                OutlinedTextField(
                    value = orden.notasFinales,
                    onValueChange = { viewModel.actualizarNotasFinales(it) },
                    label = { Text("Notas finales") },
                    modifier = Modifier.fillMaxWidth()
                )
                // Each keystroke in the field above goes to actualizarNotasFinales; the notes are
                // sent for saving only when this button is pressed. Both the field and the button
                // appear in every state, not only en proceso.
                TextButton(onClick = { viewModel.guardarNotasFinales() }) { Text("Guardar notas") }

                // ── Acciones ──
                if (enProceso) {
                    // Only opens the first confirmation; the finishing itself happens later,
                    // through descontarStockYFinalizar.
                    Button(onClick = { dialogFinalizar = true }, modifier = Modifier.fillMaxWidth()) { Text("Finalizar") }
                }
                // Delivery can be marked only on an order that is already finalized.
                if (orden.estado == OrdenTrabajo.ESTADO_FINALIZADA) {
                    Button(
                        onClick = { viewModel.cambiarEstado(OrdenTrabajo.ESTADO_ENTREGADA) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Marcar como entregada") }
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The flag disables the button and changes its label, so a second
                            // generation cannot start while one is running.
                            generandoPdf = true
                            mensajeError = null
                            try {
                                // A missing workshop throws through error(). It lands in the same
                                // catch as a PDF or sharing failure and shows the same message.
                                val taller = viewModel.obtenerTallerActual() ?: error("Taller no encontrado")
                                val uri = PdfOrdenTrabajoGenerator(context).generarPdf(orden, taller)
                                CompartirHelper.compartirPdf(context, uri, "Orden ${orden.numeroFormateado()}")
                            } catch (e: Exception) {
                                mensajeError = "Error al generar el PDF."
                            }
                            // Reset after the try/catch, so the button is re-enabled whether
                            // generation succeeded or an Exception was caught.
                            generandoPdf = false
                        }
                    },
                    enabled = !generandoPdf,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (generandoPdf) "Generando PDF..." else "Compartir PDF") }
                // The delivery message tells the client the work is done, so it is offered once
                // the order has left "en_proceso".
                if (!enProceso) {
                    Button(
                        onClick = {
                            scope.launch {
                                // Clears any earlier message, so a successful send leaves no stale
                                // error on screen.
                                mensajeError = null
                                try {
                                    val taller = viewModel.obtenerTallerActual() ?: error("Taller no encontrado")
                                    // Any Exception from fetching the workshop or the client
                                    // phone, or from opening the chat, yields the same message.
                                    val telefono = viewModel.obtenerTelefonoActualCliente()
                                    CompartirHelper.abrirChatWhatsApp(context, telefono, CompartirHelper.mensajeWhatsAppOT(orden, taller))
                                } catch (e: Exception) {
                                    mensajeError = "No se pudo abrir WhatsApp."
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Enviar mensaje por WhatsApp") }
                }
            }
        }
    }

    // The sheet is composed only while the flag is set and an order is loaded; closing it goes
    // through onCerrar, which clears the flag.
    if (dialogAgregarExtra) {
        val orden = estado.orden
        if (orden != null) {
            // Catalog picks and manual entries both go to the view model. vehiculoTipo, valorHora
            // and multiplicadores are passed to the sheet unchanged.
            SelectorItemExtraSheet(
                viewModel = viewModel,
                tipoVehiculo = orden.vehiculoTipo,
                valorHora = estado.valorHora,
                multiplicadores = estado.multiplicadores,
                onCerrar = { dialogAgregarExtra = false },
                onSeleccionDesdeCatalogo = { item -> viewModel.agregarItemExtraDeCatalogo(item) },
                onAgregarManual = { desc, precio -> viewModel.agregarItemExtraManual(desc, precio) }
            )
        }
    }

    if (dialogFinalizar) {
        // First step of finishing: Continuar closes this dialog, clears any earlier payment choice
        // and opens the payment-method dialog.
        AlertDialog(
            onDismissRequest = { dialogFinalizar = false },
            confirmButton = {
                TextButton(onClick = {
                    dialogFinalizar = false
                    metodoCobroSeleccionado = ""
                    dialogMetodoCobro = true
                }) { Text("Continuar") }
            },
            dismissButton = {
                TextButton(onClick = { dialogFinalizar = false }) { Text("Cancelar") }
            },
            title = { Text("Finalizar orden de trabajo") },
            text = { Text("¿Está seguro de que desea finalizar esta orden de trabajo?") }
        )
    }

    // Dialog selección método de cobro (obligatorio antes de finalizar)
    if (dialogMetodoCobro) {
        // Second step. Confirm is disabled until a method is picked, and the blank check in
        // onClick repeats that guard. The view model then reports the parts in the order. With
        // none, the order is finished straight away with an empty list; otherwise the list opens
        // the stock-discount dialog.
        AlertDialog(
            onDismissRequest = { dialogMetodoCobro = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (metodoCobroSeleccionado.isBlank()) return@TextButton
                        dialogMetodoCobro = false
                        viewModel.analizarRepuestosParaDescontar { repuestos ->
                            if (repuestos.isEmpty()) {
                                viewModel.descontarStockYFinalizar(emptyList(), metodoCobroSeleccionado)
                            } else {
                                dialogDescontarStock = repuestos
                            }
                        }
                    },
                    enabled = metodoCobroSeleccionado.isNotBlank()
                ) { Text("Confirmar y finalizar") }
            },
            dismissButton = {
                TextButton(onClick = { dialogMetodoCobro = false }) { Text("Cancelar") }
            },
            title = { Text("Método de cobro") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Elegí el método de cobro:", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    // One selectable card per entry of OrdenTrabajo.METODOS_COBRO. Selection works
                    // by string equality with metodoCobroSeleccionado, and the selected card gets
                    // a thicker CriqueCoral border and a tinted background.
                    OrdenTrabajo.METODOS_COBRO.forEach { metodo ->
                        val seleccionado = metodo == metodoCobroSeleccionado
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clickable { metodoCobroSeleccionado = metodo }
                                .border(
                                    width = if (seleccionado) 2.dp else 1.dp,
                                    color = if (seleccionado) CriqueCoral else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                                    shape = RoundedCornerShape(8.dp)
                                ),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = if (seleccionado) CriqueCoral.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surface
                            )
                        ) {
                            Text(metodo, modifier = Modifier.padding(16.dp))
                        }
                    }
                }
            }
        )
    }

    // Diálogo para descontar stock de los repuestos
    val repuestosDialog = dialogDescontarStock
    // Copied to a local val because a delegated var cannot be smart-cast to non-null. Confirming
    // finishes the order with this list and the payment method chosen earlier; cancelling closes
    // the dialog without finishing.
    if (repuestosDialog != null) {
        DescontarStockDialog(
            repuestos = repuestosDialog,
            onConfirmar = {
                viewModel.descontarStockYFinalizar(repuestosDialog, metodoCobroSeleccionado)
                dialogDescontarStock = null
            },
            onCancelar = {
                dialogDescontarStock = null
            }
        )
    }

    // Confirmación para eliminar foto
    if (fotoAEliminar != null) {
        // Shown while fotoAEliminar is set. Both buttons and outside dismissal clear it, and only
        // Eliminar calls quitarFoto.
        AlertDialog(
            onDismissRequest = { fotoAEliminar = null },
            confirmButton = {
                TextButton(onClick = {
                    fotoAEliminar?.let { viewModel.quitarFoto(it) }
                    fotoAEliminar = null
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { fotoAEliminar = null }) { Text("Cancelar") }
            },
            title = { Text("Eliminar foto") },
            text = { Text("¿Está seguro de eliminar esta foto?") }
        )
    }

    // Visor de foto ampliada
    val urlGrande = verFoto
    // Copied to urlGrande for the same smart-cast reason. The image is fitted inside a
    // fixed-height box, so the whole frame stays visible.
    if (urlGrande != null) {
        AlertDialog(
            onDismissRequest = { verFoto = null },
            confirmButton = {
                TextButton(onClick = { verFoto = null }) { Text("Cerrar") }
            },
            title = { Text("Foto") },
            text = {
                AsyncImage(
                    model = urlGrande,
                    contentDescription = "Foto",
                    modifier = Modifier.fillMaxWidth().height(400.dp),
                    contentScale = ContentScale.Fit
                )
            }
        )
    }
}

// ── Entrada de bitacora ───────────────────────────────────────────────────────

@Composable
private fun EntradaBitacoraCard(
    entrada: EntradaBitacora,
    puedeEditar: Boolean,
    onBorrar: () -> Unit
) {
    // The card holds the entry text and a metadata line on the left, with an optional delete
    // button on the right.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row {
                Column(modifier = Modifier.weight(1f)) {
                    Text(entrada.texto, style = MaterialTheme.typography.bodyMedium)
                    // fecha is nullable; without it, the metadata line shows only the mechanic's
                    // name.
                    val fecha = entrada.fecha?.toDate()
                    // Collects the date, formatted as dd/MM/yyyy HH:mm in the Spanish (Argentina)
                    // locale, and the mechanic name if it is not blank. They are joined with " ·
                    // ", and with neither present no metadata line is drawn.
                    val meta = buildList {
                        if (fecha != null) add(
                            SimpleDateFormat(
                                "dd/MM/yyyy HH:mm",
                                Locale("es", "AR")
                            ).format(fecha)
                        )
                        if (entrada.mecanicoNombre.isNotBlank()) add(entrada.mecanicoNombre)
                    }
                    if (meta.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            meta.joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                        )
                    }
                }
                // The delete button appears only when the caller allows editing, which the screen
                // ties to the order being en proceso.
                if (puedeEditar) {
                    IconButton(onClick = onBorrar) {
                        Icon(Icons.Default.Close, null)
                    }
                }
            }
        }
    }
}

// ── Estado ────────────────────────────────────────────────────────────────────

@Composable
private fun EstadoOTCard(orden: OrdenTrabajo) {
    // Destructures the (background, text) pair for the order's state. The "Estado" label uses the
    // text color at 70% alpha, and the state name uses it at full strength.
    val (bgColor, textColor) = coloresEstadoOT(orden.estado)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = bgColor)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Estado",
                color = textColor.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelMedium
            )
            // nombreEstado turns the stored state code into its display name.
            Text(
                text = OrdenTrabajo.nombreEstado(orden.estado),
                color = textColor,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Matches the raw state strings, and any other value, including an unknown or empty code, falls to
 * the else pair. Each pair is (background, text).
 */
@Composable
private fun coloresEstadoOT(estado: String): Pair<Color, Color> = when (estado) {
    "en_proceso" -> Pair(Color(0xFFFFE0B2), Color(0xFFE65100))
    "finalizada" -> Pair(Color(0xFFC8E6C9), Color(0xFF1B5E20))
    "entregada"  -> Pair(Color(0xFFA5D6A7), Color(0xFF1B5E20))
    else -> Pair(Color(0xFFEEEEEE), Color(0xFF555555))
}

/**
 * Label/value row used in the totals card. The label is always onPrimaryContainer, and the value
 * is too unless colorValor is overridden, so the row suits a primaryContainer background.
 */
@Composable
fun FilaTotal(etiqueta: String, valor: String, colorValor: Color = MaterialTheme.colorScheme.onPrimaryContainer) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(etiqueta, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text(valor, color = colorValor, fontWeight = FontWeight.Medium)
    }
}

