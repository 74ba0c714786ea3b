/*
 * Walks a new user through creating their workshop on three pager pages: workshop data, tax data
 * and payment data. Every field writes straight into OnboardingViewModel through its actualizar
 * functions, so the pages only display that view model's state. Atrás and Siguiente each report
 * the step change to the view model and then scroll the pager. Only the last page's button calls
 * crearTaller, which receives onTallerCreado as its success callback. A separate AuthViewModel is
 * used only by the Salir action, which signs out before calling onSalir.
 */
package com.talretec.crique

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * Alta del taller en 3 pasos: datos del taller (el nombre es obligatorio), datos fiscales y datos
 * bancarios (opcionales). Salir cierra la sesión.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnboardingTallerScreen(onTallerCreado: () -> Unit, onSalir: () -> Unit) {
    val context = LocalContext.current
    val model: OnboardingViewModel = viewModel(factory = OnboardingViewModel.Factory(context))
    val authViewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(context))
    // estado is kept as the State object rather than delegated because OnboardingTallerErrorRow
    // takes the State itself. e is the snapshot this composition reads.
    val estado = model.estado.collectAsState()
    val e = estado.value
    // The page count is fixed at 3 to match the when below: pages 0 and 1 have their own branches
    // and else covers page 2.
    val pagerState = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tu taller · paso ${pagerState.currentPage + 1} de 3") },
                actions = { TextButton(onClick = { authViewModel.cerrarSesion(); onSalir() }) { Text("Salir") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The error row sits above the pager and shows only while errorMensaje is non-null, so
            // it stays visible on every page.
            if (e.errorMensaje != null) OnboardingTallerErrorRow(model, estado)
            // userScrollEnabled is false so swiping cannot change pages. Pages move only through
            // the buttons, which also notify the view model of each step.
            HorizontalPager(state = pagerState, userScrollEnabled = false, modifier = Modifier.weight(1f)) { pagina ->
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    when (pagina) {
                        0 -> {
                            Text("Datos del taller", style = MaterialTheme.typography.titleMedium)
                            Campo("Nombre del taller *", e.nombreTaller, model::actualizarNombreTaller)
                            Campo("Dirección", e.direccion, model::actualizarDireccion)
                            Campo("Ciudad", e.ciudad, model::actualizarCiudad)
                            Campo("Provincia", e.provincia, model::actualizarProvincia)
                            Campo("Teléfono", e.telefono, model::actualizarTelefono, KeyboardType.Phone)
                        }
                        1 -> {
                            Text("Datos fiscales (opcional)", style = MaterialTheme.typography.titleMedium)
                            Campo("CUIT", e.cuit, model::actualizarCuit, KeyboardType.Number)
                            Campo("Razón social", e.razonSocial, model::actualizarRazonSocial)
                        }
                        else -> {
                            Text("Datos para cobrar (opcional)", style = MaterialTheme.typography.titleMedium)
                            Campo("Alias de Mercado Pago", e.aliasMercadoPago, model::actualizarAliasMp)
                            Campo("CBU", e.cbu, model::actualizarCbu, KeyboardType.Number)
                            Campo("Titular de la cuenta", e.titularCuenta, model::actualizarTitularCuenta)
                            Campo("Banco", e.banco, model::actualizarBanco)
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Atrás is hidden on the first page. With every button weighted 1f, the single
                // remaining button fills the row there.
                if (pagerState.currentPage > 0) {
                    OutlinedButton(
                        onClick = { model.retrocederPaso(); scope.launch { scrollToPreviousPage(pagerState) } },
                        modifier = Modifier.weight(1f)
                    ) { Text("Atrás") }
                }
                // Pages 0 and 1 show Siguiente. Page 2 replaces it with the create button.
                if (pagerState.currentPage < 2) {
                    Button(
                        onClick = { model.avanzarPaso(); scope.launch { scrollToNextPage(pagerState) } },
                        modifier = Modifier.weight(1f)
                    ) { Text("Siguiente") }
                } else {
                    // The button is disabled while isLoading, so repeated taps cannot start a
                    // second creation.
                    Button(
                        onClick = { model.crearTaller(onExito = onTallerCreado) },
                        enabled = !e.isLoading,
                        modifier = Modifier.weight(1f)
                    ) {
                        // The spinner replaces the label while the workshop is being created.
                        if (e.isLoading) CircularProgressIndicator(modifier = Modifier.height(20.dp)) else Text("Crear taller")
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Shared single-line field for the onboarding pages. The keyboard defaults to text and is switched
 * to phone or number for the numeric fields.
 */
@Composable
private fun Campo(etiqueta: String, valor: String, onCambio: (String) -> Unit, teclado: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        label = { Text(etiqueta) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        modifier = Modifier.fillMaxWidth()
    )
}
