/*
 * Renders the form for creating or editing a catalog item held in the view model's state.
 * ItemFormScreen collects estado from CatalogoViewModel and shows a spinner until itemEnEdicion is
 * non-null. Every edit goes through actualizarCampoItem with a copy lambda, so the form never
 * keeps item data itself; only the two dropdown flags and HorasField's typed text live in
 * remembered local state. Which price field appears depends on tipoCobro, and choosing repuesto in
 * the type segments forces a fixed price. Guardar hands onVolver to guardarItem and stays disabled
 * while estado.guardando is true.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemFormScreen(
    viewModel         : CatalogoViewModel,
    onVolver          : () -> Unit
) {
    // collectAsState recomposes the screen on each new estado, so item and every field below
    // always read the latest copy held by the view model.
    val estado by viewModel.estado.collectAsState()
    // While no item is being edited, a centred spinner is drawn and the function returns early, so
    // item is non-null in all the code after this.
    val item   = estado.itemEnEdicion ?: run {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(12.dp))
                Text("Preparando formulario...")
            }
        }
        return
    }

    // These flags are remembered only in this composition and are not stored in the view model, so
    // both menus start closed whenever the screen re-enters composition.
    var categoriaExpandida by remember { mutableStateOf(false) }
    var unidadExpandida    by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title          = { itemFormTitle(estado) },
                navigationIcon = { itemFormNavigation(viewModel, onVolver) },
                colors         = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        Column(
            modifier            = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Error
            if (estado.error != null) {
                // The error card sits in the outer column, above the scrolling one, so it stays
                // visible however far the form is scrolled.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    colors   = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    errorMessage(viewModel, estado)
                }
            }

            // Formulario scrollable
            Column(
                modifier            = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // ── Segmented Buttons tipo ──────────────────────────────────
                Text(
                    "Tipo",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                )
                Spacer(Modifier.height(6.dp))
                // The row's scope is what lets tipoSegments place SegmentedButton children, which
                // is why tipoSegments is declared as an extension on it.
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    tipoSegments(item, viewModel)
                }

                Spacer(Modifier.height(20.dp))

                // ── Descripción ─────────────────────────────────────────────
                OutlinedTextField(
                    value         = item.descripcion,
                    onValueChange = { v -> viewModel.actualizarCampoItem { it.copy(descripcion = v) } },
                    modifier      = Modifier.fillMaxWidth(),
                    label         = { Text("Descripción") },
                    placeholder   = {
                        Text(if (item.tipo == "mano_obra") "Descripción del trabajo" else "Descripción del ítem")
                    }
                )

                Spacer(Modifier.height(12.dp))

                // ── Código y Categoría ──────────────────────────────────────
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment     = Alignment.Top
                ) {
                    // The weights 0.6 and 1 split the row left after the 8 dp gap in a 0.6 to 1
                    // ratio, so the code field gets 37.5% and the category box 62.5%.
                    OutlinedTextField(
                        value         = item.codigo,
                        onValueChange = { v -> viewModel.actualizarCampoItem { it.copy(codigo = v) } },
                        modifier      = Modifier.weight(0.6f),
                        label         = { Text("Código") },
                        singleLine    = true
                    )
                    Box(modifier = Modifier.weight(1f)) {
                        // The field is read-only with a no-op onValueChange, so the dropdown is
                        // the only way to change categoria; a blank categoria shows the word
                        // Categoría as its value.
                        OutlinedTextField(
                            value         = item.categoria.ifBlank { "Categoría" },
                            onValueChange = {},
                            modifier      = Modifier.fillMaxWidth(),
                            readOnly      = true,
                            label         = { Text("Categoría") },
                            trailingIcon  = { categoriaIcon(categoriaExpandida) { categoriaExpandida = it } }
                        )
                        // Placing the menu in the same Box as the field anchors it under the
                        // category field rather than elsewhere in the row.
                        DropdownMenu(
                            expanded         = categoriaExpandida,
                            onDismissRequest = { categoriaExpandida = false }
                        ) {
                            categoriaOptions(viewModel) { categoriaExpandida = it }
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))

                // ── Modo de cobro (solo mano de obra) ───────────────────────
                if (item.tipo == "mano_obra") {
                    // The charge-mode choice is drawn only for tipo mano_obra, but the price block
                    // below checks tipoCobro alone, whatever the tipo.
                    Text(
                        "¿Cómo se cobra?",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier          = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each radio writes a literal string into tipoCobro, and the price block
                        // compares against the same literal precio_fijo.
                        RadioButton(
                            selected = item.tipoCobro == "precio_fijo",
                            onClick  = { viewModel.actualizarCampoItem { it.copy(tipoCobro = "precio_fijo") } }
                        )
                        Text("Precio fijo")
                    }
                    Row(
                        modifier          = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = item.tipoCobro == "por_horas",
                            onClick  = { viewModel.actualizarCampoItem { it.copy(tipoCobro = "por_horas") } }
                        )
                        Text("Por horas trabajadas")
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // ── Precio ───────────────────────────────────────────────────
                if (item.tipoCobro == "precio_fijo") {

                    // Only tipoCobro equal to precio_fijo takes this branch; any other value,
                    // including an empty or unrecognised one, shows HorasField.
                    PrecioFijoField(viewModel, item)

                } else {
                    // hora
                    HorasField(viewModel, item, estado)
                }
                Spacer(Modifier.height(20.dp))

                // ── Precio unitario ──────────────────────────────────────────
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(12.dp),
                    colors   = CardDefaults.cardColors(
                        containerColor = if (item.esPrecioUnitario)
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                        else MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    // The card tint above follows esPrecioUnitario, so flipping the switch inside
                    // also changes the card's colour on the next recomposition.
                    precioUnitarioBlock(item, viewModel)
                }

                Spacer(Modifier.height(20.dp))

                // ── Unidad ────────────────────────────
                Box(modifier = Modifier.fillMaxWidth()) {
                    // unidadBlock receives the open flag and a setter instead of remembering its
                    // own, so the menu state stays owned by ItemFormScreen.
                    unidadBlock(viewModel, item, unidadExpandida) { unidadExpandida = it }
                }

                Spacer(Modifier.height(20.dp))

                // ── Notas ────────────────────────────────────────────────────
                OutlinedTextField(
                    value         = item.notas,
                    onValueChange = { v -> viewModel.actualizarCampoItem { it.copy(notas = v) } },
                    modifier      = Modifier.fillMaxWidth(),
                    label         = { Text("Notas") },
                    placeholder   = { Text("Opcional") },
                    minLines      = 3
                )

                Spacer(Modifier.height(32.dp))
            }

            // ── Botones fijos abajo ──────────────────────────────────────────
            Row(
                modifier              = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment     = Alignment.Top
            ) {

                // Guardar
                Button(
                    onClick  = { viewModel.guardarItem(onVolver) },
                    modifier = Modifier.weight(1f),
                    enabled  = !estado.guardando,
                    shape    = RoundedCornerShape(28.dp),
                    colors   = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor   = Color.White
                    )
                ) {
                    // While guardando is true the label becomes a spinner and the button is
                    // disabled, so further taps cannot call guardarItem until the flag clears.
                    if (estado.guardando) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    } else {
                        Text("Guardar")
                    }
                }
            }
        }
    }
}

// ── Formato de precio ───────────────────────────────────────────────────────
fun formatearPrecio(precio: Double): String {
    // A new formatter is built on each call, using Argentine Spanish currency format with no
    // decimals, so 12500.0 prints with a dot as the thousands separator and any fraction is
    // rounded away.
    val formato = NumberFormat.getCurrencyInstance(Locale("es", "AR")).apply {
        maximumFractionDigits = 0
    }
    return formato.format(precio)
}


// ── Campos por tipo de cobro ────────────────────────────────────────
@Composable
private fun PrecioFijoField(
    viewModel: CatalogoViewModel,
    item: ItemCatalogo,
) {
    // A stored 0.0 shows as an empty field, and any other value is truncated to a whole number.
    // Input keeps only digits, so typing 1.500 stores 1500.0, and clearing the field turns the
    // empty string into null and stores 0.0.
    OutlinedTextField(
        value         = if (item.precioFijo == 0.0) "" else item.precioFijo.toLong().toString(),
        onValueChange = { input ->
            val soloNumeros    = input.filter { it.isDigit() }
            val precioNumerico = soloNumeros.toDoubleOrNull() ?: 0.0
            viewModel.actualizarCampoItem { it.copy(precioFijo = precioNumerico) }
        },
        modifier        = Modifier.fillMaxWidth(),
        label           = { Text("Precio") },
        prefix          = { Text("$ ") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine      = true
    )
}

/**
 * The texto state is remembered per composition and starts empty, so it only holds text typed
 * since the field appeared.
 */
@Composable
private fun HorasField(
    viewModel: CatalogoViewModel,
    item: ItemCatalogo,
    estado: CatalogoEstado
) {
    // A comma is read as the decimal point, so "1,5" stores 1.5. Input that does not parse stores
    // 0.0, and 0.0 renders as an empty field. The typed text stays while it reads as the stored
    // hours, so "1," can go on to "1,5".
    var texto by remember { mutableStateOf("") }
    // Trace for an item opened with 2.5 hours: texto is empty, which does not parse and so does
    // not match 2.5, and 2.5 is not 0.0, so the field shows 2.5 from Double.toString with a dot.
    // After the user types 1,5, the text parses to 1.5, which matches the stored hours, so 1,5
    // stays as typed.
    OutlinedTextField(
        value           = if (texto.replace(",", ".").toDoubleOrNull() == item.horasTrabajo) texto
                          else if (item.horasTrabajo == 0.0) "" else item.horasTrabajo.toString(),
        onValueChange   = { input ->
            texto = input
            val horas = input.replace(",", ".").toDoubleOrNull() ?: 0.0
            viewModel.actualizarCampoItem { it.copy(horasTrabajo = horas) }
        },
        modifier        = Modifier.fillMaxWidth(),
        label           = { Text("Horas trabajadas") },
        placeholder     = { Text("0") },
        suffix          = { Text("hs") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine      = true
    )
    // Subtotal
    if (item.horasTrabajo > 0.0) {
        // The subtotal card and the breakdown line appear only for positive hours, so an empty or
        // unparsable entry, which stores 0.0, hides them.
        Spacer(Modifier.height(8.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors   = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Row(
                modifier              = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                Text(
                    "Total",
                    style = MaterialTheme.typography.labelSmall
                )
                // The total comes from the item's calcularPrecio given the hourly rate from
                // estado, and is shown through formatearPrecio without decimals.
                Text(
                    formatearPrecio(item.calcularPrecio(estado.valorHora)),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // The breakdown prints the raw Double hours, with a dot, next to the formatted rate and
        // the same calcularPrecio total shown in the card above.
        Text(
            "${item.horasTrabajo} hs × ${formatearPrecio(estado.valorHora)} = " +
                formatearPrecio(item.calcularPrecio(estado.valorHora)),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}

// ── Contenido de los slots ──────────────────────────────────────────

@Composable
private fun itemFormTitle(estado: CatalogoEstado) {
    // An item opened for editing reads "Editar ítem #…" with its live codigo field.
    val title = if (estado.modoEdicion) {
        "Editar ítem #${estado.itemEnEdicion?.codigo}"
    } else {
        "Nuevo ítem"
    }
    // The title is recomputed on each recomposition, so an edited codigo shows in the bar
    // immediately.
    Text(title)
}

/**
 * The back button calls onVolver directly and does not go through the view model.
 */
@Composable
private fun itemFormNavigation(viewModel: CatalogoViewModel, onVolver: () -> Unit) {
    Button(onClick = onVolver) { Text("Volver") }
}

@Composable
private fun errorMessage(viewModel: CatalogoViewModel, estado: CatalogoEstado) {
    // This is called only when estado.error is non-null, and shows whatever text that error's
    // toString produces.
    Text(estado.error.toString())
}

@Composable
private fun SingleChoiceSegmentedButtonRowScope.tipoSegments(item: ItemCatalogo, viewModel: CatalogoViewModel) {
    // Each pair couples a stored tipo constant with its on-screen label, and the list order sets
    // the left-to-right order of the segments.
    val tipos = listOf(ItemCatalogo.TIPO_MANO_OBRA to "Mano de obra", ItemCatalogo.TIPO_REPUESTO to "Repuesto")
    // The index and the list size give itemShape the segment's position, so the first and last
    // segments get the rounded outer corners.
    tipos.forEachIndexed { i, (tipo, nombre) ->
        // Only mano de obra offers the charge-mode choice, so a repuesto is set to a fixed price.
        SegmentedButton(selected = item.tipo == tipo, shape = SegmentedButtonDefaults.itemShape(i, tipos.size),
            onClick = { viewModel.actualizarCampoItem { it.copy(tipo = tipo, tipoCobro = if (tipo == ItemCatalogo.TIPO_REPUESTO) ItemCatalogo.COBRO_PRECIO_FIJO else it.tipoCobro) } }
        ) { Text(nombre) }
    }
}

@Composable
private fun categoriaIcon(expandida: Boolean, onExpandidaChange: (Boolean) -> Unit) {
    // The arrow button toggles the flag it is given, so one tap opens the category menu and a
    // second tap closes it.
    IconButton(onClick = { onExpandidaChange(!expandida) }) { Text("▾") }
}

@Composable
private fun categoriaOptions(
    viewModel: CatalogoViewModel,
    onExpandidaChange: (Boolean) -> Unit
) {
    // One menu entry is drawn per CategoriasItem.TODAS value in its order; choosing one writes it
    // to categoria, then closes the menu through the setter.
    CategoriasItem.TODAS.forEach { categoria ->
        DropdownMenuItem(text = { Text(categoria) }, onClick = {
            viewModel.actualizarCampoItem { it.copy(categoria = categoria) }
            onExpandidaChange(false)
        })
    }
}

@Composable
private fun precioUnitarioBlock(item: ItemCatalogo, viewModel: CatalogoViewModel) {
    Row(
        modifier          = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Precio por unidad", modifier = Modifier.weight(1f))
        // The switch writes esPrecioUnitario straight through the view model, and its checked
        // state is read back from the item on recomposition.
        Switch(
            checked         = item.esPrecioUnitario,
            onCheckedChange = { v -> viewModel.actualizarCampoItem { it.copy(esPrecioUnitario = v) } }
        )
    }
}

@Composable
private fun unidadBlock(
    viewModel: CatalogoViewModel,
    item: ItemCatalogo,
    expandida: Boolean,
    onExpandidaChange: (Boolean) -> Unit
) {
    // As with categoria, the unit field is read-only, so the menu below is the only way to set
    // unidad; a blank unidad shows an empty field.
    OutlinedTextField(value = item.unidad, onValueChange = {},
        modifier     = Modifier.fillMaxWidth(),
        readOnly     = true,
        label        = { Text("Unidad") },
        trailingIcon = { IconButton(onClick = { onExpandidaChange(!expandida) }) { Text("▾") } })
    // The menu's open state comes in as a parameter, and dismissing it by tapping outside clears
    // the flag in ItemFormScreen.
    DropdownMenu(expandida, onDismissRequest = { onExpandidaChange(false) }) {
        // One entry is drawn per Unidades.TODAS value; picking one writes it to unidad, then
        // closes the menu.
        Unidades.TODAS.forEach { unidad ->
            DropdownMenuItem(text = { Text(unidad) }, onClick = {
                viewModel.actualizarCampoItem { it.copy(unidad = unidad) }
                onExpandidaChange(false)
            })
        }
    }
}
