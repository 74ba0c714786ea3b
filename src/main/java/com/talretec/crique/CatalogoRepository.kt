package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Acceso a Firestore para el catálogo de ítems del taller.
 *
 * Estructura: talleres/{tallerId}/catalogo/{itemId}
 */
class CatalogoRepository {

    private val firestore = Firebase.firestore

    /**
     * Observa todos los ítems activos del catálogo en tiempo real,
     * ordenados por descripción.
     */
    fun observarCatalogo(tallerId: String): Flow<List<ItemCatalogo>> = callbackFlow {
        val listener = firestore
            .collection("talleres")
            .document(tallerId)
            .collection("catalogo")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Ends the flow with this exception, so collectors receive it, and awaitClose
                    // then removes the listener.
                    close(error)
                    return@addSnapshotListener
                }
                val items = snapshot?.documents
                    ?.mapNotNull { it.toObject(ItemCatalogo::class.java)?.copy(id = it.id) }
                    ?.filter { it.activo }
                    ?.sortedBy { it.descripcion.lowercase() }
                    .orEmpty()
                // The result is not checked, so a snapshot is dropped if the channel is full or
                // already closed.
                trySend(items)
            }
        // Keeps the flow open until the collector cancels, then detaches the listener so no
        // further callbacks arrive.
        awaitClose { listener.remove() }
    }

    /**
     * Lectura única del catálogo: ítems activos ordenados por descripción.
     */
    suspend fun listarItemsActivos(tallerId: String): List<ItemCatalogo> {
        val snapshot = firestore.collection("talleres")
            .document(tallerId)
            .collection("catalogo")
            .get()
            .await()
        // Same filter and order as observarCatalogo, so one-shot reads and live views agree.
        return snapshot.documents
            .mapNotNull { it.toObject(ItemCatalogo::class.java)?.copy(id = it.id) }
            .filter { it.activo }
            .sortedBy { it.descripcion.lowercase() }
    }

    /**
     * Obtiene un ítem específico por id. Null si no existe.
     */
    suspend fun obtenerItem(tallerId: String, itemId: String): ItemCatalogo? {
        val doc = firestore.collection("talleres")
            .document(tallerId)
            .collection("catalogo")
            .document(itemId)
            .get()
            .await()
        // Inactive items are returned too, since only existence is checked here.
        return doc.toObject(ItemCatalogo::class.java)?.copy(id = doc.id)
    }

    /**
     * Crea un ítem nuevo con id automático.
     * Devuelve el id asignado por Firestore.
     */
    suspend fun crearItem(
        tallerId: String,
        item: ItemCatalogo,
        creadoPorUid: String
    ): String {
        val ahora = Timestamp.now()
        val itemAGuardar = item.copy(
            fechaAlta = ahora,
            creadoPor = creadoPorUid,
            activo = true
        )
        val docRef = firestore.collection("talleres")
            .document(tallerId)
            .collection("catalogo")
            .add(itemAGuardar)
            .await()
        return docRef.id
    }

    /**
     * Actualiza un ítem existente, sobrescribiendo el documento completo.
     */
    suspend fun actualizarItem(tallerId: String, item: ItemCatalogo) {
        firestore.collection("talleres")
            .document(tallerId)
            .collection("catalogo")
            .document(item.id)
            .set(item)
            .await()
    }

    /**
     * Desactiva un ítem (soft delete). No lo borra: solo lo marca inactivo para que
     * no aparezca en los listados.
     */
    suspend fun borrarItem(tallerId: String, itemId: String) {
        firestore.collection("talleres")
            .document(tallerId)
            .collection("catalogo")
            .document(itemId)
            .update("activo", false)
            .await()
    }

    /**
     * Marca/desmarca favorito (estrella). Es un toggle directo, no necesita
     * leer antes. Solo actualiza el campo.
     */
    suspend fun toggleFavorito(tallerId: String, itemId: String, favorito: Boolean) {
        firestore.collection("talleres")
            .document(tallerId)
            .collection("catalogo")
            .document(itemId)
            .update("favorito", favorito)
            .await()
    }

    /**
     * Cuenta items activos del catálogo del taller.
     *
     * Descarga todos los documentos de la colección para contarlos.
     */
    suspend fun contarItems(tallerId: String): Int {
        val snapshot = firestore.collection("talleres")
            .document(tallerId)
            .collection("catalogo")
            .get()
            .await()
        return snapshot.documents.count { doc ->
            val item = doc.toObject(ItemCatalogo::class.java)
            item != null && item.activo
        }
    }

    /**
     * Carga el catálogo semilla en Firestore usando un batch write.
     *
     * Para cada ítem genera un id automático, le pone fechas, marca al
     * usuario como creador, y escribe todos en un único batch.
     *
     * @return la cantidad escrita
     */
    suspend fun precargarSemillas(tallerId: String, creadoPorUid: String): Int {
        val ahora = Timestamp.now()
        val semillas = ItemsSemilla.obtenerSemillas()
        val batch = firestore.batch()
        val coleccion = firestore.collection("talleres")
            .document(tallerId)
            .collection("catalogo")

        semillas.forEach { item ->
            val nuevoDoc = coleccion.document()
            val itemConMeta = item.copy(
                fechaAlta = ahora,
                creadoPor = creadoPorUid,
                activo = true
            )
            batch.set(nuevoDoc, itemConMeta)
        }
        // All or nothing: Firestore caps a batch at 500 writes, so the seed list must stay within
        // that.
        batch.commit().await()
        return semillas.size
    }
}
