/*
 * Top-bar action with a single non-wrapping "Salir" button that signs out through the view model
 * and then runs the caller's callback.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun RowScope.DashboardScreenTopBarActions(
    viewModel: AuthViewModel,
    onCerrarSesion: () -> Unit
) {
    // Remembered per viewModel and callback pair, so the click lambda stays stable across
    // recompositions; sign-out always runs before onCerrarSesion.
    val alPresionarCerrarSesion = remember(viewModel, onCerrarSesion) {
        {
            viewModel.cerrarSesion()
            onCerrarSesion()
        }
    }
    TextButton(onClick = alPresionarCerrarSesion) {
        Text(text = "Salir", maxLines = 1, softWrap = false)
    }
}
