package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Repositorio para la subcolección de vehículos.
 *
 * Patrón consistente con el resto del proyecto:
 *   - Flow para listas en vivo.
 *   - suspend para operaciones puntuales (create, update, borrar, etc.).
 *   - Filtrado "activo" en cliente.
 *
 * Nota sobre contadores: cliente.cantidadVehiculos se actualiza desde acá
 * (al crear/borrar). Esto es una denormalización para evitar una query por cliente.
 */
class VehiculoRepository {
    private val firestore = Firebase.firestore

    /**
     * Lista en vivo de vehículos ACTIVOS de un cliente.
     * Se ordena por patente para tener orden consistente.
     */
    fun observarVehiculosDeCliente(
        tallerId: String,
        clienteId: String
    ): Flow<List<Vehiculo>> = callbackFlow {
        val subscription = firestore
            .collection("talleres").document(tallerId)
            .collection("clientes").document(clienteId)
            .collection("vehiculos")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Closing with the error ends the flow exceptionally for the collector, and
                    // awaitClose then removes the listener.
                    close(error)
                    return@addSnapshotListener
                }

                // A null snapshot yields an empty list rather than skipping the emission.
                // Documents that fail to map are dropped silently.
                val vehiculos = snapshot?.documents
                    ?.mapNotNull { doc ->
                        val v = doc.toObject(Vehiculo::class.java) ?: return@mapNotNull null
                        // The id comes from the document path, not from stored fields, and
                        // clienteId is forced to the queried client, so callers always get both
                        // filled in.
                        v.copy(id = doc.id, clienteId = clienteId)
                    }
                    ?.filter { it.activo }
                    ?.sortedBy { it.patente }
                    .orEmpty()

                trySend(vehiculos)
            }

        // This keeps the flow open until the collector cancels, and removing the listener stops
        // further snapshot callbacks.
        awaitClose { subscription.remove() }
    }

    /**
     * Versión "una sola vez" para casos donde no necesitamos tiempo real.
     */
    suspend fun listarVehiculosActivos(
        tallerId: String,
        clienteId: String
    ): List<Vehiculo> {
        // Inactive documents are fetched too, because the activo filter runs on the client.
        val snapshot = firestore
            .collection("talleres").document(tallerId)
            .collection("clientes").document(clienteId)
            .collection("vehiculos")
            .get()
            .await()

        return snapshot.documents
            .mapNotNull { doc ->
                val v = doc.toObject(Vehiculo::class.java) ?: return@mapNotNull null
                v.copy(id = doc.id, clienteId = clienteId)
            }
            .filter { it.activo }
            .sortedBy { it.patente }
    }

    suspend fun obtenerVehiculo(
        tallerId: String,
        clienteId: String,
        vehiculoId: String
    ): Vehiculo? {
        val doc = firestore
            .collection("talleres").document(tallerId)
            .collection("clientes").document(clienteId)
            .collection("vehiculos").document(vehiculoId)
            .get()
            .await()

        // This is null when the document does not exist.
        return doc.toObject(Vehiculo::class.java)?.copy(
            id = doc.id,
            clienteId = clienteId
        )
    }

    suspend fun crearVehiculo(
        tallerId: String,
        vehiculo: Vehiculo,
        creadoPorUid: String
    ): String {
        val ahora = Timestamp.now()
        // New vehicles always start active, with the creation time and author set here.
        val payload = vehiculo.copy(
            fechaAlta = ahora,
            creadoPor = creadoPorUid,
            activo = true
        )

        val ref = firestore
            .collection("talleres").document(tallerId)
            .collection("clientes").document(vehiculo.clienteId)
            .collection("vehiculos")
            .add(payload)
            .await()

        // Actualizar contador del cliente. Si falla, no aborta la operación principal:
        // el vehículo ya se guardó y el contador es cosmético.
        actualizarContadorVehiculos(tallerId, vehiculo.clienteId)

        return ref.id
    }

    suspend fun actualizarVehiculo(
        tallerId: String,
        vehiculo: Vehiculo
    ) {
        // set without merge replaces the whole document, so fields like fechaAlta, creadoPor and
        // activo must already be present in vehiculo or they are lost.
        firestore
            .collection("talleres").document(tallerId)
            .collection("clientes").document(vehiculo.clienteId)
            .collection("vehiculos").document(vehiculo.id)
            .set(vehiculo)
            .await()
    }

    suspend fun borrarVehiculo(
        tallerId: String,
        clienteId: String,
        vehiculoId: String
    ) {
        // Borrado lógico (activo = false), solo si el documento existe.
        val docRef = firestore
            .collection("talleres").document(tallerId)
            .collection("clientes").document(clienteId)
            .collection("vehiculos").document(vehiculoId)

        val fallo = try {
            // update on a missing document throws, so this existence check keeps a delete from
            // recreating or failing on an absent vehicle.
            val snap = docRef.get().await()
            if (snap.exists()) {
                docRef.update("activo", false).await()
            }
            null
        } catch (e: Exception) {
            // si falla por alguna razón, igual recalculamos el contador y después se informa
            e
        }

        actualizarContadorVehiculos(tallerId, clienteId)
        if (fallo != null) throw fallo
    }

    /**
     * Cuenta vehículos activos del cliente y actualiza el campo de caché
     * cliente.cantidadVehiculos. Tolera errores silenciosamente porque el
     * campo es cosmético.
     */
    private suspend fun actualizarContadorVehiculos(
        tallerId: String,
        clienteId: String
    ) {
        try {
            // This recount is not transactional, so concurrent creates or deletes can leave a
            // stale value until the next recount.
            val cantidad = listarVehiculosActivos(tallerId, clienteId).size
            firestore
                .collection("talleres").document(tallerId)
                .collection("clientes").document(clienteId)
                .update("cantidadVehiculos", cantidad.toLong())
                .await()
        } catch (_: Exception) {
            // silencioso: el campo es cosmético
        }
    }
}
