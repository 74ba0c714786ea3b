/*
 * Builds the subscription screen: it reads state from SuscripcionViewModel, shows a trial or
 * expiry notice, lets the user pick the annual or monthly plan, and asks the view model to start
 * payment or cancel the subscription. The view model's estado drives the loading spinner, the
 * error and success dialogs, and the payment URL. When estado carries a non-blank urlPago, the
 * screen opens that URL in an external app and then calls consumirUrlPago. The chosen plan and the
 * cancel confirmation are local Compose state, so they live only as long as this composable stays
 * in the composition.
 */
package com.talretec.crique

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talretec.crique.ui.theme.CriqueCoral

// ============================================================
// Crique — Pantalla de Suscripción
//
// Plan Mensual:  $10.000/mes
// Plan Anual:    $100.000/año (equivale a ~$8.333/mes — 2 meses gratis)
// ============================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SuscripcionScreen(
    tallerId: String,
    diasRestantesTrial: Int,
    planVencido: Boolean,
    usarSandbox: Boolean = true,
    onAtras: () -> Unit
) {
    // Captured once per composition and used inside the LaunchedEffect to start the browser
    // intent.
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the same view
    // model and its state survive recomposition and configuration changes.
    val viewModel: SuscripcionViewModel = viewModel()
    // Every change to estado recomposes the screen, which re-evaluates the dialogs, the button
    // state and the URL effect key.
    val estado by viewModel.estado.collectAsState()
    // Holds the plan id sent to iniciarPago; it starts as "anual" so the highlighted annual card
    // is selected and paying works without a tap.
    var planSeleccionado by remember { mutableStateOf("anual") }
    // Only true between tapping "Cancelar suscripción" and closing the confirmation dialog.
    var confirmarCancelacion by remember { mutableStateOf(false) }

    // Abrir URL de pago en navegador
    LaunchedEffect(estado.urlPago) {
        // The effect re-runs only when urlPago changes; a null or blank value does nothing, and
        // consumirUrlPago is then not called.
        estado.urlPago?.let { url ->
            if (url.isNotBlank()) {
                // ACTION_VIEW with a parsed URI lets whatever app handles the link open the
                // payment page.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // NEW_TASK is needed when the context is not an Activity, since Android rejects
                // startActivity from other contexts without it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // Called only after startActivity returns, so the URL is handed back to the view
                // model once it has been launched.
                viewModel.consumirUrlPago()
            }
        }
    }

    // Error
    estado.error?.let { error ->
        AlertDialog(
            onDismissRequest = { viewModel.limpiarError() },
            confirmButton = { TextButton(onClick = { viewModel.limpiarError() }) { Text("Aceptar") } },
            title = { Text("Error") },
            text = { Text(error) }
        )
    }

    // The dialog is shown in the same composition pass as any error or success dialog if those are
    // also set.
    if (confirmarCancelacion) {
        // The confirm button clears the flag before calling cancelarSuscripcion, so the dialog
        // closes right away while the request runs.
        AlertDialog(
            onDismissRequest = { confirmarCancelacion = false },
            confirmButton = {
                TextButton(onClick = { confirmarCancelacion = false; viewModel.cancelarSuscripcion(tallerId) }) { Text("Sí, cancelar") }
            },
            dismissButton = { TextButton(onClick = { confirmarCancelacion = false }) { Text("No") } },
            title = { Text("Cancelar suscripción") },
            text = { Text("¿Seguro que querés cancelar la suscripción del taller?") }
        )
    }

    // Éxito
    estado.mensajeExito?.let { msg ->
        AlertDialog(
            onDismissRequest = { viewModel.limpiarMensajeExito() },
            confirmButton = { TextButton(onClick = { viewModel.limpiarMensajeExito() }) { Text("Aceptar") } },
            title = { Text("Éxito") },
            text = { Text(msg) }
        )
    }

    // The app bar has an empty title and only carries the back button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    // Si el plan venció, no mostrar botón de atrás
                    if (!planVencido) IconButton(onClick = onAtras) {
                        // When planVencido is true, no back icon is drawn here, so this bar gives
                        // no way to leave the screen.
                        Text("←", color = Color.White, fontSize = 20.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = CriqueCoral,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(CriqueCoral),
                contentAlignment = Alignment.Center
            ) {
                // A round coral badge with a letter stands in as the logo.
                Text("C", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            }

            // The slogan is dimmed to 70% alpha to sit below the logo.
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Tu taller, más arriba.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.titleMedium
            )

            // Column padding comes after verticalScroll, so the inner 16dp scrolls with the
            // content.
            Spacer(Modifier.height(24.dp))

            // Aviso de estado del plan
            if (planVencido) {
                // An expired plan takes priority over any trial-day value.
                AvisoCard(
                    titulo = "Tu plan venció",
                    mensaje = "Renová tu suscripción para seguir usando Crique sin perder tus datos.",
                    color = MaterialTheme.colorScheme.errorContainer,
                    textoColor = MaterialTheme.colorScheme.onErrorContainer
                )
            } else if (diasRestantesTrial in 0..7) {
                // Chosen for 0 to 7 days left: for example 3 shows "Te quedan 3 día(s)...", and 0
                // shows that the trial ended today.
                AvisoCard(
                    titulo = "Período de prueba",
                    mensaje = if (diasRestantesTrial > 0)
                        "Te quedan $diasRestantesTrial día(s) de prueba gratis."
                    else
                        "Tu período de prueba terminó hoy.",
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                    textoColor = MaterialTheme.colorScheme.onTertiaryContainer
                )
            } else if (diasRestantesTrial < 0) {
                // Reached for any negative day count, such as -2, when the plan has not expired;
                // counts above 7, such as 10, show no card at all.
                AvisoCard(
                    titulo = "Prueba terminada",
                    mensaje = "Tu período de prueba ya terminó. Contratá un plan para continuar.",
                    color = MaterialTheme.colorScheme.errorContainer,
                    textoColor = MaterialTheme.colorScheme.onErrorContainer
                )
            }

            Spacer(Modifier.height(24.dp))

            // The prices shown below are fixed display strings: 12 × $10.000 = $120.000 against
            // $100.000 a year gives the "2 meses gratis" saving, and 100.000 / 12 ≈ 8.333 gives
            // the monthly equivalent.
            Text(
                text = "Elegí tu plan",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )

            // Selection is string-based: each card compares planSeleccionado with its own id,
            // "anual" or "mensual".
            Spacer(Modifier.height(16.dp))

            // Plan Anual
            PlanCard(
                titulo = "Plan Anual",
                precio = "$100.000",
                periodo = "por año",
                ahorro = "2 meses gratis",
                destacado = true,
                seleccionado = planSeleccionado == "anual",
                features = listOf("Todas las funcionalidades", "Soporte prioritario", "Equivale a $8.333/mes", "Pago anual único"),
                onClick = { planSeleccionado = "anual" }
            )

            // The monthly card gets no savings pill, because ahorro is null, and no RECOMENDADO
            // badge.
            Spacer(Modifier.height(16.dp))

            // Plan Mensual
            PlanCard(
                titulo = "Plan Mensual",
                precio = "$10.000",
                periodo = "por mes",
                ahorro = null,
                destacado = false,
                seleccionado = planSeleccionado == "mensual",
                features = listOf("Todas las funcionalidades", "Soporte por chat", "Cancelás cuando quieras"),
                onClick = { planSeleccionado = "mensual" }
            )

            // The button sends only the plan id, the taller id and the sandbox flag; the amount is
            // not passed from this screen.
            Spacer(Modifier.height(24.dp))

            // Botón principal
            Button(
                onClick = {
                    viewModel.iniciarPago(
                        tallerId = tallerId,
                        planId = planSeleccionado,
                        usarSandbox = usarSandbox
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !estado.cargando,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CriqueCoral,
                    contentColor = Color.White
                )
            ) {
                // While cargando is true, the button is disabled and shows a spinner instead of
                // its label, which prevents a second tap from starting a payment.
                if (estado.cargando) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    // This label returns once cargando goes false, whether the request succeeded
                    // or failed.
                    Text(
                        text = "Continuar con el pago →",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // Muted to 60% alpha as secondary text under the main button.
            Text(
                text = "Vas a ser redirigido a Mercado Pago para completar el pago de forma segura.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )

            // Indicador de sandbox
            if (usarSandbox) {
                // Shown only when usarSandbox is true, which is the default parameter value.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "MODO PRUEBA - usá tarjetas de test de Mercado Pago",
                    color = CriqueCoral,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(16.dp))
            // Disabled while cargando, so a cancellation can't be requested while another request
            // is still running.
            TextButton(onClick = { confirmarCancelacion = true }, enabled = !estado.cargando) {
                Text("Cancelar suscripción")
            }

            // Extra space at the end so the last button isn't flush against the scroll edge.
            Spacer(Modifier.height(32.dp))
        }
    }
}

// ── Componentes auxiliares ────────────────────────────────────

@Composable
private fun AvisoCard(
    titulo: String,
    mensaje: String,
    color: Color,
    textoColor: Color
) {
    // Draws a full-width notice card whose background and text colours come from the caller; the
    // screen passes error-container colours for expiry and tertiary-container colours for the
    // trial.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = color)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Title and message use the same textoColor so they contrast with the container
            // colour.
            Text(titulo, color = textoColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(mensaje, color = textoColor, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Renders one selectable plan: the border and its colour show the selection, destacado adds a
 * RECOMENDADO badge, a non-null ahorro adds a savings pill, and each feature becomes a row with a
 * check mark. A tap calls onClick, and the caller updates the selection.
 */
@Composable
private fun PlanCard(
    titulo: String,
    precio: String,
    periodo: String,
    ahorro: String?,
    destacado: Boolean,
    seleccionado: Boolean,
    features: List<String>,
    onClick: () -> Unit
) {
    // Selected cards get a 3dp coral border; others get a 1dp outline at 30% alpha.
    val borderColor = if (seleccionado) CriqueCoral else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    val borderWidth = if (seleccionado) 3.dp else 1.dp

    // The border uses the same 16dp rounded shape as the card, so it follows the corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .border(borderWidth, borderColor, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header del plan
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // SpaceBetween pushes the badge, when present, to the far right of the title.
                Text(titulo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                if (destacado) {
                    Box(
                        modifier = Modifier
                            .background(CriqueCoral, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text("RECOMENDADO", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Precio
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                // The price and the period are bottom-aligned, and the period's 6dp bottom padding
                // lifts it to sit near the price baseline.
                Text(precio, color = CriqueCoral, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.displaySmall)
                Spacer(Modifier.width(6.dp))
                Text(periodo, modifier = Modifier.padding(bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium)
            }

            // A null ahorro skips both the spacer and the pill, so the monthly card has no blank
            // gap.
            if (ahorro != null) {
                Spacer(Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .background(CriqueCoral.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(ahorro, color = CriqueCoral, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                }
            }

            Spacer(Modifier.height(16.dp))

            // Features
            features.forEach { feature ->
                Row(
                    modifier = Modifier.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // contentDescription is null because the check mark only decorates the feature
                    // text next to it.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = CriqueCoral
                    )
                    Spacer(Modifier.width(8.dp))
                    // An empty features list just leaves the 16dp spacer at the end of the card.
                    Text(feature, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
