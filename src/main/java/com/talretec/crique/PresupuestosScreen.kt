/*
 * Lists the shop's budgets with a search box and one chip per state, leaving all filtering to
 * PresupuestosViewModel. The screen collects the view model's state and starts the view model only
 * while it has no shop id yet. Search text and chip choices go back as view model calls, and the
 * rows come from vm.presupuestosFiltrados(). Tapping a card or the add button only calls the
 * caller's navigation callbacks.
 */
package com.talretec.crique

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Lista de presupuestos del taller con búsqueda y filtro por estado; alta y apertura de uno. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresupuestosScreen(
    vm: PresupuestosViewModel,
    onBack: () -> Unit,
    onCrearDesdeLibre: () -> Unit,
    onAbrirPresupuesto: (String) -> Unit
) {
    // Collecting here means any change to search, filter, loading or the list recomposes the
    // screen, which also re-reads the filtered list.
    val estado by vm.estado.collectAsState()

    // The view model lives as long as the NavHost and keeps observing once started.
    LaunchedEffect(Unit) { if (vm.getTallerIdActual().isBlank()) vm.inicializar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Presupuestos") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onCrearDesdeLibre) { Icon(Icons.Default.Add, "Nuevo presupuesto") }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = estado.busqueda,
                onValueChange = { vm.actualizarBusqueda(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Buscar presupuesto") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(
                    selected = estado.filtroEstado == null,
                    onClick = { vm.actualizarFiltroEstado(null) },
                    label = { Text("Todos") }
                )
                Presupuesto.ESTADOS_TODOS.forEach { e ->
                    FilterChip(
                        selected = estado.filtroEstado == e,
                        onClick = { vm.actualizarFiltroEstado(e) },
                        label = { Text(Presupuesto.nombreEstado(e)) }
                    )
                }
            }
            // The error card sits above the list rather than replacing it, so budgets already
            // loaded stay visible beside the message.
            estado.error?.let {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text(it, Modifier.padding(12.dp)) }
            }
            // Filtering is done by the view model; the screen reads the result on each
            // recomposition.
            val presupuestos = vm.presupuestosFiltrados()
            when {
                // The spinner shows only while loading without an error. With an error, the card
                // above is shown and the branches below fill the rest.
                estado.cargando && estado.error == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // The message tells an empty list apart from a filter that excludes everything.
                // With three budgets and a search that matches none, it reads "Ningún presupuesto
                // coincide".
                presupuestos.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(if (estado.presupuestos.isEmpty()) "Todavía no hay presupuestos" else "Ningún presupuesto coincide")
                    }
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(vertical = 8.dp)
                ) {
                    // Rows are keyed by id, so each card keeps its identity as the filter adds and
                    // removes rows.
                    items(presupuestos, key = { it.id }) { p ->
                        Card(Modifier.fillMaxWidth().clickable { onAbrirPresupuesto(p.id) }) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("N° ${p.numeroFormateado()} · ${p.clienteNombre}", fontWeight = FontWeight.Bold)
                                    Text("${p.vehiculoPatente} · ${p.modeloDispositivo}", style = MaterialTheme.typography.bodySmall)
                                    Text(
                                        Presupuesto.nombreEstado(p.estado),
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                                // totalFinal is read from the stored budget, not recomputed here.
                                Text(formatearPrecio(p.totalFinal), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
