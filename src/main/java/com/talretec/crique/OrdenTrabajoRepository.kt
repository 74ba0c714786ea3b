package com.talretec.crique

import android.net.Uri
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import com.google.firebase.storage.storage
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID

class OrdenTrabajoRepository {

    private val firestore = Firebase.firestore
    private val storage = Firebase.storage

    /**
     * Escucha las ordenes activas del taller en tiempo real.
     */
    fun observarOrdenes(tallerId: String): Flow<List<OrdenTrabajo>> = callbackFlow {
        val listener = firestore
            .collection("talleres").document(tallerId)
            .collection("ordenesTrabajo")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Ends the flow with the listener error, so collectors receive it as an
                    // exception.
                    close(error)
                    return@addSnapshotListener
                }

                // Documents that fail to map are dropped, and the id always comes from the
                // document key. Inactive orders are downloaded but filtered out here, and the
                // highest numero comes first.
                val lista = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(OrdenTrabajo::class.java)?.copy(id = doc.id)
                }?.filter { it.activo }?.sortedByDescending { it.numero } ?: emptyList()

                trySend(lista)
            }

        // Keeps the flow open until the collector cancels, then detaches the Firestore listener.
        awaitClose { listener.remove() }
    }

    /**
     * Obtiene una orden por ID, o null si no existe.
     */
    suspend fun obtenerOrden(tallerId: String, otId: String): OrdenTrabajo? {
        val doc = firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
            .get().await()
        return doc.toObject(OrdenTrabajo::class.java)?.copy(id = doc.id)
    }

    /**
     * Busca la orden activa vinculada a un presupuesto, si existe.
     */
    suspend fun buscarOrdenPorPresupuesto(
        tallerId: String,
        presupuestoId: String
    ): OrdenTrabajo? {
        val snap = firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo")
            .whereEqualTo("presupuestoId", presupuestoId)
            .get().await()
        // Only active orders count, so a logically deleted order does not stop
        // crearDesdePresupuesto from creating a new one for the same presupuesto.
        return snap.documents.mapNotNull { doc ->
            doc.toObject(OrdenTrabajo::class.java)?.copy(id = doc.id)
        }.firstOrNull { it.activo }
    }

    /**
     * Lista ordenes finalizadas dentro de un rango de fecha de cierre.
     */
    suspend fun listarFinalizadasEnRango(tallerId: String, desde: Timestamp, hasta: Timestamp): List<OrdenTrabajo> {
        // Both range bounds are inclusive. activo and estado are checked after the query, not in
        // it: a delivered order was finished first and keeps its fechaCierre.
        val snap = firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo")
            .whereGreaterThanOrEqualTo("fechaCierre", desde)
            .whereLessThanOrEqualTo("fechaCierre", hasta)
            .get().await()
        return snap.documents
            .mapNotNull { doc -> doc.toObject(OrdenTrabajo::class.java)?.copy(id = doc.id) }
            .filter { it.activo && it.estado in listOf(OrdenTrabajo.ESTADO_FINALIZADA, OrdenTrabajo.ESTADO_ENTREGADA) }
    }

    /**
     * Crea una orden de trabajo a partir de un presupuesto.
     * Usa el contador del taller para asignar el numero (atomico).
     * Si ya existe una OT para ese presupuesto, no crea duplicado y devuelve su id.
     */
    suspend fun crearDesdePresupuesto(
        tallerId: String,
        presupuesto: Presupuesto,
        mecanicoUid: String,
        mecanicoNombre: String
    ): String {
        // Verificar que no exista ya una OT para este presupuesto
        buscarOrdenPorPresupuesto(tallerId, presupuesto.id)?.let { return it.id }

        val ahora = Timestamp.now()
        val tallerRef = firestore.collection("talleres").document(tallerId)
        // document() generates the id on the client, so a retried transaction reuses the same id
        // and it can be returned without reading it back.
        val otRef = tallerRef.collection("ordenesTrabajo").document()

        // Transaccion para asignar numero correlativo
        firestore.runTransaction { transaction ->
            val tallerDoc = transaction.get(tallerRef)
            // A missing counter field starts numbering at 1. Firestore reruns this block when
            // tallerRef changes before commit, so two concurrent creations cannot both get the
            // same number.
            val proximoNumero = tallerDoc.getLong("proximoNumeroOT") ?: 1L

            val ot = OrdenTrabajo.desdePresupuesto(presupuesto).copy(
                id = otRef.id,
                numero = proximoNumero,
                mecanicoUid = mecanicoUid,
                mecanicoNombre = mecanicoNombre,
                estado = "en_proceso",
                fechaApertura = ahora,
                fechaModificacion = ahora,
                activo = true
            )

            transaction.set(otRef, ot)
            // update() fails if the taller document does not exist, which aborts the whole
            // transaction and creates no order.
            transaction.update(tallerRef, "proximoNumeroOT", proximoNumero + 1)
            // The transaction result is not used; only completion or failure matters.
            null
        }.await()

        return otRef.id
    }

    /**
     * Crea una orden de trabajo "rapida" directamente en el taller, sin presupuesto previo.
     * Usa el contador del taller para asignar el numero (atomico).
     * Devuelve el id de la orden creada.
     */
    suspend fun crearOTRapida(
        tallerId: String,
        clienteNombre: String,
        clienteTelefono: String,
        vehiculoPatente: String,
        vehiculoMarca: String,
        vehiculoModelo: String,
        descripcionInicial: String,
        mecanicoUid: String,
        mecanicoNombre: String
    ): String {
        val ahora = Timestamp.now()
        val tallerRef = firestore.collection("talleres").document(tallerId)
        val otRef = tallerRef.collection("ordenesTrabajo").document()

        firestore.runTransaction { transaction ->
            val tallerDoc = transaction.get(tallerRef)
            // Same counter rule as crearDesdePresupuesto: a missing field starts at 1, and a retry
            // rereads the counter.
            val proximoNumero = tallerDoc.getLong("proximoNumeroOT") ?: 1L

            val ot = OrdenTrabajo(
                id = otRef.id,
                numero = proximoNumero,
                presupuestoId = "", // sin presupuesto previo
                presupuestoNumero = 0L,
                clienteId = "",
                clienteNombre = clienteNombre,
                clienteTelefono = clienteTelefono,
                vehiculoId = "",
                vehiculoPatente = vehiculoPatente,
                vehiculoMarca = vehiculoMarca,
                vehiculoModelo = vehiculoModelo,
                vehiculoTipo = "auto_chico", // categoria por defecto
                itemsPresupuestados = emptyList(),
                itemsExtras = emptyList(),
                // Si el mecanico anoto algo al empezar, queda como primera entrada de la bitacora
                bitacora = if (descripcionInicial.isNotBlank()) {
                    listOf(EntradaBitacora(
                        id = UUID.randomUUID().toString(),
                        texto = descripcionInicial,
                        fecha = ahora,
                        mecanicoUid = mecanicoUid,
                        mecanicoNombre = mecanicoNombre
                    ))
                } else emptyList(),
                mecanicoUid = mecanicoUid,
                mecanicoNombre = mecanicoNombre,
                estado = "en_proceso",
                fechaApertura = ahora,
                fechaModificacion = ahora,
                activo = true
            )

            transaction.set(otRef, ot)
            transaction.update(tallerRef, "proximoNumeroOT", proximoNumero + 1)
            null
        }.await()

        return otRef.id
    }

    /**
     * Guarda cambios generales sobre la OT, recalculando sus totales.
     */
    suspend fun actualizarOrden(tallerId: String, orden: OrdenTrabajo) {
        val ordenConFecha = orden.copy(fechaModificacion = Timestamp.now())
        // set() replaces the whole document, so any stored field missing from the recalculated
        // object is dropped.
        val recalculada = ordenConFecha.recalcular()

        firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(orden.id)
            .set(recalculada).await()
    }

    /**
     * Agrega una entrada nueva a la bitacora (con fecha/hora) usando arrayUnion.
     */
    suspend fun agregarEntradaBitacora(
        tallerId: String,
        otId: String,
        texto: String,
        mecanicoUid: String,
        mecanicoNombre: String
    ) {
        val entrada = EntradaBitacora(
            id = UUID.randomUUID().toString(),
            texto = texto,
            fecha = Timestamp.now(),
            mecanicoUid = mecanicoUid,
            mecanicoNombre = mecanicoNombre
        )
        // The random id keeps each entry distinct, so arrayUnion always appends. The entry's fecha
        // and fechaModificacion come from two separate now() calls.
        firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
            .update(
                "bitacora", FieldValue.arrayUnion(entrada),
                "fechaModificacion", Timestamp.now()
            ).await()
    }

    /**
     * Borra una entrada de la bitacora por su id.
     */
    suspend fun borrarEntradaBitacora(tallerId: String, otId: String, entradaId: String) {
        val orden = obtenerOrden(tallerId, otId) ?: return
        // Removes every entry with that id, and only those, so an entry added meanwhile is kept.
        // If none match, the array is left as it is.
        val quitadas = orden.bitacora.filter { it.id == entradaId }
        firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
            .update(
                "bitacora", FieldValue.arrayRemove(*quitadas.toTypedArray()),
                "fechaModificacion", Timestamp.now()
            ).await()
    }

    /**
     * Agrega un item extra (trabajo extra) a la OT.
     */
    suspend fun agregarItemExtra(tallerId: String, otId: String, item: ItemPresupuesto) {
        val ref = firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
        // Read and written in one transaction, so a change another user makes to the extras
        // meanwhile is not overwritten.
        val (orden, nuevosExtras) = firestore.runTransaction { transaction ->
            val orden = transaction.get(ref).toObject(OrdenTrabajo::class.java) ?: return@runTransaction null
            // The new item goes at the end of the list as it was just read.
            val nuevosExtras = orden.itemsExtras + item
            val ordenActualizada = orden.copy(itemsExtras = nuevosExtras).recalcular()

            // Only these four fields are written, with totals taken from recalcular(). Every other
            // stored field keeps its value.
            transaction.update(
                ref,
                mapOf(
                    "itemsExtras" to ordenActualizada.itemsExtras,
                    "totalExtras" to ordenActualizada.totalExtras,
                    "totalFinal" to ordenActualizada.totalFinal,
                    "fechaModificacion" to Timestamp.now()
                )
            )
            orden to nuevosExtras
        }.await() ?: return

        // --- Sincronizamos los ítems extras con el presupuesto original (Nube) ---
        if (orden.presupuestoId.isNotBlank()) {
            // Quick orders have an empty presupuestoId and skip this. The sync runs only after the
            // order write succeeded and receives the full new extras list.
            val presupuestoRepository = PresupuestoRepository()
            presupuestoRepository.sincronizarExtrasDesdeOT(tallerId, orden.presupuestoId, nuevosExtras)
        }
    }

    /**
     * Quita un item extra de la OT por indice.
     */
    suspend fun quitarItemExtra(tallerId: String, otId: String, indice: Int) {
        val ref = firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
        // One transaction, as in agregarItemExtra.
        val (orden, nuevosExtras) = firestore.runTransaction { transaction ->
            val orden = transaction.get(ref).toObject(OrdenTrabajo::class.java) ?: return@runTransaction null
            // An out-of-range index does nothing. The index refers to the list as read just above.
            if (indice !in orden.itemsExtras.indices) return@runTransaction null

            val nuevosExtras = orden.itemsExtras.toMutableList().apply { removeAt(indice) }
            val ordenActualizada = orden.copy(itemsExtras = nuevosExtras).recalcular()

            transaction.update(
                ref,
                mapOf(
                    "itemsExtras" to ordenActualizada.itemsExtras,
                    "totalExtras" to ordenActualizada.totalExtras,
                    "totalFinal" to ordenActualizada.totalFinal,
                    "fechaModificacion" to Timestamp.now()
                )
            )
            orden to nuevosExtras
        }.await() ?: return

        // --- Sincronizamos los ítems extras con el presupuesto original (Nube) ---
        if (orden.presupuestoId.isNotBlank()) {
            val presupuestoRepository = PresupuestoRepository()
            presupuestoRepository.sincronizarExtrasDesdeOT(tallerId, orden.presupuestoId, nuevosExtras)
        }
    }

    /**
     * Sube una foto al Storage de Firebase y agrega su URL al array de fotos de la OT.
     * Devuelve la URL de descarga generada por Firebase.
     */
    suspend fun subirFoto(
        tallerId: String,
        otId: String,
        imagenUri: Uri
    ): String {
        // A random file name means repeated uploads to the same order never overwrite each other.
        val nombreArchivo = "foto_${UUID.randomUUID()}.jpg"
        val archivoRef = storage.reference
            .child("talleres/$tallerId/ordenes/$otId/$nombreArchivo")

        // The upload finishes before the document is updated. If the update fails, the file stays
        // in Storage.
        archivoRef.putFile(imagenUri).await()
        val urlDescarga = archivoRef.downloadUrl.await().toString()

        firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
            .update(
                "fotos", FieldValue.arrayUnion(urlDescarga),
                "fechaModificacion", Timestamp.now()
            ).await()

        return urlDescarga
    }

    /**
     * Quita una foto de la OT (la borra del Storage y del array).
     */
    suspend fun quitarFoto(tallerId: String, otId: String, url: String) {
        // The URL is removed from the document first. A Storage failure afterwards does not
        // restore it.
        firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
            .update(
                "fotos", FieldValue.arrayRemove(url),
                "fechaModificacion", Timestamp.now()
            ).await()

        try {
            // An invalid URL or an already deleted file throws, and the catch below swallows it.
            storage.getReferenceFromUrl(url).delete().await()
        } catch (e: Exception) {
            // Puede fallar si ya fue borrada; no es critico
        }
    }

    /**
     * Guarda las notas finales como campo plano.
     */
    suspend fun actualizarNotasFinales(tallerId: String, otId: String, notas: String) {
        firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
            .update(
                "notasFinales", notas,
                "fechaModificacion", Timestamp.now()
            ).await()
    }

    /**
     * Cambia el estado de la OT.
     * Si el estado es "finalizada", tambien guarda la fecha de cierre y, opcionalmente,
     * el método de cobro.
     */
    suspend fun cambiarEstado(tallerId: String, otId: String, nuevoEstado: String, metodoCobro: String = "") {
        val ahora = Timestamp.now()
        val actualizacion = mutableMapOf<String, Any>(
            "estado" to nuevoEstado,
            "fechaModificacion" to ahora
        )
        // Only the exact string "finalizada" sets fechaCierre, which listarFinalizadasEnRango
        // filters on. Moving to another state later does not clear it.
        if (nuevoEstado == "finalizada") {
            actualizacion["fechaCierre"] = ahora
            // A blank metodoCobro leaves any stored metodoCobro and fechaCobro unchanged.
            if (metodoCobro.isNotBlank()) {
                actualizacion["metodoCobro"] = metodoCobro
                // guardamos también cuándo se cobró
                actualizacion["fechaCobro"] = ahora
            }
        }
        firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
            .update(actualizacion).await()
    }

    /**
     * Borrado logico de la OT.
     */
    suspend fun borrarOrden(tallerId: String, otId: String) {
        // The document is kept. The listing and lookup methods skip it through the activo filter,
        // but obtenerOrden still returns it.
        firestore.collection("talleres").document(tallerId)
            .collection("ordenesTrabajo").document(otId)
            .update("activo", false).await()
    }
}
