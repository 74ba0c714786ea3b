/*
 * Reads and writes one workshop's pricing settings: hourly rate, per-vehicle-type multipliers and
 * VAT percentage. All are fields of the document in "talleres" whose id is the workshop id. Each
 * getter fetches that document again and falls back to a default when its field is missing. Each
 * setter suspends until Firestore confirms a single-field update. Update fails when the document
 * does not exist, so setters need the document to be created first.
 */
package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

class ConfigTallerRepository {

    private val firestore = Firebase.firestore

    companion object {
        /**
         * Default values that the getters return when the stored field is absent.
         */
        const val VALOR_HORA_FAATRA_DEFAULT = 77000.0
        const val IVA_DEFAULT = 21.0
    }

    suspend fun obtenerValorHora(tallerId: String): Double {
        val doc = firestore
            .collection("talleres")
            .document(tallerId)
            .get()
            .await()
        // getDouble returns null when the field or the whole document is missing, so the default
        // is returned in both cases.
        return doc.getDouble("valorHoraTaller") ?: VALOR_HORA_FAATRA_DEFAULT
    }

    suspend fun actualizarValorHora(tallerId: String, valor: Double) {
        firestore
            .collection("talleres")
            .document(tallerId)
            .update("valorHoraTaller", valor)
            .await()
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun obtenerMultiplicadores(tallerId: String): Map<String, Double> {
        val doc = firestore
            .collection("talleres")
            .document(tallerId)
            .get()
            .await()

        // If the field is absent or is not a map, the full default map is returned unchanged.
        val raw = doc.get("multiplicadoresTipoVehiculo") as? Map<String, Any?>
            ?: return TipoVehiculo.MULTIPLICADORES_DEFAULT

        val resultado = TipoVehiculo.MULTIPLICADORES_DEFAULT.toMutableMap()
        TipoVehiculo.TODOS.forEach { tipo ->
            when (val valor = raw[tipo]) {
                is Double -> resultado[tipo] = valor
                is Long -> resultado[tipo] = valor.toDouble()
                is Int -> resultado[tipo] = valor.toDouble()
                else -> {}
            }
        }
        return resultado
    }

    suspend fun actualizarMultiplicadores(tallerId: String, multiplicadores: Map<String, Double>) {
        // Writes the given map as the whole field value, replacing any previously stored entries.
        firestore
            .collection("talleres")
            .document(tallerId)
            .update("multiplicadoresTipoVehiculo", multiplicadores)
            .await()
    }

    suspend fun obtenerIvaPorcentaje(tallerId: String): Double {
        val doc = firestore
            .collection("talleres")
            .document(tallerId)
            .get()
            .await()
        return doc.getDouble("ivaPorcentaje") ?: IVA_DEFAULT
    }

    suspend fun actualizarIvaPorcentaje(tallerId: String, porcentaje: Double) {
        firestore
            .collection("talleres")
            .document(tallerId)
            .update("ivaPorcentaje", porcentaje)
            .await()
    }
}
