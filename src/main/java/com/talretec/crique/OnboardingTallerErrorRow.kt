/*
 * Shows the onboarding error text next to a dismiss button. It reads estado.value while composing,
 * so the row redraws whenever the state it holds changes.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fila con el mensaje de error del onboarding y un botón para descartarlo.
 */
@Composable
fun ColumnScope.OnboardingTallerErrorRow(
    model: OnboardingViewModel,
    estado: State<OnboardingEstado>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null errorMensaje shows as empty text rather than failing. weight(1f) gives the
        // message all the width the button leaves, which keeps the button at the end.
        Text(
            estado.value.errorMensaje ?: "",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        // Dismissing only calls limpiarError on the model; the visible text changes only when
        // estado holds a new value.
        TextButton(onClick = { model.limpiarError() }) { Text("Cerrar") }
    }
}
