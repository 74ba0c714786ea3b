/*
 * Reads and writes budget documents under talleres/{tallerId}/presupuestos in Firestore, setting
 * timestamps and calling recalcular() before any write that changes items. A snapshot listener
 * streams the active budgets, and one-shot reads copy the document id into the result. Creation
 * takes its number from the workshop's proximoNumeroPresupuesto counter, while state changes,
 * payment and deletion write partial field updates. Moving a budget to en_reparacion reads it back
 * after the state update and passes it to OrdenTrabajoRepository to create a work order.
 */
package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class PresupuestoRepository {

    private val firestore = Firebase.firestore
    private val otRepository = OrdenTrabajoRepository()

    /**
     * Emits a new list on every snapshot, and a listener error closes the flow with that error.
     * Documents with activo false are dropped on the client and the rest are sorted by numero
     * descending, so numbers 3, 1, 2 arrive as 3, 2, 1.
     */
    fun observarPresupuestos(tallerId: String): Flow<List<Presupuesto>> = callbackFlow {
        val listener = firestore
            .collection("talleres").document(tallerId)
            .collection("presupuestos")
            .addSnapshotListener { snapshot, error ->
                if (error != null) { close(error); return@addSnapshotListener }
                // mapNotNull skips documents that don't convert, and a null snapshot yields an
                // empty list.
                val lista = snapshot?.documents
                    ?.mapNotNull { it.toObject(Presupuesto::class.java)?.copy(id = it.id) }
                    ?.filter { it.activo }
                    ?.sortedByDescending { it.numero }
                    ?: emptyList()
                trySend(lista)
            }
        // Keeps the flow open until the collector cancels, then detaches the listener.
        awaitClose { listener.remove() }
    }

    /**
     * Returns null when the document doesn't exist, because toObject gives null for a missing
     * document.
     */
    suspend fun obtenerPresupuesto(tallerId: String, presupuestoId: String): Presupuesto? =
        firestore.collection("talleres").document(tallerId)
            .collection("presupuestos").document(presupuestoId)
            .get().await()
            .let { doc -> doc.toObject(Presupuesto::class.java)?.copy(id = doc.id) }

    suspend fun crearPresupuesto(
        tallerId: String,
        presupuesto: Presupuesto,
        creadoPorUid: String,
        creadoPorNombre: String
    ): String {
        val ahora = Timestamp.now()
        val tallerRef = firestore.collection("talleres").document(tallerId)
        // document() with no path creates the id on the client, so it can be written inside the
        // transaction and returned afterwards.
        val presupuestoRef = tallerRef.collection("presupuestos").document()

        // The budget number is taken from the workshop's counter inside a transaction
        firestore.runTransaction { transaction ->
            val tallerDoc = transaction.get(tallerRef)
            // A missing counter starts at 1. With a counter of 7, the budget gets numero 7 and the
            // counter becomes 8. Firestore may rerun this block on contention, which repeats the
            // read.
            val proximoNumero = tallerDoc.getLong("proximoNumeroPresupuesto") ?: 1L
            val presupuestoFinal = presupuesto.copy(
                id = presupuestoRef.id,
                numero = proximoNumero,
                fechaAlta = ahora,
                fechaModificacion = ahora,
                creadoPor = creadoPorUid,
                creadoPorNombre = creadoPorNombre,
                activo = true
            ).recalcular()

            transaction.set(presupuestoRef, presupuestoFinal)
            transaction.update(tallerRef, "proximoNumeroPresupuesto", proximoNumero + 1)
        }.await()
        return presupuestoRef.id
    }

    suspend fun actualizarPresupuesto(tallerId: String, presupuesto: Presupuesto) {
        // set replaces the whole stored document, so the caller must pass a complete budget, not a
        // partial one.
        presupuesto.copy(fechaModificacion = Timestamp.now())
            .recalcular()
            .let {
                firestore.collection("talleres").document(tallerId)
                    .collection("presupuestos").document(presupuesto.id)
                    .set(it).await()
            }
    }

    suspend fun sincronizarExtrasDesdeOT(
        tallerId: String,
        presupuestoId: String,
        itemsExtras: List<ItemPresupuesto>
    ) {
        // A blank id means no budget is linked, so nothing is read or written.
        if (presupuestoId.isBlank()) return
        try {
            val presupuesto = obtenerPresupuesto(tallerId, presupuestoId) ?: return
            val actualizado = presupuesto.copy(
                itemsExtras = itemsExtras,
                fechaModificacion = Timestamp.now()
            ).recalcular()
            // Writes only the extras-related fields and the modification time, leaving every other
            // stored field as it is.
            firestore.collection("talleres").document(tallerId)
                .collection("presupuestos").document(presupuestoId)
                .update(mapOf(
                    "itemsExtras" to actualizado.itemsExtras,
                    "totalExtras" to actualizado.totalExtras,
                    "totalConExtras" to actualizado.totalConExtras,
                    "tieneExtras" to actualizado.tieneExtras,
                    "fechaModificacion" to Timestamp.now()
                ))
                .await()
        } catch (e: Exception) {
            // no propagar
        }
    }

    suspend fun cambiarEstado(tallerId: String, presupuestoId: String, nuevoEstado: String, usuarioUid: String = "", usuarioNombre: String = "") {
        // The value aprobado is never stored: it becomes en_reparacion.
        val estadoNormalizado = if (nuevoEstado == "aprobado") "en_reparacion" else nuevoEstado
        val ahora = Timestamp.now()
        val updates = mutableMapOf<String, Any>(
            "estado" to estadoNormalizado,
            "fechaModificacion" to ahora
        )
        // Each transition into these states overwrites the earlier date.
        if (estadoNormalizado == "en_reparacion") updates["fechaAprobacion"] = ahora
        if (estadoNormalizado == "listo_entrega") updates["fechaListoEntrega"] = ahora
        firestore.collection("talleres").document(tallerId)
            .collection("presupuestos").document(presupuestoId)
            .update(updates).await()
        // An approved budget gets its work order; a failure here reaches the caller
        if (estadoNormalizado == "en_reparacion") {
            val pres = obtenerPresupuesto(tallerId, presupuestoId)
            if (pres != null) {
                otRepository.crearDesdePresupuesto(tallerId, pres, usuarioUid, usuarioNombre)
            }
        }
    }

    /**
     * Sets estado to cobrado whatever the current state is, and stores montoCobrado as given.
     */
    suspend fun registrarCobro(
        tallerId: String,
        presupuestoId: String,
        metodoPago: String,
        montoCobrado: Double,
        notas: String
    ) {
        val ahora = Timestamp.now()
        firestore.collection("talleres").document(tallerId)
            .collection("presupuestos").document(presupuestoId)
            .update(mapOf(
                "estado" to "cobrado",
                "metodoPago" to metodoPago,
                "montoCobrado" to montoCobrado,
                "notasCobro" to notas,
                "fechaCobro" to ahora,
                "fechaModificacion" to ahora
            )).await()
    }

    suspend fun borrarPresupuesto(tallerId: String, presupuestoId: String) {
        // Soft delete: observarPresupuestos hides the budget, but obtenerPresupuesto still returns
        // it.
        firestore.collection("talleres").document(tallerId)
            .collection("presupuestos").document(presupuestoId)
            .update("activo", false).await()
    }
}
