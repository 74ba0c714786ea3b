package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

class MovimientoStockRepository {

    private val firestore = Firebase.firestore

    // ========================================================================
    // CREAR UN MOVIMIENTO
    // Guarda el movimiento con su ID y la fecha actual.
    // Devuelve el resultado como String (el ID del documento nuevo).
    // ========================================================================
    suspend fun crearMovimiento(
        tallerId: String,
        movimiento: MovimientoStock
    ): String {
        // Calling document() with no path creates a new ID on the client, so the ID is known
        // before writing and is stored inside the document itself.
        val docRef = firestore
            .collection("talleres").document(tallerId)
            .collection("movimientosStock").document()
        // The date comes from the device clock at save time and replaces any fecha the caller set.
        // A failed write throws from await and is not caught here.
        docRef.set(movimiento.copy(id = docRef.id, fecha = Timestamp.now())).await()
        return docRef.id
    }

    // ========================================================================
    // LISTAR MOVIMIENTOS DE UN REPUESTO ESPECÍFICO
    // Trae el historial completo de un ítem ordenado del más reciente al más viejo.
    // ========================================================================
    suspend fun listarMovimientosDeRepuesto(
        tallerId: String,
        repuestoId: String
    ): List<MovimientoStock>? {
        return try {
            // Sin orderBy: ordenamos en memoria
            val snapshot = firestore
                .collection("talleres").document(tallerId)
                .collection("movimientosStock")
                .whereEqualTo("repuestoId", repuestoId)
                .get()
                .await()

            // The stored id is overwritten with the document key. Sorting uses whole seconds, so
            // movements without a fecha go last and ones in the same second keep query order.
            snapshot.documents
                .mapNotNull { doc ->
                    doc.toObject(MovimientoStock::class.java)?.copy(id = doc.id)
                }
                .sortedByDescending { it.fecha?.seconds ?: 0L }
        } catch (e: Exception) {
            // Any read error yields null, which the caller tells apart from a part with no
            // movements.
            null
        }
    }

    // ========================================================================
    // LISTAR MOVIMIENTOS DE UNA OT ESPECÍFICA
    // Muestra qué repuestos salieron para una obra concreta.
    // ========================================================================
    suspend fun listarMovimientosDeOT(
        tallerId: String,
        otId: String
    ): List<MovimientoStock>? {
        return try {
            // Sin orderBy: ordenamos en memoria
            val snapshot = firestore
                .collection("talleres").document(tallerId)
                .collection("movimientosStock")
                .whereEqualTo("otId", otId)
                .get()
                .await()

            snapshot.documents
                .mapNotNull { doc ->
                    doc.toObject(MovimientoStock::class.java)?.copy(id = doc.id)
                }
                .sortedByDescending { it.fecha?.seconds ?: 0L }
        } catch (e: Exception) {
            null
        }
    }
}
