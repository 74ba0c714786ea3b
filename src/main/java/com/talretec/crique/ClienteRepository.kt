/*
 * Reads and writes client documents kept in Firestore under talleres/{tallerId}/clientes, turning
 * each document into a Cliente whose id is set from the document id. Reads come either as a live
 * Flow fed by a snapshot listener or as one-shot suspend queries. Every write is a suspend call
 * that waits for Firestore to finish. Deletion only marks data as inactive: the client and every
 * vehicle in its vehiculos subcollection get activo set to false in one batch.
 */
package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import com.google.firebase.firestore.toObject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class ClienteRepository {

    private val firestore: FirebaseFirestore = Firebase.firestore

    /**
     * Emits the active clients, ordered by nombre, each time the query result changes; a listener
     * error ends the flow with that exception, and when collection stops the listener is removed.
     */
    fun observarClientes(tallerId: String): Flow<List<Cliente>> = callbackFlow {
        val listener = firestore.collection("talleres")
            .document(tallerId)
            .collection("clientes")
            .whereEqualTo("activo", true)
            .orderBy("nombre", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }
                // Documents that fail to map are dropped, and a null snapshot gives an empty list.
                val lista = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject<Cliente>()?.copy(id = doc.id)
                } ?: emptyList()
                trySend(lista)
            }
        awaitClose { listener.remove() }
    }

    /**
     * Reads every client and then filters and sorts in memory, so the sort ignores case, unlike
     * the Firestore ordering in observarClientes.
     */
    suspend fun listarClientesActivos(tallerId: String): List<Cliente> {
        val snapshot = firestore.collection("talleres")
            .document(tallerId)
            .collection("clientes")
            .get()
            .await()
        return snapshot.documents
            .mapNotNull { doc -> doc.toObject<Cliente>()?.copy(id = doc.id) }
            .filter { it.activo }
            .sortedBy { it.nombre.lowercase() }
    }

    suspend fun obtenerCliente(tallerId: String, clienteId: String): Cliente? {
        val doc = firestore.collection("talleres")
            .document(tallerId)
            .collection("clientes")
            .document(clienteId)
            .get()
            .await()
        // Returns null when no document exists with that id.
        return doc.toObject<Cliente>()?.copy(id = doc.id)
    }

    /**
     * Always stores zero vehicles, the current time, activo true and the creator uid, whatever
     * cliente holds, and returns the id Firestore generates.
     */
    suspend fun crearCliente(tallerId: String, cliente: Cliente, creadoPorUid: String): String {
        val ahora = Timestamp.now()
        val clienteAGuardar = cliente.copy(
            cantidadVehiculos = 0,
            fechaAlta = ahora,
            activo = true,
            creadoPor = creadoPorUid
        )
        val docRef = firestore.collection("talleres")
            .document(tallerId)
            .collection("clientes")
            .add(clienteAGuardar)
            .await()
        return docRef.id
    }

    /**
     * set replaces the whole document, so cliente.id must name the existing document and every
     * field must hold its current value.
     */
    suspend fun actualizarCliente(tallerId: String, cliente: Cliente) {
        firestore.collection("talleres")
            .document(tallerId)
            .collection("clientes")
            .document(cliente.id)
            .set(cliente)
            .await()
    }

    suspend fun borrarCliente(tallerId: String, clienteId: String) {
        // Borrado lógico: marcar el cliente como inactivo y también todos sus vehículos
        val vehiculosSnapshot = firestore.collection("talleres")
            .document(tallerId)
            .collection("clientes")
            .document(clienteId)
            .collection("vehiculos")
            .get()
            .await()
        
        // The batch makes the client and vehicle updates commit together or not at all.
        val batch = firestore.batch()
        
        // Marcar todos los vehículos como inactivos
        for (vehDoc in vehiculosSnapshot.documents) {
            batch.update(vehDoc.reference, "activo", false)
        }
        
        // Marcar el cliente como inactivo y resetear cantidadVehiculos
        val clienteRef = firestore.collection("talleres")
            .document(tallerId)
            .collection("clientes")
            .document(clienteId)
        batch.update(clienteRef, "activo", false)
        // Written as 0L, so the counter is stored as an integer field.
        batch.update(clienteRef, "cantidadVehiculos", 0L)
        
        // Ejecutar batch
        batch.commit().await()
    }
}
