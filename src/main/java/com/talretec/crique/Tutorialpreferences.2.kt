package com.talretec.crique

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

// ✅ Crear una extension de Context para DataStore
internal val Context.tutorialDataStore: DataStore<Preferences> by
        preferencesDataStore(
                name = "tutorial_prefs")
