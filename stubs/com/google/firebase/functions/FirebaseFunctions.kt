// Stand-in for Firebase Functions (the billing callables, not served here): crearSuscripcion opens a local
// checkout page that takes no payment, and nothing here ever marks a plan paid or writes the workshop.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.storage.StandInServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseFunctions private constructor(val region: String) {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFunctions>()
        @JvmStatic fun getInstance(region: String): FirebaseFunctions = instances.getOrPut(region) { FirebaseFunctions(region) }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code, val details: Any? = null) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND }
}

class HttpsCallableReference internal constructor(private val name: String) {
    /**
     * No request is sent, and the returned task is already finished. Only the names handled in
     * answer() succeed. Firebase Functions instead calls the deployed function over HTTPS.
     */
    fun call(data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(answer(data as? Map<*, *> ?: emptyMap<String, Any?>())))
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }

    private fun answer(args: Map<*, *>): Map<String, Any> {
        fun arg(key: String) = (args[key] as? String)?.takeIf { it.isNotBlank() }
            ?: throw FirebaseFunctionsException("$name: missing argument '$key'", FirebaseFunctionsException.Code.INVALID_ARGUMENT)
        return when (name) {
            "crearSuscripcion" -> {
                arg("tallerId"); arg("planId")
                val id = "standin-" + UUID.randomUUID()
                StandInServer.checkouts += id
                val url = StandInServer.base + "checkout/" + id
                mapOf("ok" to true, "preferenceId" to id, "initPoint" to url, "sandboxInitPoint" to url)
            }
            "cancelarSuscripcion" -> { arg("tallerId"); mapOf("mensaje" to "Suscripción cancelada") }
            else -> throw FirebaseFunctionsException("Function $name not found", FirebaseFunctionsException.Code.NOT_FOUND)
        }
    }
}
