/*
 * Edits the workshop profile and its logo. The caller passes in PerfilTallerViewModel, whose
 * estado.taller holds the workshop being edited. Every field change goes through actualizarCampo
 * with a copy function, so edits build up in the view model until guardar runs. Picking an image
 * calls subirLogo at once, and quitarLogo removes the logo. The screen calls inicializar once and
 * shows only the error card and a loading spinner until a workshop exists. After that it draws the
 * logo row, the fields, an unsaved-changes notice and the save button.
 */
package com.talretec.crique

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talretec.crique.ui.theme.CriqueCoral

/**
 * The workshop's commercial data (printed on PDFs and WhatsApp messages) and its logo. Field edits
 * stay in the view model until Guardar; the logo is uploaded or removed at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PerfilTallerScreen(
    viewModel: PerfilTallerViewModel,
    onBack: () -> Unit
) {
    val estado by viewModel.estado.collectAsState()
    val context = LocalContext.current
    // The launcher is registered during composition and kept across recompositions. GetContent
    // hands back a content Uri for the file the user picks.
    val elegirLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // null when the picker is closed without choosing an image.
        if (uri != null) {
            // The toast is passed as a callback. When subirLogo invokes it is decided by the view
            // model.
            viewModel.subirLogo(uri) { Toast.makeText(context, "Logo actualizado", Toast.LENGTH_SHORT).show() }
        }
    }

    // Keyed on Unit, so inicializar runs once when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.inicializar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Perfil del taller") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Volver") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        val taller = estado.taller
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (estado.error != null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(estado.error ?: "", modifier = Modifier.padding(12.dp)) }
            }
            // With no workshop loaded, return@Column ends this column's content early. Only the
            // error card and, while estaCargando is true, a spinner are drawn. With neither flag
            // set, the screen body stays empty.
            if (taller == null) {
                if (estado.estaCargando) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                return@Column
            }

            // ── Logo ──
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(
                    modifier = Modifier.size(80.dp).clip(CircleShape).background(CriqueCoral),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank logoUrl means there is no logo, so the circle shows the workshop's
                    // initial on the coral background instead of an image.
                    if (taller.logoUrl.isNotBlank()) {
                        AsyncImage(
                            model = taller.logoUrl,
                            contentDescription = "Logo del taller",
                            modifier = Modifier.size(80.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Shows the first character uppercased, or "?" when the name is empty. For
                        // example, "taller sur" shows "T".
                        Text(
                            taller.nombre.firstOrNull()?.uppercase() ?: "?",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall
                        )
                    }
                }
                Column {
                    // While a logo uploads, a spinner replaces both buttons, so no second pick or
                    // removal can start.
                    if (estado.estaSubiendoLogo) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    } else {
                        OutlinedButton(onClick = { elegirLogo.launch("image/*") }) {
                            Text(if (taller.logoUrl.isBlank()) "Subir logo" else "Cambiar logo")
                        }
                        if (taller.logoUrl.isNotBlank()) {
                            TextButton(onClick = { viewModel.quitarLogo() }) { Text("Quitar logo") }
                        }
                    }
                }
            }

            // ── Datos ──
            CampoPerfil("Nombre del taller", taller.nombre) { v -> viewModel.actualizarCampo { it.copy(nombre = v) } }
            // Each field gives actualizarCampo a function that copies the workshop with one
            // property replaced and leaves every other property as it is in the value the function
            // receives.
            CampoPerfil("Dirección", taller.direccion) { v -> viewModel.actualizarCampo { it.copy(direccion = v) } }
            CampoPerfil("Ciudad", taller.ciudad) { v -> viewModel.actualizarCampo { it.copy(ciudad = v) } }
            CampoPerfil("Provincia", taller.provincia) { v -> viewModel.actualizarCampo { it.copy(provincia = v) } }
            CampoPerfil("Teléfono", taller.telefono) { v -> viewModel.actualizarCampo { it.copy(telefono = v) } }
            CampoPerfil("WhatsApp", taller.whatsapp) { v -> viewModel.actualizarCampo { it.copy(whatsapp = v) } }
            CampoPerfil("Email", taller.email) { v -> viewModel.actualizarCampo { it.copy(email = v) } }
            CampoPerfil("CUIT", taller.cuit) { v -> viewModel.actualizarCampo { it.copy(cuit = v) } }
            // The IVA condition uses a dropdown instead of free text, so only codes from
            // Taller.CONDICIONES_IVA can be chosen.
            CondicionIvaCampo(taller.condicionIva) { v -> viewModel.actualizarCampo { it.copy(condicionIva = v) } }
            CampoPerfil("Sitio web", taller.sitioWeb) { v -> viewModel.actualizarCampo { it.copy(sitioWeb = v) } }
            // The budget footer allows several lines and shows at least three, unlike the
            // single-line CampoPerfil fields.
            OutlinedTextField(
                value = taller.piePresupuesto,
                onValueChange = { v -> viewModel.actualizarCampo { it.copy(piePresupuesto = v) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pie de presupuesto") },
                minLines = 3
            )

            // The notice depends only on the view model's hayCambiosSinGuardar flag. This screen
            // does not compare values itself.
            if (estado.hayCambiosSinGuardar) {
                Text("Hay cambios sin guardar", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The button is disabled while saving, so repeated taps cannot start a second save.
            // The toast is handed to guardar as a callback.
            Button(
                onClick = { viewModel.guardar { Toast.makeText(context, "Perfil guardado", Toast.LENGTH_SHORT).show() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !estado.estaGuardando
            ) {
                if (estado.estaGuardando) CircularProgressIndicator(modifier = Modifier.size(20.dp)) else Text("Guardar")
            }
        }
    }
}

/**
 * Shared single-line text field for the profile's plain-text data.
 */
@Composable
private fun CampoPerfil(label: String, valor: String, onCambio: (String) -> Unit) {
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true
    )
}

/**
 * The field shows the display name of the stored code through Taller.nombreCondicionIva. The menu
 * lists every entry of Taller.CONDICIONES_IVA, and picking one sends the code, not its display
 * name, to onCambio and closes the menu.
 */
@Composable
private fun CondicionIvaCampo(condicion: String, onCambio: (String) -> Unit) {
    // The open or closed state is local to this field and remembered across recompositions.
    var expandido by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        // readOnly with an empty onValueChange ignores typing, so the value changes only through
        // the menu. Only the trailing icon toggles the menu, and tapping the field itself does not
        // open it.
        OutlinedTextField(
            value = Taller.nombreCondicionIva(condicion),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("Condición IVA") },
            trailingIcon = { IconButton(onClick = { expandido = !expandido }) { Text("▾") } }
        )
        // The menu is anchored to the enclosing Box, so it drops down under the field. Dismissing
        // it only closes it and leaves the value unchanged.
        DropdownMenu(expanded = expandido, onDismissRequest = { expandido = false }) {
            Taller.CONDICIONES_IVA.forEach { c ->
                DropdownMenuItem(text = { Text(Taller.nombreCondicionIva(c)) }, onClick = { onCambio(c); expandido = false })
            }
        }
    }
}
