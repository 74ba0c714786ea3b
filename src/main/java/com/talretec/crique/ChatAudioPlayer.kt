package com.talretec.crique

import android.media.MediaPlayer
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Singleton que maneja la reproducción de audios en el chat.
 *
 * - Solo reproduce un audio a la vez. Si el usuario toca otro, el anterior se
 *   detiene automáticamente.
 * - Expone flows para que la UI sepa qué audio se está reproduciendo,
 *   en qué posición está y cuánto dura.
 */
object ChatAudioPlayer {

    private const val TAG = "ChatAudioPlayer"

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Runs on the Main dispatcher, so the position loop reads mediaPlayer on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var jobActualizacion: Job? = null

    private val _audioReproduciendoUrl = MutableStateFlow<String?>(null)
    val audioReproduciendoUrl: StateFlow<String?> = _audioReproduciendoUrl.asStateFlow()

    private val _posicionMs = MutableStateFlow(0)
    val posicionMs: StateFlow<Int> = _posicionMs.asStateFlow()

    private val _duracionMs = MutableStateFlow(0)
    val duracionMs: StateFlow<Int> = _duracionMs.asStateFlow()

    /**
     * Reproduce el audio con la URL dada. Si ya hay otro audio en reproducción,
     * lo detiene primero. Si el mismo audio ya estaba cargado pero pausado,
     * lo reanuda; si se está reproduciendo, lo pausa.
     */
    fun reproducir(url: String) {
        // Si está cargado y reproduciendo el mismo, pausar
        if (_audioReproduciendoUrl.value == url && mediaPlayer?.isPlaying == true) {
            pausar()
            return
        }
        // Si está cargado pero pausado, reanudar
        if (_audioReproduciendoUrl.value == url && mediaPlayer != null) {
            try {
                mediaPlayer?.start()
                comenzarActualizacionPosicion()
                return
            } catch (e: Exception) {
                Log.e(TAG, "Error al reanudar", e)
            }
        }
        // Si hay otro audio, detenerlo
        detener()
        // Cargar y reproducir uno nuevo
        try {
            val mp = MediaPlayer()
            mp.setDataSource(url)
            mp.prepareAsync()
            mp.setOnPreparedListener { player ->
                player.start()
                // The URL is published only once prepared. Until then the flows report nothing
                // loaded, and a repeat tap on the same URL starts a new load.
                _audioReproduciendoUrl.value = url
                _duracionMs.value = player.duration
                _posicionMs.value = 0
                comenzarActualizacionPosicion()
            }
            // Completion releases the player and resets the flows, so a finished audio starts
            // again from 0 on the next tap.
            mp.setOnCompletionListener {
                detener()
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            mp.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "MediaPlayer error: $what / $extra")
                detener()
                true
            }
            mediaPlayer = mp
        } catch (e: Exception) {
            Log.e(TAG, "Error al reproducir", e)
            detener()
        }
    }

    fun pausar() {
        try {
            mediaPlayer?.pause()
            // The position flow keeps its last value while paused. A later start() resumes from
            // the paused position.
            jobActualizacion?.cancel()
        } catch (_: Exception) {}
    }

    fun detener() {
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        jobActualizacion?.cancel()
        jobActualizacion = null
        _audioReproduciendoUrl.value = null
        _posicionMs.value = 0
        _duracionMs.value = 0
    }

    fun estaReproduciendo(url: String): Boolean =
        _audioReproduciendoUrl.value == url && mediaPlayer?.isPlaying == true

    fun estaCargado(url: String): Boolean =
        _audioReproduciendoUrl.value == url && mediaPlayer != null

    private fun comenzarActualizacionPosicion() {
        jobActualizacion?.cancel()
        jobActualizacion = scope.launch {
            // Never ends on its own. Only pausar, detener or a new call to this method cancel it.
            while (true) {
                try {
                    val pos = mediaPlayer?.currentPosition ?: 0
                    _posicionMs.value = pos
                } catch (_: Exception) {}
                delay(100) // 10 veces por segundo
            }
        }
    }
}
