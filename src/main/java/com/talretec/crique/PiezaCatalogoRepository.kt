/*
 * Reads the catalogo_piezas Firestore collection and turns each document into a PiezaCatalogo,
 * keeping only active parts in a fixed order. Both queries turn any exception into an empty list,
 * so callers can't tell a failed read from an empty catalog.
 */
package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

class PiezaCatalogoRepository {

    private val firestore = Firebase.firestore

    suspend fun listarPiezas(): List<PiezaCatalogo> {
        return try {
            firestore.collection("catalogo_piezas")
                .get().await()
                .documents
                .mapNotNull { doc ->
                    doc.toObject(PiezaCatalogo::class.java)?.copy(id = doc.id)
                }
                .filter { it.activo }
                .sortedWith(compareBy({ it.sistema }, { it.orden }, { it.titulo.lowercase() }))
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun listarPiezasPorSistema(sistema: String): List<PiezaCatalogo> {
        return try {
            firestore.collection("catalogo_piezas")
                .whereEqualTo("sistema", sistema)
                .get().await()
                .documents
                .mapNotNull { doc ->
                    doc.toObject(PiezaCatalogo::class.java)?.copy(id = doc.id)
                }
                .filter { it.activo }
                .sortedWith(compareBy({ it.orden }, { it.titulo.lowercase() }))
        } catch (e: Exception) {
            emptyList()
        }
    }
}
