/*
 * Shows the Google sign-in screen and turns the authentication state into navigation. The
 * AuthViewModel, created through its factory with the current context, exposes estado as a flow. A
 * LaunchedEffect keyed on that state calls one of three callbacks, for success, onboarding or a
 * pending invitation. The body draws a spinner, an error with a retry button, or the sign-in
 * button. The buttons only call the view model, and the state change they cause drives everything
 * else.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Ingreso con Google. Cada resultado de AuthViewModel lleva a su callback, también cuando la
 * sesión ya estaba activa al abrir la app (AuthViewModel la verifica al crearse).
 */
@Composable
fun LoginScreen(
    onLoginComplete: () -> Unit,
    onNuevoUsuario: () -> Unit,
    onInvitacionPendiente: () -> Unit
) {
    val context = LocalContext.current
    // viewModel() ties the instance to the current ViewModelStoreOwner, so recompositions reuse
    // the same AuthViewModel instead of building a new one.
    val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(context))
    val estado by viewModel.estado.collectAsState()

    // The effect restarts only when estado changes to a value not equal to its previous key, so
    // one state reaching this screen fires its callback once.
    LaunchedEffect(estado) {
        // Any other state, such as Cargando or Error, does not navigate and is only drawn in the
        // body below.
        when (estado) {
            is AuthEstado.LoginExitoso -> onLoginComplete()
            is AuthEstado.NecesitaOnboarding -> onNuevoUsuario()
            is AuthEstado.InvitacionPendiente -> onInvitacionPendiente()
            else -> Unit
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("Crique", style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary)
        Text("Presupuestos, órdenes de trabajo y stock de tu taller", textAlign = TextAlign.Center)
        Spacer(Modifier.height(48.dp))
        // Binding estado to e lets the Error branch smart-cast and read mensaje, which the
        // delegated property alone cannot do.
        when (val e = estado) {
            is AuthEstado.Cargando -> {
                CircularProgressIndicator()
                Spacer(Modifier.height(8.dp))
                Text("Ingresando…")
            }
            is AuthEstado.Error -> {
                Text(e.mensaje, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // Reintentar calls resetearEstado, not iniciarSesionConGoogle, so a new sign-in
                // starts only from the button drawn by the else branch.
                Button(onClick = { viewModel.resetearEstado() }) { Text("Reintentar") }
            }
            else -> Button(
                onClick = { viewModel.iniciarSesionConGoogle() },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Ingresar con Google") }
        }
    }
}
