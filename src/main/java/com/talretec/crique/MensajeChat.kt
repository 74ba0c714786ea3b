/*
 * Holds one chat message, with author, content, media and moderation flags, as a data class where
 * every field has a default, so it can be built with no arguments; the companion lists the values
 * for tipo and the media duration limits.
 */
package com.talretec.crique

import com.google.firebase.Timestamp

/**
 * Mensaje del chat.
 */
data class MensajeChat(
    var id: String = "",
    val autorUid: String = "",
    val autorNombre: String = "",
    val autorTallerId: String = "",
    val autorTallerNombre: String = "",
    val autorFotoUrl: String = "",
    val tipo: String = TIPO_TEXTO,
    val texto: String = "",
    val mediaUrl: String = "",
    val mediaThumbnailUrl: String = "",
    val mediaDuracionSegundos: Int = 0,
    val moderado: Boolean = false,
    val bloqueadoPorIa: Boolean = false,
    val borrado: Boolean = false,
    val menciones: List<String> = emptyList(),
    val fecha: Timestamp? = null
) {
    companion object {
        /**
         * tipo is a plain String, so nothing in this class restricts it to these five values;
         * TIPO_TEXTO is its default.
         */
        const val TIPO_TEXTO = "texto"
        const val TIPO_IMAGEN = "imagen"
        const val TIPO_VIDEO = "video"
        const val TIPO_AUDIO = "audio"
        const val TIPO_SISTEMA = "sistema"

        // Duraciones máximas, en segundos.
        const val DURACION_MAX_AUDIO_SEG = 120
        /**
         * Same unit as mediaDuracionSegundos: video gets 60 seconds, half the 120 allowed for
         * audio.
         */
        const val DURACION_MAX_VIDEO_SEG = 60
    }
}
