package com.talretec.crique

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Crear una extension de Context para DataStore
internal val Context.tutorialDataStore: DataStore<Preferences> by
        preferencesDataStore(
                name = "tutorial_prefs")

object TutorialPreferences {

    // Preference key para la bandera
    internal val KEY_TUTORIAL_VISTO: Preferences.Key<Boolean> = booleanPreferencesKey("tutorial_visto")

    /**
     * Verifica si el usuario ya vio el tutorial
     */
    suspend fun yaVioTutorial(context: Context): Boolean {
        // A missing key reads as false, so a fresh install counts as not seen. first() takes one
        // snapshot instead of observing changes.
        return context.tutorialDataStore.data
            .map { preferences ->
                preferences[KEY_TUTORIAL_VISTO] ?: false
            }
            .first()
    }

    /**
     * Marca el tutorial como visto
     */
    suspend fun marcarTutorialComoVisto(context: Context) {
        context.tutorialDataStore.edit { preferences ->
            preferences[KEY_TUTORIAL_VISTO] = true
        }
    }

    /**
     * Resetea el tutorial
     */
    suspend fun resetearTutorial(context: Context) {
        // This writes false instead of removing the key. Reads treat both the same.
        context.tutorialDataStore.edit { preferences ->
            preferences[KEY_TUTORIAL_VISTO] = false
        }
    }
}
