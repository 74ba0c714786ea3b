/*
 * Shows a pending workshop invitation from AuthViewModel's state. The view model is obtained here
 * through its Factory with the current context. In the InvitacionPendiente state the screen names
 * the workshop and role, and accepting calls aceptarInvitacion with onInvitacionAceptada as its
 * callback. Otherwise it shows an Error state's message or a default text. The sign-out button is
 * shown in every state.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Invitación de un taller a este usuario: muestra el taller y el rol; aceptar o salir. */
@Composable
fun InvitacionPendienteScreen(
    onInvitacionAceptada: () -> Unit,
    onCerrarSesion: () -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner. The factory is
    // used only when that instance is first created.
    val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(context))
    val estado by viewModel.estado.collectAsState()
    // Any other state casts to null and leads to the else branch.
    val invitacion = estado as? AuthEstado.InvitacionPendiente

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("Invitación pendiente", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        if (invitacion != null) {
            Text(
                "Te invitaron a sumarte a ${invitacion.taller.nombre} como ${nombreRol(invitacion.rol)}.",
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            Button(onClick = { viewModel.aceptarInvitacion(onInvitacionAceptada) }, modifier = Modifier.fillMaxWidth()) { Text("Aceptar invitación") }
        } else {
            // Shows an Error state's message if there is one. Any other state, such as one still
            // loading, gets the default text.
            Text((estado as? AuthEstado.Error)?.mensaje ?: "No hay invitaciones para tu cuenta.", textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(8.dp))
        // Signs out in the view model first, then lets the caller navigate.
        OutlinedButton(
            onClick = { viewModel.cerrarSesion(); onCerrarSesion() },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Cerrar sesión") }
    }
}

/**
 * Unknown roles are shown as the raw string.
 */
private fun nombreRol(rol: String): String = when (rol) {
    Roles.DUENO -> "dueño"
    Roles.MECANICO -> "mecánico"
    Roles.ADMINISTRATIVO -> "administrativo"
    else -> rol
}
