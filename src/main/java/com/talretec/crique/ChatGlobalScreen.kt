/*
 * Gets its view model through a factory that is given the context, collects its estado, and calls
 * inicializar when it enters composition. The typed draft and the message pending deletion stay in
 * local state; sending, uploading, recording and deleting are all done by view-model calls. The
 * photo and video pickers pass the draft along as a caption and clear it. Pressing the microphone
 * box checks the permission, starts a recording, and on release either sends or cancels it. Voice
 * notes play through the shared ChatAudioPlayer object: every NotaDeVoz reads the same flows of
 * current URL, position and duration, and only the row whose URL matches shows progress.
 */
package com.talretec.crique

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Chat global de mecánicos: los últimos mensajes (los propios a la derecha) y una barra para enviar
 * texto, una foto, un video o una nota de voz, que se graba mientras se mantiene apretado el
 * micrófono: al soltar se envía, y deslizando el dedo afuera del botón se cancela.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatGlobalScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // viewModel() ties the instance to the current ViewModelStoreOwner, so the factory builds it
    // only the first time and later recompositions get the same object.
    val viewModel: ChatGlobalViewModel = viewModel(factory = ChatGlobalViewModel.Factory(context))
    val estado by viewModel.estado.collectAsState()
    // Lives only in the screen: the view model gets the draft when a message, photo or video is
    // sent.
    var texto by remember { mutableStateOf("") }
    var mensajeABorrar by remember { mutableStateOf<MensajeChat?>(null) }
    val listState = rememberLazyListState()

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.inicializar() }
    // Al llegar un mensaje se baja hasta el último
    LaunchedEffect(estado.mensajes.size) {
        // Keyed on the count, so it runs on the first load and whenever a message is added or
        // removed, but not when a message changes in place, for example when it is marked deleted.
        // It jumps without animation: with 12 messages it moves to index 11.
        if (estado.mensajes.isNotEmpty()) listState.scrollToItem(estado.mensajes.size - 1)
    }

    // Lo escrito en el campo de texto viaja como epígrafe de la foto o del video.
    val elegirFoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The uri is null when the picker is closed without a choice; then nothing is sent and
            // the draft is kept.
            viewModel.enviarFoto(uri, texto)
            texto = ""
        }
    }
    val elegirVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Same rule as for photos: the draft becomes the video's caption only when a video was
            // actually chosen.
            viewModel.enviarVideo(uri, texto)
            texto = ""
        }
    }
    // Only a refusal is reported; a grant starts nothing, so the user has to press the microphone
    // again to record.
    val pedirMicrofono = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { concedido ->
        if (!concedido) {
            Toast.makeText(context, "Sin permiso de micrófono no se pueden grabar audios", Toast.LENGTH_LONG).show()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Chat de mecánicos") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Copied into a local val so the null check below smart-casts and Text gets a non-null
            // String.
            val error = estado.error
            if (error != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(error, Modifier.weight(1f))
                        // limpiarError is the only way this screen offers to hide the error card.
                        TextButton(onClick = { viewModel.limpiarError() }) { Text("Cerrar") }
                    }
                }
            }

            // The weight gives the message area all the height left after the error card, the
            // upload rows and the input row.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    estado.cargando -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    estado.mensajes.isEmpty() -> Text("Todavía no hay mensajes", Modifier.align(Alignment.Center))
                    else -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(8.dp)
                    ) {
                        // A message counts as the user's own when its autorUid equals
                        // estado.miUid; own messages get the right-hand bubble and the delete
                        // button.
                        items(estado.mensajes, key = { it.id }) { m ->
                            MensajeChatItem(
                                m = m,
                                esMio = m.autorUid == estado.miUid,
                                onBorrar = { mensajeABorrar = m }
                            )
                        }
                    }
                }
            }

            // Envíos en curso
            if (estado.subiendoFoto) {
                // The photo bar has no progress value, so it runs as an indeterminate animation.
                Text("Enviando foto...", Modifier.padding(horizontal = 12.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 12.dp))
            }
            if (estado.subiendoVideo) {
                // progresoVideo is shown as a percentage and divided by 100f for the 0 to 1
                // progress bar, so 45 fills 0.45 of it.
                Text("Subiendo video... ${estado.progresoVideo}%", Modifier.padding(horizontal = 12.dp))
                LinearProgressIndicator(
                    progress = { estado.progresoVideo / 100f },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                )
            }
            if (estado.subiendoAudio) {
                // Same scale as the video: progresoAudio 80 reads as 80% and fills 0.8 of the bar.
                Text("Enviando audio... ${estado.progresoAudio}%", Modifier.padding(horizontal = 12.dp))
                LinearProgressIndicator(
                    progress = { estado.progresoAudio / 100f },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                )
            }

            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each picker is disabled only while its own kind of upload runs, so a photo and a
                // video can be uploading at the same time.
                IconButton(onClick = { elegirFoto.launch("image/*") }, enabled = !estado.subiendoFoto) {
                    Icon(Icons.Filled.Image, contentDescription = "Enviar foto")
                }
                // The size in the description uses integer division by 1024*1024, so a limit that
                // is not a whole number of MiB is rounded down.
                IconButton(onClick = { elegirVideo.launch("video/*") }, enabled = !estado.subiendoVideo) {
                    Icon(
                        Icons.Filled.Videocam,
                        contentDescription = "Enviar video (hasta ${ChatVideoHelper.DURACION_MAX_SEG} s y " +
                            "${ChatVideoHelper.TAMANO_MAX_BYTES / (1024 * 1024)} MB)"
                    )
                }
                // While recording, the hint replaces the text field, but texto keeps the draft,
                // and the field shows it again when recording ends.
                if (estado.grabandoAudio) {
                    Text(
                        "Grabando ${minutosSegundos(estado.segundosGrabados)} · soltá para enviar, " +
                            "deslizá afuera para cancelar",
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error
                    )
                } else {
                    // maxLines 4 lets the field grow to four lines before it scrolls, and the
                    // weight keeps the buttons at a fixed width.
                    OutlinedTextField(
                        value = texto,
                        onValueChange = { texto = it },
                        label = { Text("Mensaje") },
                        modifier = Modifier.weight(1f),
                        maxLines = 4
                    )
                }
                // The button stays at the same place in the composition while recording, so the
                // gesture that started the recording is not dropped when the row changes.
                Box(
                    modifier = Modifier.size(48.dp).pointerInput(Unit) {
                        // onPress runs once per press and checks the permission at that moment.
                        // Without it, the request is launched and the return ends this press
                        // without recording.
                        detectTapGestures(onPress = {
                            val permiso = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                            if (permiso != PackageManager.PERMISSION_GRANTED) {
                                // The refusal toast is handled in the callback above; after a
                                // grant, a new press is needed to start recording.
                                pedirMicrofono.launch(Manifest.permission.RECORD_AUDIO)
                                return@detectTapGestures
                            }
                            viewModel.comenzarGrabacion()
                            // false when the finger leaves the button before lifting
                            if (tryAwaitRelease()) viewModel.detenerYEnviarAudio() else viewModel.cancelarGrabacion()
                        })
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon turns the error colour while estado.grabandoAudio is true, matching
                    // the red hint that replaces the field.
                    Icon(
                        Icons.Filled.Mic,
                        contentDescription = "Mantener para grabar audio",
                        tint = if (estado.grabandoAudio) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                    )
                }
                // The draft is cleared right after enviarMensaje is called, without waiting for
                // the result; the button is enabled only when the draft is non-blank and no send
                // is in progress.
                IconButton(
                    onClick = {
                        viewModel.enviarMensaje(texto)
                        texto = ""
                    },
                    enabled = texto.isNotBlank() && !estado.enviando
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar")
                }
            }
        }
    }

    // Confirming passes only the id to borrarMensaje and closes the dialog right away.
    mensajeABorrar?.let { m ->
        AlertDialog(
            onDismissRequest = { mensajeABorrar = null },
            title = { Text("Borrar mensaje") },
            text = { Text("El mensaje se borrará para todos.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.borrarMensaje(m.id)
                    mensajeABorrar = null
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { mensajeABorrar = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * System messages show as centred text with no bubble, author or delete button. All other messages
 * appear in a bubble at most 300 dp wide, on the right for the user's own and on the left for
 * others.
 */
@Composable
private fun MensajeChatItem(m: MensajeChat, esMio: Boolean, onBorrar: () -> Unit) {
    if (m.tipo == MensajeChat.TIPO_SISTEMA) {
        Text(
            m.texto,
            Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center
        )
        return
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (esMio) Alignment.End else Alignment.Start) {
        Card(
            modifier = Modifier.widthIn(max = 300.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (esMio) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Column(Modifier.padding(10.dp)) {
                // Others' messages show the non-blank values of author name and workshop name
                // joined by " · ". When both are blank the label becomes "Mecánico", and a name
                // with no workshop shows just the name.
                Text(
                    if (esMio) "Vos" else listOf(m.autorNombre, m.autorTallerNombre).filter { it.isNotBlank() }
                        .joinToString(" · ").ifBlank { "Mecánico" },
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold
                )
                // The order decides which label wins: borrado, then bloqueadoPorIa, then moderado.
                // A message with several flags shows only the first, and the content appears only
                // when none is set.
                when {
                    m.borrado -> Text("Mensaje eliminado", fontStyle = FontStyle.Italic)
                    m.bloqueadoPorIa -> Text("Mensaje bloqueado por contenido inapropiado", fontStyle = FontStyle.Italic)
                    m.moderado -> Text("Mensaje ocultado por un moderador", fontStyle = FontStyle.Italic)
                    else -> ContenidoMensaje(m)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null fecha shows an empty string; otherwise the timestamp becomes
                    // day/month hour:minute formatted in the es-AR locale, with a new formatter
                    // built on each recomposition.
                    Text(
                        m.fecha?.let { SimpleDateFormat("dd/MM HH:mm", Locale("es", "AR")).format(it.toDate()) } ?: "",
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Only borrado hides the delete button, so the user's own messages that are
                    // blocked or moderated can still be deleted.
                    if (esMio && !m.borrado) {
                        IconButton(onClick = onBorrar, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Filled.Delete, contentDescription = "Borrar mensaje", Modifier.size(18.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Picks the media view from tipo and then shows the caption for any type. A tipo outside the three
 * branches matches no case, so only its text is shown.
 */
@Composable
private fun ContenidoMensaje(m: MensajeChat) {
    val context = LocalContext.current
    when (m.tipo) {
        MensajeChat.TIPO_IMAGEN -> AsyncImage(
            model = m.mediaUrl,
            contentDescription = "Foto",
            modifier = Modifier.widthIn(max = 260.dp).heightIn(max = 260.dp)
        )
        MensajeChat.TIPO_VIDEO -> Row(
            Modifier.clickable {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(m.mediaUrl), "video/*"))
                }
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
            // The duration comes from the stored mediaDuracionSegundos, since the video is not
            // loaded here.
            Text("Video · ${minutosSegundos(m.mediaDuracionSegundos)}")
        }
        MensajeChat.TIPO_AUDIO -> NotaDeVoz(m)
    }
    if (m.texto.isNotBlank()) Text(m.texto)
}

@Composable
private fun NotaDeVoz(m: MensajeChat) {
    // These three flows come from the single ChatAudioPlayer object, so every voice-note row on
    // screen recomposes when any note's playback changes.
    val urlSonando by ChatAudioPlayer.audioReproduciendoUrl.collectAsState()
    val posicionMs by ChatAudioPlayer.posicionMs.collectAsState()
    val duracionMs by ChatAudioPlayer.duracionMs.collectAsState()
    // Pausing changes no flow, so each tap bumps this to read the player again.
    var toques by remember { mutableIntStateOf(0) }
    // Asks the player about this note's URL again whenever the playing URL, the position or the
    // tap counter changes.
    val sonando = remember(urlSonando, posicionMs, toques) { ChatAudioPlayer.estaReproduciendo(m.mediaUrl) }
    val esEste = urlSonando == m.mediaUrl
    // The player's duration is used only when this note is the one loaded and the player reports
    // more than 0; otherwise the stored seconds are used, so a 7 s note that is not playing gives
    // 7000 ms.
    val totalMs = if (esEste && duracionMs > 0) duracionMs else m.mediaDuracionSegundos * 1000

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every tap calls reproducir with this note's URL and bumps toques, so sonando is read
        // from the player again even when no flow emits.
        IconButton(onClick = {
            ChatAudioPlayer.reproducir(m.mediaUrl)
            toques++
        }) {
            Icon(
                if (sonando) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (sonando) "Pausar audio" else "Reproducir audio"
            )
        }
        Column(Modifier.widthIn(min = 120.dp, max = 200.dp)) {
            // Only the row that is playing shows a ratio, such as 3500 of 7000 ms filling 0.5;
            // every other row stays at 0, and a total of 0 also gives 0, which avoids dividing by
            // zero.
            LinearProgressIndicator(
                progress = { if (esEste && totalMs > 0) posicionMs.toFloat() / totalMs else 0f },
                modifier = Modifier.fillMaxWidth()
            )
            // The position shows only for the note that is playing; others show 0:00. Both values
            // are truncated to whole seconds, so 3500 ms reads as 0:03.
            Text(
                "${minutosSegundos((if (esEste) posicionMs else 0) / 1000)} / ${minutosSegundos(totalMs / 1000)}",
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Whole minutes and zero-padded seconds, with no hour field: 125 gives "2:05" and 3700 gives
 * "61:40".
 */
private fun minutosSegundos(segundos: Int) = "%d:%02d".format(segundos / 60, segundos % 60)
