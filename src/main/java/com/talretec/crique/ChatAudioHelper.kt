package com.talretec.crique

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.storage.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.io.File
import java.util.UUID

/**
 * Helper para grabar audios en el chat global.
 *
 * Formato: AAC en contenedor MP4 (extensión .m4a).
 *
 * Límite de duración: 120 segundos (fijado con MediaRecorder.setMaxDuration).
 *
 * Uso típico:
 *   1. ChatAudioHelper.comenzarGrabacion(context) → recibe File.
 *   2. (El usuario mantiene el botón durante N segundos)
 *   3. ChatAudioHelper.detenerGrabacion() → devuelve Pair(File, duracion).
 *   4. ChatAudioHelper.subirAudio(file, autorUid) → suspend en IO, devuelve URL.
 */
object ChatAudioHelper {

    private const val TAG = "ChatAudioHelper"
    const val DURACION_MAX_SEG = 120
    const val DURACION_MAX_MS = (DURACION_MAX_SEG * 1000L)

    private var mediaRecorder: MediaRecorder? = null
    private var archivoActual: File? = null
    private var inicioGrabacionMs: Long = 0L

    /**
     * Inicia la grabación. Crea un archivo nuevo en cacheDir/audios_chat/.
     *
     * @throws Exception si ya hay una grabación en curso o no se puede iniciar.
     */
    fun comenzarGrabacion(context: Context): File {
        // Only one recording at a time. A non-null recorder is also what estaGrabando reports as
        // recording.
        if (mediaRecorder != null) {
            throw Exception("Ya hay una grabacion en curso")
        }

        val carpeta = File(context.cacheDir, "audios_chat").also { if (!it.exists()) it.mkdirs() }
        val archivo = File(carpeta, "audio_${System.currentTimeMillis()}.m4a")

        // The Context constructor exists only from API 31 (S). Older devices use the deprecated
        // no-argument one.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        try {
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then prepare() before start().
            mr.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64_000)
                setAudioSamplingRate(44_100)
                setOutputFile(archivo.absolutePath)
                // 120 × 1000 = 120000 ms, well within Int range.
                setMaxDuration(DURACION_MAX_MS.toInt())
                prepare()
                start()
            }
            // State is stored only after start() succeeds, so a failed start leaves no recording
            // active and the next call is not rejected.
            mediaRecorder = mr
            archivoActual = archivo
            inicioGrabacionMs = System.currentTimeMillis()
            Log.d(TAG, "Grabacion iniciada: ${archivo.absolutePath}")
            return archivo
        } catch (e: Exception) {
            Log.e(TAG, "Error al iniciar grabacion", e)
            try { mr.release() } catch (_: Exception) {}
            throw e
        }
    }

    /**
     * Detiene la grabación actual y devuelve Pair(archivo, duracionSegundos).
     * Si no hay grabación en curso, tira excepción.
     *
     * La duración devuelta es de al menos 1 segundo. Si MediaRecorder no puede
     * detenerse (grabación demasiado corta), borra el archivo y tira excepción.
     */
    fun detenerGrabacion(): Pair<File, Int> {
        val mr = mediaRecorder ?: throw Exception("No hay grabacion activa")
        val archivo = archivoActual ?: throw Exception("No hay archivo de audio")
        val ahora = System.currentTimeMillis()
        val duracionMs = ahora - inicioGrabacionMs
        // Measured by wall clock before stop(). Integer division truncates, so 2900 ms gives 2,
        // anything under 1000 ms is raised to 1, and a recording kept past the recorder's own
        // limit counts only up to that limit.
        val duracionSeg = ((duracionMs / 1000).toInt()).coerceIn(1, DURACION_MAX_SEG)

        try {
            mr.stop()
        } catch (e: Exception) {
            // Si la grabación es muy corta, MediaRecorder.stop() puede tirar
            // "Stop failed". En ese caso devolvemos error controlado.
            Log.w(TAG, "Error al detener grabacion (probablemente muy corta)", e)
            // State is cleared and the file removed even when stop fails, so a new recording can
            // start right away.
            try { mr.release() } catch (_: Exception) {}
            mediaRecorder = null
            archivoActual = null
            try { archivo.delete() } catch (_: Exception) {}
            throw Exception("La grabación es demasiado corta. Mantenete grabando al menos 1 segundo.")
        }
        try { mr.release() } catch (_: Exception) {}
        mediaRecorder = null
        archivoActual = null

        // A stop() that did not throw can still leave a missing or empty file. That case is
        // reported as a failed recording.
        if (!archivo.exists() || archivo.length() == 0L) {
            throw Exception("La grabación falló. Probá de nuevo.")
        }

        Log.d(TAG, "Grabacion terminada. Duracion: ${duracionSeg}s, tamano: ${archivo.length()} bytes")
        return Pair(archivo, duracionSeg)
    }

    /**
     * Cancela la grabación en curso y borra el archivo (no lo sube).
     */
    fun cancelarGrabacion() {
        try {
            mediaRecorder?.apply {
                try { stop() } catch (_: Exception) {}
                release()
            }
        } catch (_: Exception) {}
        try { archivoActual?.delete() } catch (_: Exception) {}
        mediaRecorder = null
        archivoActual = null
    }

    fun estaGrabando(): Boolean = mediaRecorder != null

    fun segundosGrabados(): Int {
        if (mediaRecorder == null) return 0
        // Whole seconds since start, truncated. Returns 0 while idle.
        return ((System.currentTimeMillis() - inicioGrabacionMs) / 1000).toInt()
    }

    /**
     * Sube el archivo de audio a Storage bajo chat_global/{autorUid}/.
     * Borra el archivo local después de subirlo.
     *
     * @param onProgreso callback opcional con porcentaje 0-100.
     * @return URL de descarga del audio subido.
     */
    suspend fun subirAudio(
        archivo: File,
        autorUid: String,
        onProgreso: (Int) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        val storage = Firebase.storage
        // A fresh UUID per upload, so sending the same file twice creates two objects instead of
        // overwriting one.
        val mensajeId = UUID.randomUUID().toString()
        val ref = storage.reference.child("chat_global/$autorUid/$mensajeId.m4a")

        val uploadTask = ref.putFile(Uri.fromFile(archivo))
        uploadTask.addOnProgressListener { snapshot ->
            val porcentaje = (snapshot.bytesTransferred * 100.0 / snapshot.totalByteCount).toInt()
            onProgreso(porcentaje)
        }
        uploadTask.await()

        val url = ref.downloadUrl.await().toString()

        // Limpiar el archivo local
        try { archivo.delete() } catch (_: Exception) {}

        url
    }
}
