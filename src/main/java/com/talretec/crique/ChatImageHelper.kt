package com.talretec.crique

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.firebase.Firebase
import com.google.firebase.storage.storage
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Comprime una imagen (Uri), la redimensiona a máx 1024px
 * y la sube a Firebase Storage en la carpeta chat_global/{autorUid}/{uuid}.jpg
 * Devuelve la URL de descarga del archivo subido.
 */
object ChatImageHelper {

    /**
     * Longest side limit in pixels, used first for the power-of-two sampling and then as the exact
     * target width.
     */
    private const val ANCHO_MAX = 1024
    private const val CALIDAD   = 70   // 0-100, 70 = buena calidad/peso ratio

    suspend fun comprimirYSubir(
        context: Context,
        imagenUri: Uri,
        autorUid: String
    ): String = withContext(Dispatchers.IO) {

        // 1. Decodificar con submuestreo para ahorrar memoria
        val bitmap = decodificarConSubmuestreo(context, imagenUri)
            ?: throw Exception("No se pudo decodificar la imagen")

        // 2. Comprimir a JPEG
        val baos = ByteArrayOutputStream()
        // Quality 70 is applied to every image regardless of its size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, CALIDAD, baos)
        val bytes = baos.toByteArray()

        // 3. Subir a Storage
        val storage  = Firebase.storage
        // A random name per upload keeps several images from the same author from overwriting each
        // other.
        val nombreId = UUID.randomUUID().toString()
        val ref      = storage.reference.child("chat_global/$autorUid/$nombreId.jpg")
        ref.putBytes(bytes).await()

        // 4. Obtener URL de descarga
        ref.downloadUrl.await().toString().also {
            // The bitmap is recycled only after upload and URL succeed; its pixels are already
            // copied into `bytes`.
            bitmap.recycle()
        }
    }

    private fun decodificarConSubmuestreo(context: Context, uri: Uri): Bitmap? {
        // Leer solo dimensiones primero
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds no pixels are allocated; only outWidth/outHeight are filled in,
        // or -1 if decoding fails, which leaves sampleSize at 1.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opciones) }

        val anchoOriginal = opciones.outWidth
        val altoOriginal  = opciones.outHeight
        var sampleSize    = 1

        // Calcular factor de reducción (potencia de 2)
        while (anchoOriginal / sampleSize > ANCHO_MAX || altoOriginal / sampleSize > ANCHO_MAX) {
            // Example: 4000x3000 gives 4000 and 2000 (both over 1024), then 1000x750, so
            // sampleSize = 4.
            sampleSize *= 2
        }

        // Decodificar con el factor de reducción
        val opcionesFinal = BitmapFactory.Options().apply { inSampleSize = sampleSize; inPreferredConfig = Bitmap.Config.RGB_565 }
        val bitmap = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, opcionesFinal) } ?: return null

        // Escalar al tamaño exacto si sigue siendo mayor al máximo
        return if (bitmap.width > ANCHO_MAX) {
            val ratio  = ANCHO_MAX.toFloat() / bitmap.width
            val altoNuevo = (bitmap.height * ratio).toInt()
            val escalado = Bitmap.createScaledBitmap(bitmap, ANCHO_MAX, altoNuevo, true)
            // createScaledBitmap may return the same instance, which must not be recycled.
            if (escalado != bitmap) bitmap.recycle()
            escalado
        } else bitmap
    }
}
