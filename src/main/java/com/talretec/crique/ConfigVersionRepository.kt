/*
 * Loads the app's version requirements from the single Firestore document config/version. It
 * returns them as a ConfigVersion, or null when they cannot be obtained.
 */
package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

class ConfigVersionRepository {

    private val firestore = Firebase.firestore

    suspend fun obtenerConfigVersion(): ConfigVersion? {
        return try {
            val doc = firestore
                .collection("config")
                .document("version")
                .get()
                .await()
            // A missing document gives null rather than an all-default ConfigVersion.
            if (!doc.exists()) return null
            // Firestore returns stored integers as Long, so each number is narrowed with toInt.
            // Each absent field takes the same default as the data class.
            ConfigVersion(
                versionMinima = doc.getLong("versionMinima")?.toInt() ?: 1,
                versionRecomendada = doc.getLong("versionRecomendada")?.toInt() ?: 1,
                urlDescarga = doc.getString("urlDescarga") ?: "",
                mensaje = doc.getString("mensaje") ?: ""
            )
        } catch (e: Exception) {
            // Any failure, including network errors, is reported as null, the same result as a
            // missing document, so callers cannot tell the two apart.
            null
        }
    }
}
