/*
 * Keeps the selected system, the loaded list and a loading flag as local Compose state. A
 * LaunchedEffect keyed on the selection raises the flag, fetches from the repository and lowers it
 * again, so every chip tap leads to a fresh fetch. The body picks one of three views in order: a
 * spinner while loading, a message when the list is empty, or one PiezaCard per piece keyed by id.
 * The chip labels and each card's system line use the same two PiezaCatalogo helpers, so a system
 * reads the same in both places.
 */
package com.talretec.crique

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The shared parts-diagram catalogue (collection catalogo_piezas), all systems or one at a time.
 * It has no view model: the list is read from the repository each time the system changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogoPiezasScreen(onNavigateBack: () -> Unit) {
    // remember keeps one repository instance across recompositions, so every reload triggered by a
    // chip goes through the same object.
    val repositorio = remember { PiezaCatalogoRepository() }
    // null means every system.
    var sistema by remember { mutableStateOf<String?>(null) }
    // Starts empty and is written only by the effect below, so what it holds always comes from the
    // latest completed fetch.
    var piezas by remember { mutableStateOf<List<PiezaCatalogo>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of the "no diagrams" message before
    // the first fetch returns.
    var cargando by remember { mutableStateOf(true) }

    // A new key cancels the coroutine of the load still running for the previous system before the
    // new load starts.
    LaunchedEffect(sistema) {
        cargando = true
        // With a system chosen, the per-system query runs; with null, let is skipped, the
        // expression is null and the elvis falls through to the full listing.
        piezas = sistema?.let { repositorio.listarPiezasPorSistema(it) } ?: repositorio.listarPiezas()
        cargando = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Diagramas explotados OEM") },
                navigationIcon = { TextButton(onClick = onNavigateBack) { Text("Volver") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(selected = sistema == null, onClick = { sistema = null }, label = { Text("Todos") })
                // One chip per entry of SISTEMAS_TODOS, in that order; tapping the chip that is
                // already selected writes the same value, so the effect does not restart.
                PiezaCatalogo.SISTEMAS_TODOS.forEach { s ->
                    FilterChip(
                        selected = sistema == s,
                        onClick = { sistema = s },
                        label = { Text("${PiezaCatalogo.emojiSistema(s)} ${PiezaCatalogo.nombreSistema(s)}") }
                    )
                }
            }
            when {
                // Checked before emptiness, so during a reload the spinner replaces the previous
                // list rather than showing stale cards.
                cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                piezas.isEmpty() -> Text("No hay diagramas para mostrar", modifier = Modifier.padding(24.dp))
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The id keys let Compose keep each card's state when the list is replaced;
                    // LazyColumn rejects two items with the same key, so ids in piezas must be
                    // unique.
                    items(piezas, key = { it.id }) { pieza -> PiezaCard(pieza) }
                }
            }
        }
    }
}

/**
 * Lays out one piece without any state of its own; a blank image URL or a blank description
 * removes that element entirely instead of leaving an empty gap.
 */
@Composable
private fun PiezaCard(pieza: PiezaCatalogo) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            if (pieza.imagenUrl.isNotBlank()) {
                // Held to a fixed 180 dp height with Fit scaling, so the whole diagram stays
                // visible, with margins when its aspect ratio differs from the box.
                AsyncImage(
                    model = pieza.imagenUrl,
                    contentDescription = pieza.titulo,
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // The title is always shown, even when blank, so every card keeps at least its title
            // and system lines.
            Text(pieza.titulo, fontWeight = FontWeight.Medium)
            Text(
                "${PiezaCatalogo.emojiSistema(pieza.sistema)} ${PiezaCatalogo.nombreSistema(pieza.sistema)}",
                style = MaterialTheme.typography.labelSmall
            )
            if (pieza.descripcion.isNotBlank()) Text(pieza.descripcion, style = MaterialTheme.typography.bodySmall)
        }
    }
}
