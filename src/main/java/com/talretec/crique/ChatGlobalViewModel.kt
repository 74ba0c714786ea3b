/*
 * Drives one shared chat screen. It resolves the signed-in user and their workshop once, then
 * keeps a Firestore listener that pushes the message list into a single immutable state object,
 * exposed as a StateFlow. Text, photo, video and audio sends follow the same path: raise a busy
 * flag, upload any media through a helper, post the message through the repository with the cached
 * author fields, then clear the flag or store an error. Every change replaces the state through
 * copy, so observers always see whole snapshots. Author fields keep their initial values until
 * inicializar has loaded them, so that call should come first; onCleared tears down the listener,
 * the stopwatch and any active recording.
 */
package com.talretec.crique

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context is kept for the model's whole life and handed to the media helpers. When the model
 * is built through Factory, it is always the application context.
 */
class ChatGlobalViewModel(private val context: Context) : ViewModel() {

    private val TAG = "ChatGlobalVM"

    private val authRepo = AuthRepository(context.applicationContext)
    private val chatRepo = ChatGlobalRepository()

    /**
     * The single source of UI state. Each write reads the current value and replaces it with a
     * copy, so fields not named in that copy keep their values.
     */
    private val _estado = MutableStateFlow(ChatGlobalEstado())
    val estado: StateFlow<ChatGlobalEstado> = _estado.asStateFlow()

    /**
     * Non-null only after inicializar has fully succeeded, so it also marks the screen as
     * initialized. It is removed in onCleared.
     */
    private var listenerMensajes: ListenerRegistration? = null
    /**
     * Polls the recording length. It is alive only between comenzarGrabacion and a stop, a cancel
     * or onCleared.
     */
    private var jobCronometro: Job? = null
    private var jobInicio: Job? = null

    // Datos del usuario/taller actual (se cargan una vez al inicializar)
    private var miNombre: String = ""
    private var miTallerId: String = ""
    private var miTallerNombre: String = ""
    private var miFotoUrl: String = ""
    private var miUid: String = ""

    /**
     * Carga los datos del usuario actual y comienza a escuchar mensajes.
     * Llamar una vez cuando entra a la pantalla.
     */
    fun inicializar() {
        // The listener is assigned only at the end of the coroutine, after the user and workshop
        // are resolved, so a repeat call is also stopped while that work is still running.
        if (listenerMensajes != null || jobInicio?.isActive == true) return   // ya inicializado
        // Runs in viewModelScope, so clearing the model cancels a start-up that is still
        // resolving.
        jobInicio = viewModelScope.launch {
            try {
                val user = authRepo.getCurrentUser()
                // Returns without attaching a listener. listenerMensajes stays null and the job
                // ends, so a later call to inicializar can try again.
                if (user == null) {
                    _estado.value = _estado.value.copy(cargando = false, error = "No hay usuario logueado")
                    return@launch
                }
                miUid = user.uid
                miNombre = user.displayName ?: ""
                miFotoUrl = user.photoUrl?.toString() ?: ""

                // A missing email is passed as an empty string rather than null.
                val resolucion = authRepo.resolverTallerDelUsuario(user.uid, user.email ?: "")
                // Only the existing-owner and existing-employee outcomes yield a workshop. Any
                // other result leaves the workshop id and name unchanged and keeps the user's own
                // photo.
                val taller = when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> resolucion.taller
                    is ResultadoResolucion.EmpleadoExistente -> resolucion.taller
                    else -> null
                }
                if (taller != null) {
                    miTallerId = taller.id
                    miTallerNombre = taller.nombre
                    // Preferimos el logo del taller como foto si existe
                    if (taller.logoUrl.isNotBlank()) {
                        miFotoUrl = taller.logoUrl
                    }
                }
                Log.d(TAG, "Datos cargados - nombre: $miNombre, taller: $miTallerNombre, foto: $miFotoUrl")

                // Actualizar estado con mi uid
                _estado.value = _estado.value.copy(miUid = miUid)

                // Comenzar a escuchar mensajes
                listenerMensajes = chatRepo.escucharMensajes(
                    onMensajes = { lista ->
                        _estado.value = _estado.value.copy(
                            cargando = false,
                            mensajes = lista
                        )
                    },
                    onError = { e ->
                        _estado.value = _estado.value.copy(
                            cargando = false,
                            error = "Error al cargar mensajes: ${e.message}"
                        )
                    }
                )
            } catch (e: Exception) {
                // Only failures while resolving the user or workshop land here. Errors raised
                // later by the listener arrive through onError instead.
                Log.e(TAG, "Error al inicializar", e)
                _estado.value = _estado.value.copy(cargando = false, error = "Error al inicializar: ${e.message}")
            }
        }
    }

    // ---------- ENVIAR ----------

    fun enviarMensaje(texto: String) {
        // viewModelScope dispatches on Main.immediate. A call from the main thread therefore sets
        // enviando before launch returns, and a quick second tap is rejected here.
        if (texto.isBlank() || _estado.value.enviando) return
        viewModelScope.launch {
            _estado.value = _estado.value.copy(enviando = true, error = null)
            try {
                // The author fields are read at send time, so a send made before initialization
                // carries whatever values those fields hold then.
                val (nombre, tallerNombre, fotoUrl) = datosParaEnviar()
                chatRepo.enviarMensajeTexto(
                    autorUid = miUid,
                    autorNombre = nombre,
                    autorTallerId = miTallerId,
                    autorTallerNombre = tallerNombre,
                    autorFotoUrl = fotoUrl,
                    texto = texto
                )
                // Success only clears the flag. The new message reaches the list through the
                // listener, not from here.
                _estado.value = _estado.value.copy(enviando = false)
            } catch (e: Exception) {
                Log.e(TAG, "Error al enviar texto", e)
                _estado.value = _estado.value.copy(
                    enviando = false,
                    error = "No se pudo enviar el mensaje: ${e.message}"
                )
            }
        }
    }

    fun enviarFoto(imagenUri: Uri, caption: String) {
        // Each media type has its own busy flag, so a photo, a video and a text can be in flight
        // at the same time.
        if (_estado.value.subiendoFoto) return
        viewModelScope.launch {
            _estado.value = _estado.value.copy(subiendoFoto = true, error = null)
            try {
                // 1) Comprimir + subir
                val urlFoto = ChatImageHelper.comprimirYSubir(context, imagenUri, miUid)
                // 2) Crear mensaje
                val (nombre, tallerNombre, fotoUrl) = datosParaEnviar()
                // The message is written only after the upload has returned its URL. If
                // compression or upload throws, no message is created.
                chatRepo.enviarMensajeFoto(
                    autorUid = miUid,
                    autorNombre = nombre,
                    autorTallerId = miTallerId,
                    autorTallerNombre = tallerNombre,
                    autorFotoUrl = fotoUrl,
                    fotoUrl = urlFoto,
                    caption = caption
                )
                _estado.value = _estado.value.copy(subiendoFoto = false)
            } catch (e: Exception) {
                Log.e(TAG, "Error al enviar foto", e)
                _estado.value = _estado.value.copy(
                    subiendoFoto = false,
                    error = "No se pudo enviar la foto: ${e.message}"
                )
            }
        }
    }

    fun enviarVideo(videoUri: Uri, caption: String) {
        if (_estado.value.subiendoVideo) return
        viewModelScope.launch {
            // Progress is reset to 0 so that a bar left over from a previous upload never shows.
            _estado.value = _estado.value.copy(subiendoVideo = true, progresoVideo = 0, error = null)
            try {
                // 1) Validar video y obtener su duracion
                val (resultado, duracionSeg) = ChatVideoHelper.validarVideo(context, videoUri)
                // An invalid video stops before any upload and shows the helper's own message as
                // the error.
                if (resultado is ChatVideoHelper.ResultadoValidacion.Invalido) {
                    _estado.value = _estado.value.copy(
                        subiendoVideo = false,
                        error = resultado.mensaje
                    )
                    return@launch
                }

                // 2) Subir
                val urlVideo = ChatVideoHelper.subirVideo(
                    context = context,
                    videoUri = videoUri,
                    autorUid = miUid,
                    onProgreso = { p -> _estado.value = _estado.value.copy(progresoVideo = p) }
                )

                // 3) Crear mensaje
                val (nombre, tallerNombre, fotoUrl) = datosParaEnviar()
                // By this point the upload has finished; a failure here still leaves the uploaded
                // file in place.
                chatRepo.enviarMensajeVideo(
                    autorUid = miUid,
                    autorNombre = nombre,
                    autorTallerId = miTallerId,
                    autorTallerNombre = tallerNombre,
                    autorFotoUrl = fotoUrl,
                    videoUrl = urlVideo,
                    caption = caption,
                    duracionSegundos = duracionSeg
                )
                _estado.value = _estado.value.copy(subiendoVideo = false, progresoVideo = 0)
            } catch (e: Exception) {
                Log.e(TAG, "Error al enviar video", e)
                _estado.value = _estado.value.copy(
                    subiendoVideo = false,
                    progresoVideo = 0,
                    error = "No se pudo enviar el video: ${e.message}"
                )
            }
        }
    }

    // ---------- AUDIO ----------

    fun comenzarGrabacion() {
        // A new recording is refused while the previous one is still uploading, so only one audio
        // clip is handled at a time.
        if (_estado.value.grabandoAudio) return
        if (_estado.value.subiendoAudio) return
        try {
            // If the helper throws, the state never shows a recording and no stopwatch is started.
            ChatAudioHelper.comenzarGrabacion(context)
            _estado.value = _estado.value.copy(grabandoAudio = true, segundosGrabados = 0, error = null)

            // Cronometro
            jobCronometro = viewModelScope.launch {
                // Polls every 500 ms, so the displayed seconds can lag by up to half a second. The
                // loop ends on its own when the helper reports it is no longer recording.
                while (ChatAudioHelper.estaGrabando()) {
                    val seg = ChatAudioHelper.segundosGrabados()
                    _estado.value = _estado.value.copy(segundosGrabados = seg)
                    // detenerYEnviarAudio cancels this very job, and break leaves before the next
                    // delay. The check therefore fires at most once per recording.
                    if (seg >= ChatAudioHelper.DURACION_MAX_SEG) {
                        // Tope de 2 minutos -> detener automaticamente
                        detenerYEnviarAudio()
                        break
                    }
                    delay(500)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error al comenzar grabacion", e)
            _estado.value = _estado.value.copy(
                grabandoAudio = false,
                error = "No se pudo iniciar la grabaci\u00f3n: ${e.message}"
            )
        }
    }

    fun detenerYEnviarAudio() {
        if (!_estado.value.grabandoAudio) return
        // Stopping the stopwatch first keeps it from triggering a second, automatic stop.
        jobCronometro?.cancel()
        jobCronometro = null

        // Recording ends and uploading starts in a single copy, so no observer sees both flags
        // false in between. It comes before the stop, so a second stop or a cancel tap meanwhile
        // finds no recording.
        _estado.value = _estado.value.copy(
            grabandoAudio = false,
            segundosGrabados = 0,
            subiendoAudio = true,
            progresoAudio = 0
        )

        viewModelScope.launch {
            try {
                // The stop runs on Dispatchers.IO, so any blocking file work inside the helper
                // stays off the main thread.
                val (file, duracionSeg) = withContext(Dispatchers.IO) {
                    ChatAudioHelper.detenerGrabacion()
                }

                // Subir
                val urlAudio = ChatAudioHelper.subirAudio(
                    archivo = file,
                    autorUid = miUid,
                    onProgreso = { p -> _estado.value = _estado.value.copy(progresoAudio = p) }
                )

                // Crear mensaje
                val (nombre, tallerNombre, fotoUrl) = datosParaEnviar()
                // Posted only after the upload succeeds. The duration comes from the helper's stop
                // result, not from segundosGrabados, which was already reset.
                chatRepo.enviarMensajeAudio(
                    autorUid = miUid,
                    autorNombre = nombre,
                    autorTallerId = miTallerId,
                    autorTallerNombre = tallerNombre,
                    autorFotoUrl = fotoUrl,
                    audioUrl = urlAudio,
                    duracionSegundos = duracionSeg
                )

                _estado.value = _estado.value.copy(subiendoAudio = false, progresoAudio = 0)
            } catch (e: Exception) {
                Log.e(TAG, "Error al enviar audio", e)
                // Resets every audio field, so after a failure the screen returns to its idle
                // state and a new recording is allowed.
                _estado.value = _estado.value.copy(
                    grabandoAudio = false,
                    segundosGrabados = 0,
                    subiendoAudio = false,
                    progresoAudio = 0,
                    error = "No se pudo enviar el audio: ${e.message}"
                )
            }
        }
    }

    /**
     * Discards the recording without uploading it. It does nothing unless a recording is active.
     */
    fun cancelarGrabacion() {
        if (!_estado.value.grabandoAudio) return
        jobCronometro?.cancel()
        jobCronometro = null
        ChatAudioHelper.cancelarGrabacion()
        _estado.value = _estado.value.copy(grabandoAudio = false, segundosGrabados = 0)
    }

    // ---------- BORRAR MENSAJE ----------

    fun borrarMensaje(mensajeId: String) {
        // Success changes no state; the deleted message disappears through the listener's next
        // update.
        viewModelScope.launch {
            try {
                chatRepo.borrarMensaje(mensajeId)
            } catch (e: Exception) {
                Log.e(TAG, "Error al borrar mensaje", e)
                // Unlike the send errors, this one leaves out the exception text.
                _estado.value = _estado.value.copy(error = "No se pudo borrar el mensaje")
            }
        }
    }

    // ---------- ERROR ----------

    fun limpiarError() {
        _estado.value = _estado.value.copy(error = null)
    }

    // ---------- HELPERS INTERNOS ----------

    private fun datosParaEnviar(): Triple<String, String, String> {
        // The order must match the destructuring (nombre, tallerNombre, fotoUrl) used by every
        // send method.
        return Triple(miNombre, miTallerNombre, miFotoUrl)
    }

    // ---------- CICLO DE VIDA ----------

    override fun onCleared() {
        super.onCleared()
        // Removing the registration stops listener callbacks from writing into the state of a
        // cleared model.
        listenerMensajes?.remove()
        listenerMensajes = null
        jobCronometro?.cancel()
        // The recorder is reached statically, not through this model, so a recording would
        // otherwise outlive the screen.
        if (ChatAudioHelper.estaGrabando()) {
            ChatAudioHelper.cancelarGrabacion()
        }
        // Stops any playback as the screen is left.
        ChatAudioPlayer.detener()
    }

    /**
     * Ignores modelClass and always builds ChatGlobalViewModel. The unchecked cast holds only when
     * the caller requests this class.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChatGlobalViewModel(context.applicationContext) as T
        }
    }
}
