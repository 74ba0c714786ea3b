/*
 * Sends a quote to its client over WhatsApp: it loads the current workshop and the client's phone
 * through the view model, builds the message, then opens the chat, and each failure stops early
 * with a text in mensajeError.
 */
package com.talretec.crique

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun enviarPresupuestoWhatsApp(
    formViewModel: PresupuestoFormViewModel,
    p: Presupuesto,
    context: Context,
    mensajeError: MutableState<String>
) {
    try {
        val taller = formViewModel.obtenerTallerActual()
        if (taller == null) {
            mensajeError.value = "No se pudo cargar el taller"
            return
        }

        val telefono = formViewModel.obtenerTelefonoActualCliente(p.clienteId, p.clienteTelefono)

        if (telefono.isBlank()) {
            mensajeError.value = "El cliente no tiene teléfono cargado"
            return
        }

        val mensaje = CompartirHelper.mensajeWhatsApp(p, taller)
        CompartirHelper.abrirChatWhatsApp(context, telefono, mensaje)

    } catch (e: Exception) {
        // A null exception message shows as "Error: null".
        mensajeError.value = "Error: ${e.message}"
    }
}
