/*
 * Shows one presupuesto (budget) and drives its workflow. formViewModel loads the record for the
 * given id, and this screen renders whatever its estado flow holds: a spinner while loading, a
 * not-found text, or the full detail. From the detail the user can send a WhatsApp message, share
 * a generated PDF, advance or reject the state, register a payment or delete the record. Every
 * state-changing action goes through listaViewModel and then asks formViewModel to load the same
 * id again, so the screen shows the new state. Dialog visibility, the PDF progress flag and the
 * error text are local remembered state, not view-model state.
 */
package com.talretec.crique

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

// Pantalla de detalle y workflow de un presupuesto.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresupuestoDetalleScreen(
    presupuestoId: String,
    formViewModel: PresupuestoFormViewModel,
    listaViewModel: PresupuestosViewModel,
    onVolver: () -> Unit,
    onEditar: () -> Unit
) {
    // Collecting the flow as Compose state makes every new emission recompose the whole screen,
    // including the top bar, the body and the dialogs below.
    val estado by formViewModel.estado.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These flags live in remember, so they survive recompositions but are lost when the
    // composable leaves composition or the configuration changes; each dialog block at the end of
    // the function renders only while its flag is true.
    var dialogBorrar    by remember { mutableStateOf(false) }
    var dialogRechazar  by remember { mutableStateOf(false) }
    var dialogCobro     by remember { mutableStateOf(false) }
    var generandoPdf    by remember { mutableStateOf(false) }
    var mensajeError    by remember { mutableStateOf<String?>(null) }

    // Cargar al entrar
    LaunchedEffect(presupuestoId) {
        // Keyed on presupuestoId, so this runs on first composition and again only if the id
        // changes, cancelling any load still running for the previous id.
        formViewModel.inicializarEdicion(presupuestoId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val p = estado.presupuesto
                    Column {
                        // While estado.presupuesto is still null during loading, the title shows a
                        // dash and an empty subtitle rather than failing.
                        Text(
                            p?.numeroFormateado() ?: "—",
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            p?.clienteNombre ?: "",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.Default.Close, "Volver")
                    }
                },
                actions = {
                    val p = estado.presupuesto
                    if (!estado.cargando && p != null) {
                        // Edit is offered only when the record says it can still be edited; the
                        // overflow menu with Eliminar appears for any loaded record, whatever its
                        // state.
                        if (p.puedeEditarse()) {
                            // Botón Editar
                            IconButton(onClick = onEditar) {
                                Icon(Icons.Default.Edit, "Editar")
                            }
                        }
                        // Menú overflow
                        var menuExpandido by remember { mutableStateOf(false) }
                        Box {
                            IconButton(onClick = { menuExpandido = true }) {
                                Icon(Icons.Default.MoreVert, "Más opciones")
                            }
                            DropdownMenu(
                                expanded = menuExpandido,
                                onDismissRequest = { menuExpandido = false }
                            ) {
                                // Choosing Eliminar only closes the menu and raises the
                                // confirmation flag; nothing is deleted until the dialog's confirm
                                // button is pressed.
                                DropdownMenuItem(
                                    text = { Text("Eliminar", color = MaterialTheme.colorScheme.error) },
                                    leadingIcon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) },
                                    onClick = { menuExpandido = false; dialogBorrar = true }
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        if (estado.cargando) {
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            // Leaves the Scaffold content lambda early so no detail content is composed while
            // loading; the dialogs after the Scaffold are still evaluated.
            return@Scaffold
        }

        val p = estado.presupuesto
        // Reached only after loading has finished with no record, so a missing or deleted id gets
        // a message instead of an endless spinner.
        if (p == null) {
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("No se encontró el presupuesto")
            }
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // ── Mensaje de error ──────────────────────────────
            if (mensajeError != null) {
                // The error card sits above the scrolling column, so it stays visible however far
                // the user has scrolled.
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Text(
                        mensajeError ?: "",
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer
                    )
                }
            }

            // Contenido scrollable
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // ── Botón principal: mensaje por WhatsApp ──
                Button(
                    onClick = {
                        scope.launch {
                            // Clears any previous error first, so a failed attempt followed by a
                            // successful one leaves no stale message on screen.
                            mensajeError = null
                            try {
                                // Keeps only the digits of the stored phone, e.g. "(011) 15-4444"
                                // becomes "011154444", which is then appended after a fixed "54"
                                // in the link.
                                val tel = p.clienteTelefono.filter { it.isDigit() }
                                // Greets by the first word of the client name, e.g. "Juan Pérez"
                                // gives "Juan"; a name with no space is used whole.
                                val nombre = p.clienteNombre.substringBefore(" ")
                                val msg = "Hola $nombre! Te adjunto el presupuesto N°${p.numero} de ${formatearPrecio(p.totalFinal)} por ${p.modeloDispositivo}. Avisame cualquier duda"
                                // The message is percent-encoded so spaces, accents and the "N°"
                                // sign survive as a query parameter.
                                val uri = Uri.parse("https://wa.me/54$tel?text=${Uri.encode(msg)}")
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                // If no app can handle the chat link, the store page for the app
                                // is opened instead; if that also fails to start, the exception
                                // falls into the catch and only the error card is shown.
                                if (intent.resolveActivity(context.packageManager) != null) {
                                    context.startActivity(intent)
                                } else {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"))
                                    )
                                }
                            } catch (e: Exception) {
                                mensajeError = "No se pudo abrir WhatsApp."
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF25D366),
                        contentColor = Color.White
                    )
                ) {
                    Text("Enviar mensaje por WhatsApp")
                }

                // ── Botón: compartir PDF ─────────
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        // Generar PDF en background y compartir por intent
                        scope.launch {
                            // Setting this first disables the button and swaps its content for a
                            // spinner, which blocks a second tap while a PDF is being generated.
                            generandoPdf = true
                            mensajeError = null
                            try {
                                // A missing taller is turned into an exception with error(), so it
                                // ends in the same catch and shows the same storage message as a
                                // failure while writing the PDF.
                                val taller = formViewModel.obtenerTallerActual() ?: error("Taller no encontrado")
                                // The generator gets the captured p, i.e. the record as it was at
                                // the last recomposition, together with the current taller, and
                                // returns a Uri that is passed straight to the share helper.
                                val uri = PdfPresupuestoGenerator(context).generarPdf(p, taller)
                                CompartirHelper.compartirPdf(context, uri, "Presupuesto N°${p.numeroFormateado()}")
                                // The flag is reset on both the success path and the failure path,
                                // so the button never stays disabled after an attempt.
                                generandoPdf = false
                            } catch (e: Exception) {
                                generandoPdf = false
                                mensajeError = "Error al generar el PDF. Verificá que haya espacio disponible."
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !generandoPdf,
                    shape = RoundedCornerShape(20.dp)
                ) {
                    if (generandoPdf) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp,
                            color = Color(0xFF25D366)
                        )
                        Spacer(Modifier.width(8.dp))
                    } else {
                        Icon(
                            imageVector = Icons.Default.PictureAsPdf,
                            contentDescription = null,
                            tint = Color(0xFF1976D2),
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(if (generandoPdf) "Generando PDF..." else "Compartir PDF")
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "Tip: enviá primero el mensaje y después compartí el PDF al mismo chat",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.50f),
                    style = MaterialTheme.typography.labelSmall
                )

                Spacer(Modifier.height(20.dp))
                // The card decides which transition comes next; this screen only decides how each
                // transition is carried out.
                EstadoActualCard(
                    presupuesto = p,
                    onAvanzar = { siguienteEstado ->
                        if (siguienteEstado == "cobrado") {
                            // Moving to "cobrado" needs a method, an amount and notes, so it opens
                            // the payment dialog instead of changing the state directly.
                            dialogCobro = true
                        } else {
                            // After asking the list view model to change the state, the record is
                            // loaded again so estado, and with it this card, reflect the new
                            // state.
                            listaViewModel.cambiarEstado(p.id, siguienteEstado)
                            scope.launch { formViewModel.inicializarEdicion(p.id) }
                        }
                    },
                    onRechazar = { dialogRechazar = true }
                )
                Spacer(Modifier.height(16.dp))

                // ── Info dispositivo ──────────────────────────────
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(p.modeloDispositivo, fontWeight = FontWeight.Medium)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // ── Ítems ─────────────────────────────────────────
                Text("Ítems (${p.items.size})", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Card(modifier = Modifier.fillMaxWidth()) {
                    // One FilaItemDet row per item in stored order; an empty list leaves an empty
                    // card under the "Ítems (0)" heading.
                    Column(Modifier.padding(16.dp)) { p.items.forEach { FilaItemDet(it) } }
                }

                // ── Ítems extra (trabajos agregados en OT) ────────
                if (p.tieneExtras && p.itemsExtras.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                            tint = Color(0xFFE65100),
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.size(6.dp))
                        Text(
                            "Trabajos extras de la reparación (${p.itemsExtras.size})",
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.titleMedium,
                            color = Color(0xFFE65100)
                        )
                    }
                    Text(
                        "Estos trabajos se agregaron durante la reparación en la orden de trabajo",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)
                    ) {
                        Column(Modifier.padding(16.dp)) { p.itemsExtras.forEach { FilaItemDet(it) } }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // ── Total ─────────────────────────────────────────
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    Column(Modifier.padding(16.dp)) {
                        // Only totalFinal is shown; no subtotal or extras breakdown is computed
                        // here.
                        FilaTotalDet("Total", formatearPrecio(p.totalFinal))
                    }
                }

                // ── Notas ─────────────────────────────────────────
                if (p.notas.isNotBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Text("Notas", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
                            Spacer(Modifier.height(4.dp))
                            Text(p.notas, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }

                // ── Datos de cobro ────────────────────────────────
                if (p.notasCobro.isNotBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFE8F5E9)
                        )
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text("Datos de cobro", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
                            Spacer(Modifier.height(4.dp))
                            Text(p.notasCobro, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }

                Spacer(Modifier.height(32.dp))
            }
        }
    }

    // ── Dialogs ───────────────────────────────────────────────

    // Eliminar
    if (dialogBorrar) {
        // The id is taken once when the dialog composes; the empty-string fallback is what the
        // isNotBlank check below guards against.
        val idP = estado.presupuesto?.id ?: ""
        // Confirming deletes only when an id exists, then closes the dialog and leaves the screen
        // through onVolver in either case.
        AlertDialog(
            onDismissRequest = { dialogBorrar = false },
            confirmButton = {
                TextButton(onClick = {
                    if (idP.isNotBlank()) listaViewModel.borrarPresupuesto(idP)
                    dialogBorrar = false
                    onVolver()
                }) { Text("Eliminar", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { dialogBorrar = false }) { Text("Cancelar") } },
            title = { Text("Eliminar presupuesto") },
            text = { Text("¿Seguro que querés eliminar este presupuesto? Esta acción no se puede deshacer.") }
        )
    }

    // Rechazar
    if (dialogRechazar) {
        // Confirming reads estado.presupuesto at click time rather than a value captured earlier,
        // then sets "rechazado" and reloads the record as the other transitions do.
        AlertDialog(
            onDismissRequest = { dialogRechazar = false },
            confirmButton = {
                TextButton(onClick = {
                    val actual = estado.presupuesto
                    if (actual != null) {
                        listaViewModel.cambiarEstado(actual.id, "rechazado")
                        scope.launch { formViewModel.inicializarEdicion(actual.id) }
                    }
                    dialogRechazar = false
                }) { Text("Rechazar", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { dialogRechazar = false }) { Text("Cancelar") } },
            title = { Text("Rechazar presupuesto") },
            text = { Text("¿Marcar este presupuesto como rechazado?") }
        )
    }

    // Cobro
    if (dialogCobro) {
        // If the record is null while the flag is set, nothing is shown and dialogCobro stays true
        // until a record is present.
        val presupActual = estado.presupuesto
        if (presupActual != null) {
            // On confirm the payment is registered, the dialog is closed and the record is
            // reloaded; cancelling only closes the dialog.
            CobroDialog(
                presupuesto = presupActual,
                onConfirmar = { metodo, monto, notas ->
                    listaViewModel.registrarCobro(presupActual.id, metodo, monto, notas)
                    dialogCobro = false
                    scope.launch { formViewModel.inicializarEdicion(presupActual.id) }
                },
                onCancelar = { dialogCobro = false }
            )
        }
    }
}

// ── Estado actual con botón avanzar ──────────────────────────

@Composable
private fun EstadoActualCard(
    presupuesto: Presupuesto,
    onAvanzar: (String) -> Unit,
    onRechazar: () -> Unit
) {
    // coloresEstado returns a background and foreground pair for each known state string; any
    // unknown string gets the same grey pair as "borrador".
    val (bg, fg) = coloresEstado(presupuesto.estado)
    // A null result means there is no further state to move to, and no advance button is drawn.
    val siguiente = Presupuesto.siguienteEstado(presupuesto.estado)
    val estaCerrado = presupuesto.estaCerrado()

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = bg)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Estado actual",
                color = fg.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                Presupuesto.nombreEstado(presupuesto.estado),
                color = fg,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )

            // A closed record shows only its state name, with no advance and no reject buttons.
            if (!estaCerrado) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Botón avanzar estado
                    if (siguiente != null) {
                        // Maps the target state to a button label, e.g. "listo_entrega" gives
                        // "Listo para entregar"; any other target such as "en_reparacion" falls
                        // back to "Avanzar".
                        val label = when (siguiente) {
                            "enviado"       -> "Marcar enviado"
                            "listo_entrega" -> "Listo para entregar"
                            "cobrado"       -> "Registrar cobro"
                            "aprobado"      -> "Cliente aprobó"
                            else -> "Avanzar"
                        }
                        // weight(1f) lets the advance button take the row's spare width, while the
                        // reject button keeps its natural size.
                        Button(
                            onClick = { onAvanzar(siguiente) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(20.dp)
                        ) {
                            Text(label)
                        }
                    }
                    // Botón rechazar
                    if (presupuesto.estado == "borrador" ||
                        presupuesto.estado == "enviado") {
                        OutlinedButton(
                            onClick = onRechazar,
                            shape = RoundedCornerShape(20.dp)
                        ) {
                            Text("Rechazar")
                        }
                    }
                }
            }
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────

@Composable
private fun coloresEstado(estado: String): Pair<Color, Color> = when (estado) {
    "borrador"       -> Pair(Color(0xFFEEEEEE), Color(0xFF555555))
    "enviado"        -> Pair(Color(0xFFBBDEFB), Color(0xFF0D47A1))
    "aprobado"       -> Pair(Color(0xFFC8E6C9), Color(0xFF1B5E20))
    "en_reparacion"  -> Pair(Color(0xFFFFE0B2), Color(0xFFE65100))
    "listo_entrega"  -> Pair(Color(0xFFFFF59D), Color(0xFFF57F17))
    "cobrado"        -> Pair(Color(0xFFA5D6A7), Color(0xFF1B5E20))
    "rechazado"      -> Pair(Color(0xFFFFCDD2), Color(0xFFB71C1C))
    else             -> Pair(Color(0xFFEEEEEE), Color(0xFF555555))
}

/**
 * Draws one item row: the description with quantity × unit price below it on the left, and the
 * item's own subtotal on the right. Both the extras list and the regular list use it.
 */
@Composable
private fun FilaItemDet(item: ItemPresupuesto) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.descripcion, fontWeight = FontWeight.Medium)
            // Quantity and price are formatted by separate helpers, so quantity and money can
            // follow different number rules.
            Text("${formatearCantidad(item.cantidad)} × ${formatearPrecio(item.precioUnitario)}", style = MaterialTheme.typography.bodySmall)
        }
        // The item's subtotal field is shown as stored; it is not recalculated from quantity and
        // unit price here.
        Text(formatearPrecio(item.subtotal), fontWeight = FontWeight.Medium)
    }
}

/**
 * Draws a label and a value pushed to opposite edges by SpaceBetween, both in onPrimaryContainer,
 * so it is meant to sit on a primaryContainer background like the total card above.
 */
@Composable fun FilaTotalDet(label: String, valor: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text(valor, color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Medium)
    }
}

