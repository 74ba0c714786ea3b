/*
 * Drives the mechanics' chat end to end: the tests sign in as a new workshop, open the chat
 * screen, and check both the rendered nodes and the chat_global documents whose author is the
 * signed-in user. Messages from the other workshop are written to Firestore or sent through
 * ChatGlobalRepository before the screen opens. Picked media comes back through a faked GetContent
 * result. Robolectric shadows supply video durations, audio playback and the record-audio
 * permission. A second class, with no activity, checks that the view model drops blank text.
 */
package com.talretec.crique

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.UUID

/**
 * The mechanics' chat through MainActivity, signed in as a new workshop; the other workshop's messages
 * are written through ChatGlobalRepository. MediaRecorder and MediaPlayer are Robolectric's shadows.
 */
class ChatTest : PruebaDeApp() {
    /**
     * Reads back from Firestore the chat documents authored by the current uid, so assertions
     * count what was stored rather than what the screen shows. mapNotNull skips any document
     * toObject turns into null, and the !! requires a signed-in user.
     */
    private fun misMensajes(): List<MensajeChat> = runBlocking {
        Firebase.firestore.collection("chat_global").whereEqualTo("autorUid", Firebase.auth.currentUser!!.uid)
            .get().await().documents.mapNotNull { it.toObject(MensajeChat::class.java) }
    }

    // Firestore and the media shadows deliver on the main looper, which esperar runs.
    private fun esperarMensaje(tipo: String) = esperar { misMensajes().any { it.tipo == tipo } }

    /**
     * Turns the message's mediaUrl into a Storage reference and reads whether its download-URL
     * task reports success at that moment; this is how the tests confirm the media was uploaded.
     */
    private fun subido(url: String) = FirebaseStorage.getInstance().getReferenceFromUrl(url).downloadUrl.isSuccessful

    /**
     * Signs in as a new workshop named Taller Norte, then taps the chat entry on the dashboard.
     * Tests that seed messages do so before calling this, so the screen loads them.
     */
    private fun entrarAlChat() {
        entrarConTallerNuevo("Taller Norte")
        abrir("Chat de mecánicos")
    }

    @Test
    fun leerElChatDeOtroTaller() {
        // The random suffix makes this text unique, so the scroll below finds this run's message
        // among any others already in chat_global.
        val texto = "Hola desde el Sur ${UUID.randomUUID()}"
        runBlocking {
            val chat = Firebase.firestore.collection("chat_global")
            // Writes one hidden variant per flag (moderado, bloqueadoPorIa, borrado), each with
            // the text prefix "oculto". The test later expects their placeholder labels and no
            // node containing "oculto".
            listOf(MensajeChat(moderado = true), MensajeChat(bloqueadoPorIa = true), MensajeChat(borrado = true)).forEach {
                chat.document().set(it.copy(autorUid = "uid-sur", texto = "oculto $texto", fecha = Timestamp.now())).await()
            }
            // The visible message, sent through the repository as uid-sur, so it shows as another
            // author's message with name and workshop.
            ChatGlobalRepository().enviarMensajeTexto("uid-sur", "Rosa", "taller-sur", "Taller Sur", "", texto)
        }
        entrarAlChat()
        // Waits until the scrollable list can reach the visible message. runCatching turns the
        // exception thrown while the message is absent into false, so the condition reads false
        // instead of throwing.
        esperarUI { runCatching { app.onNode(hasScrollAction()).performScrollToNode(hasText(texto)) }.isSuccess }
        // "Rosa · Taller Sur" joins the author and workshop names passed above. The other three
        // labels are the placeholders shown in place of the moderated, AI-blocked and deleted
        // messages.
        listOf("Rosa · Taller Sur", "Mensaje ocultado por un moderador", "Mensaje bloqueado por contenido inapropiado", "Mensaje eliminado")
            .forEach { app.onNode(hasScrollAction()).performScrollToNode(hasText(it)) }
        // All hidden texts share the "oculto" prefix, so zero substring matches shows that none of
        // the three leaked onto the screen.
        app.onAllNodesWithText("oculto", substring = true).assertCountEquals(0)
    }

    @Test
    fun enviarUnTexto() {
        entrarAlChat()
        val texto = "Buen día ${UUID.randomUUID()}"
        app.onNodeWithText("Mensaje").performTextInput(texto)
        app.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto(texto)
        // The user's own messages are labelled "Vos" instead of the author name.
        app.onNodeWithText("Vos").assertExists()
        // single() also proves that the send produced exactly one document for this user, stamped
        // with the signed-in workshop's id.
        assertEquals(tallerId(), misMensajes().single().autorTallerId)
    }

    @Test
    fun enviarUnaFoto() {
        entrarAlChat()
        // The button starts a GetContent picker, which elegirEnSelector answers with a cached
        // file. The stored message must then have type TIPO_IMAGEN, a mediaUrl that resolves in
        // Storage, and a bubble described as "Foto".
        app.onNodeWithContentDescription("Enviar foto").performClick()
        elegirEnSelector(archivoDePrueba("foto.jpg"))
        esperarMensaje(MensajeChat.TIPO_IMAGEN)
        assertTrue(subido(misMensajes().single().mediaUrl))
        esperarUI { app.onAllNodesWithContentDescription("Foto").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun enviarUnVideoDentroDeLosLimites() {
        entrarAlChat()
        val largo = archivoDePrueba("largo.mp4")
        // The shadow retriever has no real decoder, so each file's duration is registered against
        // its data source before picking. Here 90000 ms is 90 s, past the 60 s limit named in the
        // error.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app.activity, largo), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000")
        app.onNodeWithContentDescription("Enviar video", substring = true).performClick()
        elegirEnSelector(largo)
        // The long video is refused with a dialog and no document is written; the single() check
        // below relies on that.
        esperarTexto("el máximo es 60s")
        app.onNodeWithText("Cerrar").performClick()

        val corto = archivoDePrueba("corto.mp4")
        // 5000 ms is shown in the bubble as "0:05".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app.activity, corto), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        app.onNodeWithContentDescription("Enviar video", substring = true).performClick()
        elegirEnSelector(corto)
        esperarTexto("Video · 0:05")
        assertTrue(subido(misMensajes().single().mediaUrl))
    }

    @Test
    fun grabarYEnviarUnaNotaDeVozYCancelarOtra() {
        entrarAlChat()
        val microfono = app.onNodeWithContentDescription("Mantener para grabar audio")
        // Without the permission a press asks for it and records nothing.
        microfono.performTouchInput { down(center); up() }
        // The first press only requested RECORD_AUDIO, which the shadow activity records as its
        // last permission request; the helper is not recording.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(ChatAudioHelper.estaGrabando())

        // Once the permission is granted, holding the button starts recording and the "Grabando"
        // indicator appears.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microfono.performTouchInput { down(center) }
        esperarTexto("Grabando")
        grabacionEnCurso().writeBytes(ByteArray(64) { 1 }) // what the real MediaRecorder would have written
        microfono.performTouchInput { up() }
        // Lifting the finger sends the note: an audio message is stored and its file uploaded.
        esperarMensaje(MensajeChat.TIPO_AUDIO)
        assertTrue(subido(misMensajes().single().mediaUrl))

        microfono.performTouchInput { down(center) }
        esperarTexto("Grabando")
        // Dragging away from the button before lifting cancels. Recording stops, the indicator
        // goes, and the count stays at the one audio message sent before.
        microfono.performTouchInput { moveTo(Offset(-200f, -200f)); up() }
        esperarUI { app.onAllNodesWithText("Grabando", substring = true).fetchSemanticsNodes().isEmpty() }
        assertFalse(ChatAudioHelper.estaGrabando())
        assertEquals(1, misMensajes().size)
    }

    @Test
    fun reproducirUnaNotaDeVoz() {
        val url = "http://127.0.0.1:9/nota-${UUID.randomUUID()}.m4a"
        // The shadow player gets its media info by URL: 7000 ms duration and 0 preparation delay.
        // The random file name keeps the URL distinct between runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(7000, 0))
        runBlocking { ChatGlobalRepository().enviarMensajeAudio("uid-sur", "Rosa", "taller-sur", "Taller Sur", "", url, 7) }
        entrarAlChat()
        esperarTexto("0:00 / 0:07")
        // Several play buttons can be on screen; the last one is taken as the message just seeded.
        app.onAllNodesWithContentDescription("Reproducir audio").onLast().performClick()
        esperar { ChatAudioPlayer.estaReproduciendo(url) }
        // Pausing flips the player state at once and removes the pause control, so the asserts
        // need no wait.
        app.onNodeWithContentDescription("Pausar audio").performClick()
        assertFalse(ChatAudioPlayer.estaReproduciendo(url))
        app.onNodeWithContentDescription("Pausar audio").assertDoesNotExist()
    }

    @Test
    fun borrarUnMensajePropio() {
        // Signs in and seeds before opening the chat, because the message needs the signed-in uid.
        // That makes it the user's own message, which is what offers the delete button.
        entrarConTallerNuevo()
        val texto = "Para borrar ${UUID.randomUUID()}"
        runBlocking { ChatGlobalRepository().enviarMensajeTexto(Firebase.auth.currentUser!!.uid, "Yo", tallerId(), "Taller", "", texto) }
        abrir("Chat de mecánicos")
        esperarTexto(texto)
        app.onNodeWithContentDescription("Borrar mensaje").performClick()
        app.onNodeWithText("Borrar").performClick()
        // Deletion is soft: the document stays with borrado set, and the text leaves the screen.
        esperar { misMensajes().single().borrado }
        app.onNodeWithText(texto).assertDoesNotExist()
    }

    /** The file ChatAudioHelper is recording into (its MediaRecorder is a shadow that writes nothing). */
    private fun grabacionEnCurso() =
        ChatAudioHelper::class.java.getDeclaredField("archivoActual").apply { isAccessible = true }.get(null) as File
}

/** A small file in the app's cache, as a picker would hand it over. */
fun PruebaDeApp.archivoDePrueba(nombre: String, bytes: ByteArray = ByteArray(256) { it.toByte() }): Uri =
    Uri.fromFile(File(app.activity.cacheDir, "${UUID.randomUUID()}-$nombre").apply { writeBytes(bytes) })

/** Answers the GetContent picker the screen just started with [uri]. */
fun PruebaDeApp.elegirEnSelector(uri: Uri) {
    // Takes the activity-for-result the screen just started and answers it with RESULT_OK and the
    // uri as data. It must follow the tap that opens the picker, since there is otherwise no
    // request to answer.
    val pedido = shadowOf(app.activity).nextStartedActivityForResult
    shadowOf(app.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Runs against ChatGlobalViewModel directly, with no activity. It signs in through AuthViewModel,
 * loads the chat, and then sends a blank and a real message.
 */
@RunWith(RobolectricTestRunner::class)
class ChatReglasTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun unMensajeVacioNoSeEnvia() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // crique.cuenta sets the account the sign-in uses. A random address gives a user with no
        // earlier messages in the chat.
        System.setProperty("crique.cuenta", "chat-${UUID.randomUUID()}@crique.test")
        val auth = AuthViewModel.Factory(app).create(AuthViewModel::class.java)
        auth.iniciarSesionConGoogle()
        // Waits until the state has left both Idle and Cargando, meaning sign-in finished either
        // way.
        esperar { auth.estado.value !is AuthEstado.Cargando && auth.estado.value !is AuthEstado.Idle }
        val vm = ChatGlobalViewModel.Factory(app).create(ChatGlobalViewModel::class.java)
        vm.inicializar()
        esperar { !vm.estado.value.cargando }

        // The blank text is sent first. Only "hola" shows up among this user's messages, so the
        // whitespace was dropped rather than sent.
        vm.enviarMensaje("   ")
        vm.enviarMensaje("hola")
        val mios = { vm.estado.value.mensajes.filter { it.autorUid == vm.estado.value.miUid } }
        esperar { mios().isNotEmpty() }
        assertEquals(listOf("hola"), mios().map { it.texto })
    }
}
