/*
 * Checks a chat video against size and duration limits and uploads it to Firebase Storage,
 * returning its download URL. validarVideo reads the size through a file descriptor and the
 * duration through MediaMetadataRetriever on the IO dispatcher, and returns a verdict paired with
 * the seconds it read. subirVideo does not call validarVideo itself, so validation happens only
 * when the caller runs it first.
 */
package com.talretec.crique

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.google.firebase.Firebase
import com.google.firebase.storage.storage
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Sube videos del chat a Firebase Storage.
 * Validaciones en cliente:
 *  - Tamaño ≤ 30 MB
 *  - Duración ≤ 60 segundos
 *
 * Formato de salida: MP4
 * Ruta Storage: chat_global/{autorUid}/{uuid}.mp4
 */
object ChatVideoHelper {

    /**
     * The L suffix makes the product a Long: 31,457,280 bytes.
     */
    const val TAMANO_MAX_BYTES  = 30 * 1024 * 1024L   // 30 MB
    const val DURACION_MAX_SEG  = 60                   // 60 segundos

    /**
     * Valido carries no data, while Invalido carries the message to show the user.
     */
    sealed class ResultadoValidacion {
        object Valido : ResultadoValidacion()
        data class Invalido(val mensaje: String) : ResultadoValidacion()
    }

    /**
     * Valida tamaño y duración del video.
     * Se ejecuta en el dispatcher IO.
     */
    suspend fun validarVideo(context: Context, videoUri: Uri): Pair<ResultadoValidacion, Int> =
        withContext(Dispatchers.IO) {
            // ── Tamaño ──────────────────────────────────────────────────────────
            val tamano = try {
                // If the descriptor cannot be opened or has no size, the size becomes 0, so this
                // check passes and the duration check decides.
                context.contentResolver
                    .openFileDescriptor(videoUri, "r")
                    .use { it?.statSize ?: 0L }
            } catch (_: Exception) { 0L }

            if (tamano > TAMANO_MAX_BYTES) {
                // Integer division gives whole megabytes, truncated toward zero.
                val mb = tamano / (1024 * 1024)
                return@withContext Pair(
                    ResultadoValidacion.Invalido(
                        "El video pesa ${mb}MB y el máximo es 30MB. " +
                        "Recortalo desde la galería o grabalo en menor calidad."
                    ), 0
                )
            }

            // ── Duración ─────────────────────────────────────────────────────────
            var duracionMs = 0L
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, videoUri)
                // The duration key holds milliseconds as text, and a missing or non-numeric value
                // leaves 0.
                duracionMs = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            } catch (_: Exception) {
                // Si no se puede leer, la duración queda en 0 y se rechaza abajo
            } finally {
                // Release sits in finally so the retriever is freed even when setDataSource
                // throws.
                try { retriever.release() } catch (_: Exception) {}
            }

            // Milliseconds truncate to whole seconds: 60,999 ms gives 60 and passes, while 61,000
            // ms gives 61 and is rejected.
            val duracionSeg = (duracionMs / 1000).toInt()
            if (duracionSeg > DURACION_MAX_SEG) {
                return@withContext Pair(
                    ResultadoValidacion.Invalido(
                        "El video dura ${duracionSeg}s y el máximo es 60s. " +
                        "Recortalo o elegí uno más corto."
                    ), duracionSeg
                )
            }

            // Run after the maximum check, this rejects unreadable durations and clips under one
            // second, such as 800 ms becoming 0.
            if (duracionSeg <= 0) {
                return@withContext Pair(
                    ResultadoValidacion.Invalido("No se pudo leer la duración del video. Probá con otro archivo."),
                    0
                )
            }

            Pair(ResultadoValidacion.Valido, duracionSeg)
        }

    /**
     * Sube el video a Firebase Storage y devuelve la URL de descarga.
     * @param onProgreso  Callback con porcentaje 0-100 para la barra de progreso.
     */
    suspend fun subirVideo(
        context: Context,
        videoUri: Uri,
        autorUid: String,
        onProgreso: (Int) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        val storage  = Firebase.storage
        val nombreId = UUID.randomUUID().toString()
        val ref      = storage.reference.child("chat_global/$autorUid/$nombreId.mp4")

        val uploadTask = ref.putFile(videoUri)
        uploadTask.addOnProgressListener { snapshot ->
            val pct = (snapshot.bytesTransferred * 100.0 / snapshot.totalByteCount).toInt()
            onProgreso(pct)
        }
        // await suspends until the upload ends and rethrows its failure, so the URL is requested
        // only for a stored file.
        uploadTask.await()
        ref.downloadUrl.await().toString()
    }
}
