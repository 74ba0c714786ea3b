/*
 * Decides whether the installed app must be updated by comparing its version code with a minimum
 * taken from ConfigVersionRepository, and publishes the result as a StateFlow of
 * ActualizacionEstado. Callers observe estado and call chequearVersion, which runs in
 * viewModelScope and always ends with chequeando set to false. A missing config or any exception
 * leaves requiereActualizacion false, so a failed check never blocks the app. The companion
 * Factory builds the instance with the application context.
 */
package com.talretec.crique

import android.content.Context
import android.content.pm.PackageManager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ActualizacionViewModel(
    private val context: Context,
    private val configVersionRepository: ConfigVersionRepository
) : ViewModel() {

    private val _estado = MutableStateFlow(ActualizacionEstado())
    val estado: StateFlow<ActualizacionEstado> = _estado.asStateFlow()

    // Comparar la versión instalada con la versión mínima configurada
    fun chequearVersion() {
        viewModelScope.launch {
            try {
                val versionInstalada = obtenerVersionInstalada()
                val config = configVersionRepository.obtenerConfigVersion()

                if (config == null) {
                    _estado.update { it.copy(chequeando = false, requiereActualizacion = false) }
                    return@launch
                }

                // Only a strictly lower version requires an update: installed 5 with minimum 5
                // passes, while installed 4 with minimum 5 requires one.
                val requiere = versionInstalada < config.versionMinima
                _estado.update { it.copy(
                    chequeando = false,
                    requiereActualizacion = requiere,
                    versionInstalada = versionInstalada,
                    config = config
                ) }
            } catch (e: Exception) {
                // Failures fall back to not requiring an update and keep whatever versionInstalada
                // and config were already in the state.
                _estado.update { it.copy(chequeando = false, requiereActualizacion = false) }
            }
        }
    }

    // Leer el versionCode desde el PackageManager
    private fun obtenerVersionInstalada(): Int {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // An unknown package falls back to 1, the same value as the state's default
            // versionInstalada.
            1
        }
    }

    companion object {
        // Factory necesaria porque ActualizacionViewModel necesita Context para leer el PackageManager.
        fun Factory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return ActualizacionViewModel(
                        context.applicationContext,
                        ConfigVersionRepository()
                    ) as T
                }
            }
        }
    }
}
