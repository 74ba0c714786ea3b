package com.talretec.crique

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Reporte de un problema, sugerencia o consulta, con una captura opcional, enviado a nombre del
 * usuario logueado y de su taller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReporteScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tipo by remember { mutableStateOf(Reporte.TIPO_BUG) }
    var mensaje by remember { mutableStateOf("") }
    var captura by remember { mutableStateOf<Uri?>(null) }
    var enviando by remember { mutableStateOf(false) }
    var enviado by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val elegirCaptura = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) captura = uri
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Reportar problema") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (enviado) {
                Text("¡Gracias! Recibimos tu reporte.")
                Button(onClick = onNavigateBack) { Text("Volver") }
            } else {
                Text("Tipo", style = MaterialTheme.typography.titleSmall)
                listOf(Reporte.TIPO_BUG, Reporte.TIPO_SUGERENCIA, Reporte.TIPO_CONSULTA).forEach { t ->
                    Row(Modifier.fillMaxWidth().clickable { tipo = t }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = tipo == t, onClick = { tipo = t })
                        Text(Reporte.nombreTipo(t))
                    }
                }
                OutlinedTextField(
                    value = mensaje,
                    onValueChange = { mensaje = it },
                    label = { Text("Mensaje") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp)
                )
                if (captura == null) {
                    OutlinedButton(onClick = { elegirCaptura.launch("image/*") }) { Text("Adjuntar captura") }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Captura adjunta", Modifier.weight(1f))
                        TextButton(onClick = { captura = null }) { Text("Quitar") }
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = {
                        scope.launch {
                            enviando = true
                            error = null
                            try {
                                val authRepo = AuthRepository(context.applicationContext)
                                val user = authRepo.currentUser ?: throw Exception("No hay usuario logueado")
                                val taller = when (val r = authRepo.resolverTallerDelUsuario(user.uid, user.email ?: "")) {
                                    is ResultadoResolucion.DuenoExistente -> r.taller
                                    is ResultadoResolucion.EmpleadoExistente -> r.taller
                                    else -> null
                                }
                                ReporteRepository().enviarReporte(
                                    context = context,
                                    autorUid = user.uid,
                                    autorEmail = user.email ?: "",
                                    autorNombre = user.displayName ?: "",
                                    tallerId = taller?.id ?: "",
                                    tallerNombre = taller?.nombre ?: "",
                                    tipo = tipo,
                                    mensaje = mensaje,
                                    capturaUri = captura
                                )
                                enviado = true
                            } catch (e: Exception) {
                                error = "No se pudo enviar el reporte: ${e.message}"
                            }
                            enviando = false
                        }
                    },
                    enabled = mensaje.isNotBlank() && !enviando,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (enviando) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Enviar")
                }
            }
        }
    }
}
