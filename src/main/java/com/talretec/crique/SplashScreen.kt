/*
 * Shows the app name and a spinner while the update view model checks the minimum version, then
 * calls onFinish once the check ends without requiring an update. If an update is required and the
 * view model has a config, the spinner is replaced by the config's message, or a default text when
 * that message is blank. When the config also has a download URL, a button opens that URL. The
 * estado flow drives both the navigation effect and which branch is drawn.
 */
package com.talretec.crique

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
 * Pantalla de arranque. Chequea la versión mínima (config/version) y sigue al login, salvo que la
 * versión instalada sea menor que la mínima: entonces avisa y ofrece el enlace de descarga.
 */
@Composable
fun SplashScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    // viewModel returns the same instance from the owner's store across recompositions, so the
    // factory built from this context is used only when the instance is first created.
    val actualizacion: ActualizacionViewModel = viewModel(factory = ActualizacionViewModel.Factory(context))
    val estado by actualizacion.estado.collectAsState()

    // The Unit key launches the check once each time SplashScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { actualizacion.chequearVersion() }
    // Keyed on the captured value, not the live state, so the check's end calls onFinish once.
    val listo = !estado.chequeando && !estado.requiereActualizacion
    // While requiereActualizacion stays true, listo stays false and onFinish is never called, so
    // the user remains on the update notice.
    LaunchedEffect(listo) { if (listo) onFinish() }

    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("Crique", style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary)
            Text("Gestión para talleres mecánicos", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
            Spacer(Modifier.height(32.dp))
            // Copying config to a local lets the null check below make it non-null inside the
            // branch.
            val config = estado.config
            // If an update is required but config is null, the else branch keeps the spinner up
            // and listo stays false, so the screen never moves on.
            if (estado.requiereActualizacion && config != null) {
                Text(
                    config.mensaje.ifBlank { "Hay una versión nueva de Crique. Actualizá la app para seguir usándola." },
                    textAlign = TextAlign.Center
                )
                // A blank URL shows only the message, with no button.
                if (config.urlDescarga.isNotBlank()) {
                    Spacer(Modifier.height(16.dp))
                    // ACTION_VIEW on the parsed URL lets the system choose the app that opens it.
                    // ActualizacionTest checks both this action and the data string.
                    Button(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.urlDescarga))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }) { Text("Descargar actualización") }
                }
            } else {
                // The spinner is also shown in the frame between the check finishing and onFinish
                // navigating away.
                CircularProgressIndicator()
            }
        }
    }
}
