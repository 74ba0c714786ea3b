/*
 * Loads and edits the profile of the workshop tied to the signed-in user, and exposes it to the UI
 * as one state flow. inicializar first resolves the workshop id through the auth repository, then
 * fetches the workshop. Saving, uploading a logo and removing the logo all send that stored id, so
 * they depend on inicializar having run first. Field edits change only the in-memory copy and mark
 * unsaved changes until guardar persists them. Each operation reports failure by writing a message
 * into the state's error field, which limpiarError clears.
 */
package com.talretec.crique

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PerfilTallerViewModel(
    private val authRepository: AuthRepository,
    private val perfilRepository: PerfilTallerRepository
) : ViewModel() {

    companion object {
        /**
         * Passes the application context to AuthRepository rather than the context given to the
         * factory.
         */
        fun Factory(context: Context) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return PerfilTallerViewModel(
                    AuthRepository(context.applicationContext),
                    PerfilTallerRepository()
                ) as T
            }
        }
    }

    private val _estado = MutableStateFlow(PerfilTallerEstado())
    val estado: StateFlow<PerfilTallerEstado> = _estado.asStateFlow()

    /**
     * Set only inside inicializar. Later repository calls send whatever value it holds at the time
     * they run.
     */
    private var tallerId: String = ""

    fun inicializar() {
        // With no signed-in user it returns without launching anything, so the state is left
        // unchanged.
        val firebaseUser = authRepository.currentUser ?: return
        viewModelScope.launch {
            try {
                // Only an existing owner or employee yields an id. Any other resolution result
                // ends loading with an error and skips the workshop fetch.
                tallerId = when (val r = authRepository.resolverTallerDelUsuario(
                    firebaseUser.uid, firebaseUser.email ?: ""
                )) {
                    is ResultadoResolucion.DuenoExistente    -> r.taller.id
                    is ResultadoResolucion.EmpleadoExistente -> r.taller.id
                    else -> {
                        _estado.update { it.copy(estaCargando = false, error = "No se encontró el taller") }
                        return@launch
                    }
                }
                val taller = perfilRepository.obtenerTaller(tallerId)
                if (taller != null) {
                    _estado.update { it.copy(taller = taller, estaCargando = false) }
                } else {
                    _estado.update { it.copy(estaCargando = false, error = "No se pudo cargar el taller") }
                }
            } catch (e: Exception) {
                _estado.update { it.copy(estaCargando = false, error = "Error al cargar: ${e.message}") }
            }
        }
    }

    /**
     * The transform runs on the loaded workshop. If none is loaded, taller stays null, but
     * hayCambiosSinGuardar is still set to true.
     */
    fun actualizarCampo(actualizar: (Taller) -> Taller) {
        _estado.update { estado ->
            estado.copy(taller = estado.taller?.let(actualizar), hayCambiosSinGuardar = true)
        }
    }

    fun guardar(onExito: () -> Unit) {
        // The workshop is read before the coroutine starts, so edits made while the save is in
        // flight are not part of this write.
        val taller = _estado.value.taller ?: return
        // Validation runs synchronously, so a blank name sets the error without ever entering the
        // saving state.
        if (taller.nombre.isBlank()) {
            _estado.update { it.copy(error = "El nombre del taller es obligatorio") }
            return
        }
        viewModelScope.launch {
            _estado.update { it.copy(estaGuardando = true, error = null) }
            try {
                perfilRepository.actualizarPerfil(tallerId, taller)
                _estado.update {
                    it.copy(estaGuardando = false, hayCambiosSinGuardar = false)
                }
                // Runs only after the repository call returns and the flags are cleared. On an
                // exception the callback is never invoked.
                onExito()
            } catch (e: Exception) {
                _estado.update {
                    it.copy(estaGuardando = false, error = "Error al guardar: ${e.message}")
                }
            }
        }
    }

    fun subirLogo(imagenUri: Uri, onExito: () -> Unit) {
        viewModelScope.launch {
            _estado.update { it.copy(estaSubiendoLogo = true, error = null) }
            try {
                val url = perfilRepository.subirLogo(tallerId, imagenUri)
                // Actualizar el taller local con la nueva URL
                _estado.update { estado ->
                    estado.copy(
                        estaSubiendoLogo = false,
                        taller = estado.taller?.copy(logoUrl = url)
                    )
                }
                onExito()
            } catch (e: Exception) {
                _estado.update {
                    it.copy(estaSubiendoLogo = false, error = "Error al subir logo: ${e.message}")
                }
            }
        }
    }

    fun quitarLogo() {
        viewModelScope.launch {
            try {
                // Unlike saving and uploading, no progress flag is set and the previous error is
                // not cleared before the call.
                perfilRepository.quitarLogo(tallerId)
                _estado.update { estado ->
                    estado.copy(taller = estado.taller?.copy(logoUrl = ""))
                }
            } catch (e: Exception) {
                _estado.update { it.copy(error = "Error al quitar logo: ${e.message}") }
            }
        }
    }

    fun limpiarError() = _estado.update { it.copy(error = null) }
}
