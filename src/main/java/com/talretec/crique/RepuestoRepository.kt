/*
 * Reads and writes spare-part documents in Firestore under talleres/{tallerId}/repuestos. The list
 * reads come as a live Flow or a one-shot fetch, and both put the document id into the object,
 * drop inactive parts and sort by description ignoring case. Deletion only sets activo to false,
 * so obtenerRepuesto still returns such parts. Each suspend call awaits its Firestore task, so a
 * failed task is thrown to the caller.
 */
package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class RepuestoRepository {
    private val firestore = Firebase.firestore

    fun observarRepuestos(tallerId: String): Flow<List<Repuesto>> = callbackFlow {
        val listener = firestore.collection("talleres")
            .document(tallerId)
            .collection("repuestos")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // A listener error ends the flow with that error, which collectors receive as
                    // an exception.
                    close(error)
                    return@addSnapshotListener
                }
                // Documents that cannot be mapped to Repuesto are skipped, and a null snapshot
                // sends an empty list.
                val lista = snapshot?.documents
                    ?.mapNotNull { doc ->
                        doc.toObject(Repuesto::class.java)?.copy(id = doc.id)
                    }
                    ?.filter { it.activo }
                    ?.sortedBy { it.descripcion.lowercase() }
                    .orEmpty()
                // trySend is used because the listener callback cannot suspend.
                trySend(lista)
            }
        // Keeps the flow open until collection stops, then detaches the Firestore listener.
        awaitClose { listener.remove() }
    }

    suspend fun listarRepuestos(tallerId: String): List<Repuesto> {
        val snapshot = firestore.collection("talleres").document(tallerId)
            .collection("repuestos").get().await()
        return snapshot.documents
            .mapNotNull { doc -> doc.toObject(Repuesto::class.java)?.copy(id = doc.id) }
            .filter { it.activo }
            .sortedBy { it.descripcion.lowercase() }
    }

    suspend fun obtenerRepuesto(tallerId: String, repuestoId: String): Repuesto? {
        val doc = firestore.collection("talleres").document(tallerId)
            .collection("repuestos").document(repuestoId).get().await()
        // Returns null when the document does not exist, and unlike the list reads it also returns
        // inactive parts.
        return doc.toObject(Repuesto::class.java)?.copy(id = doc.id)
    }

    suspend fun crearRepuesto(tallerId: String, repuesto: Repuesto): String {
        val ahora = Timestamp.now()
        // document() with no path generates the id locally, so it is known before the write and is
        // stored inside the document as well.
        val ref = firestore.collection("talleres").document(tallerId)
            .collection("repuestos").document()
        val datos = repuesto.copy(
            id = ref.id,
            fechaAlta = ahora,
            fechaModificacion = ahora,
            activo = true
        )
        ref.set(datos).await()
        return ref.id
    }

    suspend fun actualizarRepuesto(tallerId: String, repuesto: Repuesto) {
        // set replaces the whole document, so fechaAlta and activo come from the passed
        // object; set creates the document if repuesto.id does not exist.
        val datos = repuesto.copy(fechaModificacion = Timestamp.now())
        firestore.collection("talleres").document(tallerId)
            .collection("repuestos").document(repuesto.id)
            .set(datos).await()
    }

    suspend fun ajustarStock(tallerId: String, repuestoId: String, delta: Double) {
        // The server applies the increment atomically, so concurrent adjustments do not overwrite
        // each other, and a negative delta lowers stock.
        firestore.collection("talleres").document(tallerId)
            .collection("repuestos").document(repuestoId)
            .update(
                mapOf(
                    "cantidad" to FieldValue.increment(delta),
                    "fechaUltimoMovimiento" to Timestamp.now(),
                    "fechaModificacion" to Timestamp.now()
                )
            ).await()
    }

    // Borrado lógico: el documento se conserva y se marca como inactivo
    suspend fun borrarRepuesto(tallerId: String, repuestoId: String) {
        // update fails if the document does not exist, whereas set would create it.
        firestore.collection("talleres").document(tallerId)
            .collection("repuestos").document(repuestoId)
            .update("activo", false).await()
    }
}
