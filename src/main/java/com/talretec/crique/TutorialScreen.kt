/*
 * Walks through a fixed list of title and text pairs in a horizontal pager, with a page counter
 * and Back and Next buttons. Skip and the last page's Empezar button both run terminar. terminar
 * records through TutorialPreferences that the tutorial was seen and only then calls onFinish on
 * the main thread. Page changes suspend, so they run in the composition's coroutine scope.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The page count, the counter and the position of Empezar all come from this list's size, so
 * adding a pair adds a page.
 */
private val paginasTutorial = listOf(
    "Clientes y vehículos" to "Cargá a tus clientes con sus vehículos: patente, VTV y seguro quedan a mano.",
    "Catálogo y presupuestos" to "Armá presupuestos con tu catálogo y tu valor hora, y mandalos en PDF o por WhatsApp.",
    "Órdenes de trabajo" to "Al aprobar un presupuesto se abre su orden de trabajo: bitácora, fotos, extras y cobro.",
    "Stock y reportes" to "Controlá el stock de repuestos y mirá cada mes cuánto facturó el taller."
)

/** Recorrido por las secciones de la app; al terminar o saltearlo queda marcado como visto. */
@Composable
fun TutorialScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each entry in paginasTutorial becomes one page, read through its index in the pager.
    val pagerState = rememberPagerState(pageCount = { paginasTutorial.size })
    // Shared by Saltar and Empezar, so skipping and finishing record the same mark and navigate
    // the same way.
    val terminar: () -> Unit = {
        scope.launch {
            // Completes before onFinish is called, so the mark is already written when navigation
            // happens.
            TutorialPreferences.marcarTutorialComoVisto(context)
            // La navegación va en el hilo principal, vuelva donde vuelva la escritura.
            withContext(Dispatchers.Main) { onFinish() }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        TextButton(onClick = terminar, modifier = Modifier.align(Alignment.End)) { Text("Saltar") }
        // weight(1f) lets the pager take all the height left between Saltar and the bottom
        // controls.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { pagina ->
            val (titulo, texto) = paginasTutorial[pagina]
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(titulo, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(16.dp))
                Text(texto, textAlign = TextAlign.Center)
            }
        }
        // currentPage is zero-based, so the first of four pages reads "1 / 4".
        Text("${pagerState.currentPage + 1} / ${paginasTutorial.size}", modifier = Modifier.align(Alignment.CenterHorizontally))
        Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Atrás is hidden on the first page, and the remaining button then takes the whole row
            // through its weight.
            if (pagerState.currentPage > 0) {
                OutlinedButton(onClick = { scope.launch { scrollToPreviousPage(pagerState) } }, modifier = Modifier.weight(1f)) {
                    Text("Atrás")
                }
            }
            // On the last index, size minus 1 (3 with four pages), Siguiente is replaced by
            // Empezar.
            if (pagerState.currentPage < paginasTutorial.size - 1) {
                Button(onClick = { scope.launch { scrollToNextPage(pagerState) } }, modifier = Modifier.weight(1f)) {
                    Text("Siguiente")
                }
            } else {
                // Runs the same terminar as Saltar.
                Button(onClick = terminar, modifier = Modifier.weight(1f)) { Text("Empezar") }
            }
        }
    }
}
