/*
 * Holds an immutable snapshot of global chat state: loading and sending flags, upload and
 * recording progress, messages, error text and own uid.
 */
package com.talretec.crique

data class ChatGlobalEstado(
    val cargando: Boolean = true,
    val mensajes: List<MensajeChat> = emptyList(),
    val enviando: Boolean = false,
    val subiendoFoto: Boolean = false,
    val subiendoVideo: Boolean = false,
    val progresoVideo: Int = 0,
    val grabandoAudio: Boolean = false,
    val segundosGrabados: Int = 0,
    val subiendoAudio: Boolean = false,
    val progresoAudio: Int = 0,
    val error: String? = null,
    val miUid: String = ""
)
