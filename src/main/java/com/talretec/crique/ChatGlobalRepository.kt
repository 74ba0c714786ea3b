/*
 * Reads and writes the Firestore collection chat_global. escucharMensajes pushes the newest 100
 * messages, oldest first, to its callbacks until the returned registration is removed. Each of the
 * four send methods reserves a new document, builds a MensajeChat with that id and the client's
 * current time, writes it and returns the id. borrarMensaje keeps the document and only blanks its
 * text and media fields.
 */
package com.talretec.crique

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

class ChatGlobalRepository {

    private val TAG = "ChatGlobalRepo"
    private val firestore = Firebase.firestore

    /**
     * The callbacks run again on every change, not once; call remove() on the result to stop them.
     */
    fun escucharMensajes(
        onMensajes: (List<MensajeChat>) -> Unit,
        onError: (Exception) -> Unit
    ): ListenerRegistration {
        // limitToLast depends on the orderBy above it. Together they keep the 100 most recent
        // messages by fecha but still deliver them ascending, e.g. 150 stored messages yields
        // numbers 51 to 150.
        return firestore.collection("chat_global")
            .orderBy("fecha", Query.Direction.ASCENDING)
            .limitToLast(100)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // An error event reports only the exception; onMensajes is not called for it.
                    Log.e(TAG, "Error en listener de mensajes", error)
                    onError(error)
                    return@addSnapshotListener
                }
                // A missing snapshot is treated as an empty chat, not as an error.
                if (snapshot == null) {
                    onMensajes(emptyList())
                    return@addSnapshotListener
                }
                // Parsear documento por documento con try/catch individual
                // para que un documento corrupto no rompa toda la lista de mensajes.
                val mensajes = snapshot.documents.mapNotNull { doc ->
                    try {
                        // The Firestore document id replaces any id held in the stored fields.
                        doc.toObject(MensajeChat::class.java)?.apply { id = doc.id }
                    } catch (e: Exception) {
                        Log.w(TAG, "Error al parsear mensaje ${doc.id}", e)
                        null
                    }
                }
                // The list can be shorter than the snapshot when some documents fail to parse.
                onMensajes(mensajes)
            }
    }

    suspend fun enviarMensajeTexto(
        autorUid: String,
        autorNombre: String,
        autorTallerId: String,
        autorTallerNombre: String,
        autorFotoUrl: String,
        texto: String
    ): String {
        // document() with no argument creates the id locally, so it is known before the write.
        val ref = firestore.collection("chat_global").document()
        // Arguments are positional and must follow the MensajeChat constructor order; here the
        // text is trimmed and the media slot stays empty.
        val mensaje = MensajeChat(
            ref.id,
            autorUid,
            autorNombre,
            autorTallerId,
            autorTallerNombre,
            autorFotoUrl,
            MensajeChat.TIPO_TEXTO,
            texto.trim(),
            "",
            "",
            0,
            false,
            false,
            false,
            emptyList(),
            Timestamp.now()
        )
        // await throws if the write fails, so the id is returned only after a successful write.
        ref.set(mensaje).await()
        return ref.id
    }

    // Enviar nota de audio
    suspend fun enviarMensajeAudio(
        autorUid: String,
        autorNombre: String,
        autorTallerId: String,
        autorTallerNombre: String,
        autorFotoUrl: String,
        audioUrl: String,
        duracionSegundos: Int
    ): String {
        val ref = firestore.collection("chat_global").document()
        // Audio leaves the text empty and puts its URL and duration in the same slots that photo
        // and video use.
        val mensaje = MensajeChat(
            ref.id,
            autorUid,
            autorNombre,
            autorTallerId,
            autorTallerNombre,
            autorFotoUrl,
            MensajeChat.TIPO_AUDIO,
            "",
            audioUrl,
            "",
            duracionSegundos,
            false,
            false,
            false,
            emptyList(),
            Timestamp.now()
        )
        ref.set(mensaje).await()
        return ref.id
    }

    suspend fun enviarMensajeFoto(
        autorUid: String,
        autorNombre: String,
        autorTallerId: String,
        autorTallerNombre: String,
        autorFotoUrl: String,
        fotoUrl: String,
        caption: String
    ): String {
        val ref = firestore.collection("chat_global").document()
        // A photo carries its trimmed caption as text and a duration of zero.
        val mensaje = MensajeChat(
            ref.id,
            autorUid,
            autorNombre,
            autorTallerId,
            autorTallerNombre,
            autorFotoUrl,
            MensajeChat.TIPO_IMAGEN,
            caption.trim(),
            fotoUrl,
            "",
            0,
            false,
            false,
            false,
            emptyList(),
            Timestamp.now()
        )
        ref.set(mensaje).await()
        return ref.id
    }

    // Enviar video
    suspend fun enviarMensajeVideo(
        autorUid: String,
        autorNombre: String,
        autorTallerId: String,
        autorTallerNombre: String,
        autorFotoUrl: String,
        videoUrl: String,
        caption: String,
        duracionSegundos: Int
    ): String {
        val ref = firestore.collection("chat_global").document()
        val mensaje = MensajeChat(
            ref.id,
            autorUid,
            autorNombre,
            autorTallerId,
            autorTallerNombre,
            autorFotoUrl,
            MensajeChat.TIPO_VIDEO,
            caption.trim(),
            videoUrl,
            "",
            duracionSegundos,
            false,
            false,
            false,
            emptyList(),
            Timestamp.now()
        )
        ref.set(mensaje).await()
        return ref.id
    }

    /**
     * Soft delete: the document stays in escucharMensajes results with borrado set; update fails
     * if the id does not exist.
     */
    suspend fun borrarMensaje(mensajeId: String) {
        firestore.collection("chat_global")
            .document(mensajeId)
            .update(mapOf("borrado" to true, "texto" to "", "mediaUrl" to ""))
            .await()
    }
}
