package com.talretec.crique

import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

/**
 * Repository para operaciones de suscripcion via Firebase Cloud Functions.
 *
 * Cloud Functions (us-central1):
 *   - crearSuscripcion({ tallerId, planId }) -> { ok, preferenceId, initPoint, sandboxInitPoint }
 *   - cancelarSuscripcion({ tallerId }) -> { mensaje }
 */
class SuscripcionRepository {

    /**
     * Callables below are looked up in this region only, so a function deployed in another region
     * is not found.
     */
    private val functions = FirebaseFunctions.getInstance("us-central1")

    data class DatosPago(
        val preferenceId: String,
        val initPoint: String,
        val sandboxInitPoint: String
    )

    /**
     * Llama a Cloud Function para crear la preferencia de pago.
     * Devuelve los datos de pago con las URLs de checkout.
     *
     * @param tallerId ID del taller en Firestore
     * @param planId   ID del plan
     */
    suspend fun crearSuscripcion(tallerId: String, planId: String): Result<DatosPago> {
        return try {
            val data = hashMapOf("tallerId" to tallerId, "planId" to planId)
            val result = functions
                .getHttpsCallable("crearSuscripcion")
                .call(data)
                .await()

            @Suppress("UNCHECKED_CAST")
            val mapa = result.data as? Map<String, Any>
                ?: return Result.failure(Exception("Respuesta invalida del servidor"))

            // A missing or non-boolean "ok" counts as failure, so only an explicit true goes on.
            val ok = mapa["ok"] as? Boolean ?: false
            if (!ok) return Result.failure(Exception("La operacion fallo"))

            // Missing URL fields become empty strings rather than a failure, so callers must check
            // for blank values.
            Result.success(
                DatosPago(
                    preferenceId     = mapa["preferenceId"]     as? String ?: "",
                    initPoint        = mapa["initPoint"]        as? String ?: "",
                    sandboxInitPoint = mapa["sandboxInitPoint"] as? String ?: ""
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun cancelarSuscripcion(tallerId: String): Result<String> {
        return try {
            val data = hashMapOf("tallerId" to tallerId)
            val result = functions
                .getHttpsCallable("cancelarSuscripcion")
                .call(data)
                .await()

            @Suppress("UNCHECKED_CAST")
            val mapa = result.data as? Map<String, Any>
                ?: return Result.failure(Exception("Respuesta invalida"))

            // There is no "ok" check here: any map reply is a success, and a missing "mensaje"
            // gets the default text.
            Result.success(mapa["mensaje"] as? String ?: "Suscripcion cancelada")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
