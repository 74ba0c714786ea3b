/*
 * Stores a workshop's profile in the Firestore "talleres" collection and its logo in Cloud Storage
 * under a fixed per-workshop path. Each method suspends on its Firebase tasks, so any failure
 * reaches the caller as an exception. The logo methods pair a Storage upload or delete with an
 * update of the document's logoUrl field.
 */
package com.talretec.crique

import android.net.Uri
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import com.google.firebase.storage.storage
import kotlinx.coroutines.tasks.await

// ========================================
// REPOSITORY - PERFIL TALLER
// ========================================

class PerfilTallerRepository {
    private val firestore = Firebase.firestore
    private val storage = Firebase.storage

    suspend fun obtenerTaller(tallerId: String): Taller? {
        val doc = firestore.collection("talleres").document(tallerId).get().await()
        // The id comes from the document key, not from the stored fields. A document that does not
        // exist gives null.
        return doc.toObject(Taller::class.java)?.copy(id = doc.id)
    }

    suspend fun actualizarPerfil(tallerId: String, taller: Taller) {
        val campos = mapOf(
            "nombre" to taller.nombre,
            "direccion" to taller.direccion,
            "ciudad" to taller.ciudad,
            "provincia" to taller.provincia,
            "telefono" to taller.telefono,
            "whatsapp" to taller.whatsapp,
            "email" to taller.email,
            "cuit" to taller.cuit,
            "condicionIva" to taller.condicionIva,
            "sitioWeb" to taller.sitioWeb,
            "piePresupuesto" to taller.piePresupuesto,
            "fechaModificacion" to Timestamp.now()
        )
        // update fails if the document does not exist. Fields left out of the map, such as
        // instagram or logoUrl, keep their stored values.
        firestore.collection("talleres").document(tallerId).update(campos).await()
    }

    suspend fun subirLogo(tallerId: String, imagenUri: Uri): String {
        val ref = storage.reference.child("talleres/$tallerId/logo.jpg")
        // The fixed file name means a new upload replaces the previous logo. The upload must
        // finish before downloadUrl is read.
        ref.putFile(imagenUri).await()
        val url = ref.downloadUrl.await().toString()

        // Actualizar URL en Firestore
        firestore.collection("talleres").document(tallerId)
            .update("logoUrl", url).await()

        return url
    }

    suspend fun quitarLogo(tallerId: String) {
        try {
            val ref = storage.reference.child("talleres/$tallerId/logo.jpg")
            ref.delete().await()
        } catch (e: Exception) { /* Se continúa aunque falle el borrado */ }

        // Any Storage delete error is ignored, so logoUrl is still set to an empty string.
        firestore.collection("talleres").document(tallerId)
            .update("logoUrl", "").await()
    }
}
