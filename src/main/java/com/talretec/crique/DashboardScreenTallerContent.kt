/*
 * Composable header that shows the workshop name, or the fixed title "Crique" when no workshop is
 * loaded. Below the name it shows a dimmed subtitle that either marks premium access for the given
 * email or names the workshop's plan.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun DashboardScreenTallerContent(
    taller: Taller?,
    emailUsuario: String
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = taller?.nombre ?: "Crique",
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleLarge
        )
        // The subtitle appears only when a workshop is present, so a null taller shows just the
        // fallback title.
        if (taller != null) {
            Text(
                text = if (taller.esEmailPremium(emailUsuario)) {
                    "Acceso premium ⭐"
                } else {
                    "Plan: ${nombrePlanLegible(taller.plan)}"
                },
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
