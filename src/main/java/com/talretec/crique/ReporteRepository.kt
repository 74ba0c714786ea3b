package com.talretec.crique

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import com.google.firebase.storage.storage

import kotlinx.coroutines.tasks.await

class ReporteRepository {
    private val TAG = "ReporteRepo"
    private val firestore = Firebase.firestore
    private val storage = Firebase.storage

    /**
     * Envía un reporte: sube la captura a Storage (si hay) y guarda el
     * documento en la colección "reportes" de Firestore.
     * @return el id del reporte creado
     */
    suspend fun enviarReporte(
        context: Context,
        autorUid: String,
        autorEmail: String,
        autorNombre: String,
        tallerId: String,
        tallerNombre: String,
        tipo: String,
        mensaje: String,
        capturaUri: Uri? = null
    ): String {
        // document() makes the id locally without a network call, so the same id can name both the
        // Storage file and the Firestore document before anything is written.
        val ref = firestore.collection("reportes").document()
        val reporteId = ref.id

        // 1) Subir captura si existe (necesario antes de construir el objeto)
        var capturaUrl = ""
        if (capturaUri != null) {
            // A failed upload never stops the report; it is saved with an empty capturaUrl. Errors
            // from set() below still reach the caller.
            try {
                capturaUrl = subirCaptura(context, capturaUri, autorUid, reporteId)
            } catch (e: Exception) {
                Log.e(TAG, "Error al subir captura, se envia reporte sin imagen", e)
            }
        }

        // 2) Construir reporte con la URL de la captura ya resuelta
        val reporte = Reporte(
            id = reporteId,
            autorUid = autorUid,
            autorEmail = autorEmail,
            autorNombre = autorNombre,
            tallerId = tallerId,
            tallerNombre = tallerNombre,
            tipo = tipo,
            mensaje = mensaje.trim(),
            capturaUrl = capturaUrl,
            versionApp = obtenerVersionApp(context),
            modeloDispositivo = Build.MANUFACTURER + " " + Build.MODEL,
            versionAndroid = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
            estado = Reporte.ESTADO_NUEVO,
            respuesta = "",
            fecha = Timestamp.now()
        )

        // 3) Guardar en Firestore con el id fijado del documento
        ref.set(reporte).await()
        Log.d(TAG, "Reporte enviado: " + reporteId)
        return reporteId
    }

    private suspend fun subirCaptura(
        context: Context,
        capturaUri: Uri,
        autorUid: String,
        reporteId: String
    ): String {
        // Leer los bytes de la imagen desde la uri
        val input = context.contentResolver.openInputStream(capturaUri)
            ?: throw Exception("No se pudo leer la imagen")
        // Reads the whole image into memory; use closes the stream even if reading throws.
        val bytes = input.use { it.readBytes() }

        // The name always ends in .jpg, whatever the image type, and one capture per report id
        // overwrites any earlier file.
        val path = "reportes/" + autorUid + "/" + reporteId + ".jpg"
        val storRef = storage.reference.child(path)

        storRef.putBytes(bytes).await()
        // The download URL is requested only after putBytes finishes, since the object must exist
        // first.
        val urlUri = storRef.downloadUrl.await()
        return urlUri.toString()
    }

    private fun obtenerVersionApp(context: Context): String {
        // Any lookup failure gives "desconocida" rather than an exception.
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // PackageInfoCompat reads the version code on API levels before 28 too.
            info.versionName + " (" + PackageInfoCompat.getLongVersionCode(info) + ")"
        } catch (e: Exception) {
            "desconocida"
        }
    }
}
