/*
 * Builds Spanish customer messages and launches system intents to chat on WhatsApp, share a PDF or
 * open a PDF. The two message builders add lines to a list and join them with newlines, showing
 * money in Argentine pesos without cents; asterisks and underscores are WhatsApp bold and italic
 * marks. The WhatsApp opener first turns the phone into a digits-only number starting with 549,
 * then opens a wa.me link. The WhatsApp opener and the PDF viewer catch ActivityNotFoundException
 * and show a toast.
 */
package com.talretec.crique

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.text.NumberFormat
import java.util.Locale

object CompartirHelper {

    /** Abre WhatsApp con el número y mensaje precargado. Si no hay WhatsApp, muestra un aviso. */
    fun abrirChatWhatsApp(context: Context, telefono: String, mensaje: String) {
        // Example: "(11) 1234-5678" leaves digits "1112345678", which matches the "11" rule and
        // becomes "5491112345678".
        val telConPrefijo = normalizarTelefono(telefono)
        // Encoding keeps spaces, newlines, "#" and "*" intact inside the text query parameter.
        val mensajeEncoded = Uri.encode(mensaje)
        val url = "https://wa.me/$telConPrefijo?text=$mensajeEncoded"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "WhatsApp no está instalado", Toast.LENGTH_SHORT).show()
        }
    }

    /** Compartir el PDF con el selector del sistema */
    fun compartirPdf(context: Context, uri: Uri, asunto: String = "Presupuesto") {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, asunto)
            // The read grant lets the receiving app open a content URI that it could not otherwise
            // read.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser makes the system picker appear on every share.
        context.startActivity(Intent.createChooser(intent, "Compartir"))
    }

    /** Limpia el teléfono dejando solo dígitos, y agrega 549 si es de Argentina (solución simple). */
    private fun normalizarTelefono(telefono: String): String {
        // Spaces, dashes, parentheses and "+" are dropped first. "549" is checked before "54" so
        // that a complete number does not get a second 9.
        val soloDigitos = telefono.filter { it.isDigit() }
        // Si ya viene con código de país (empieza con 549), usar tal cual
        if (soloDigitos.startsWith("549")) return soloDigitos
        // Si empieza con 54 pero no 549, agregar el 9
        if (soloDigitos.startsWith("54")) return "549" + soloDigitos.substring(2)
        // Si empieza con 9 (ej: 9 11 1234 5678) agregar 54
        if (soloDigitos.startsWith("9")) return "549" + soloDigitos.substring(1)
        // Si empieza con 11, 15 o similar (BsAs sin código de país), agregar 549
        if (soloDigitos.startsWith("11") || soloDigitos.startsWith("15")) {
            // Only a leading "15" is removed, so "1112345678" is kept whole and "1512345678"
            // becomes "54912345678".
            return "549" + soloDigitos.removePrefix("15")
        }
        // En otros casos asumir formato argentino
        return "549$soloDigitos"
    }

    /** Genera el mensaje amigable que se manda por WhatsApp junto con el PDF */
    fun mensajeWhatsApp(presupuesto: Presupuesto, taller: Taller): String {
        // With zero fraction digits, amounts are rounded to whole pesos.
        val fmt = NumberFormat.getCurrencyInstance(Locale("es", "AR"))
        .apply { maximumFractionDigits = 0 }

        return buildList {
            // With extras, the text lists budgeted and extra jobs and shows three totals. Without
            // extras, it is a plain quote that states how many days it is valid.
            if (presupuesto.tieneExtras) {
                // The greeting uses only the first space-separated word of the client name.
                add("Hola ${presupuesto.clienteNombre.split(" ").firstOrNull() ?: ""}, ya tengo todo listo con tu ${presupuesto.vehiculoMarca} ${presupuesto.vehiculoModelo}.")
                add("")
                add("*Presupuesto #${presupuesto.numeroFormateado()}*")
                add("Patente: ${presupuesto.vehiculoPatente}")
                add("")
                add("Trabajos del presupuesto:")
                presupuesto.items.forEach { add("• ${it.descripcion}") }
                add("")
                add("Trabajos extras realizados:")
                presupuesto.itemsExtras.forEach { add("• ${it.descripcion}") }
                add("")
                add("Presupuesto: ${fmt.format(presupuesto.total)}")
                add("Extras: ${fmt.format(presupuesto.totalExtras)}")
                add("*Total a pagar: ${fmt.format(presupuesto.totalConExtras)}*")
            } else {
                add("Hola ${presupuesto.clienteNombre.split(" ").firstOrNull() ?: ""}, te paso el presupuesto:")
                add("")
                add("*Presupuesto #${presupuesto.numeroFormateado()}*")
                add("Vehículo: ${presupuesto.vehiculoMarca} ${presupuesto.vehiculoModelo} (${presupuesto.vehiculoPatente})")
                add("")
                add("Trabajos a realizar:")
                presupuesto.items.forEach { add("• ${it.descripcion}") }
                add("")
                add("*Total: ${fmt.format(presupuesto.total)}*")
                add("Validez: ${presupuesto.validezDias} días")
            }
            // Both branches share this closing. The workshop name is signed only when it is not
            // blank.
            add("")
            add("Te paso también el PDF con todo el detalle.")
            add("Cualquier consulta, escribime!")
            if (taller.nombre.isNotBlank()) add(taller.nombre)
        }.joinToString("\n")
    }
    /** Mensaje de WhatsApp al entregar el vehículo — orientado al cierre de OT */
    fun mensajeWhatsAppOT(orden: OrdenTrabajo, taller: Taller): String {
        val fmt = NumberFormat.getCurrencyInstance(Locale("es", "AR"))
            .apply { maximumFractionDigits = 0 }
        val total = fmt.format(orden.totalFinal)

        return buildList {
            add("Hola ${orden.clienteNombre.split(" ").firstOrNull() ?: ""}, ya tengo terminado el trabajo de tu ${orden.vehiculoMarca} ${orden.vehiculoModelo}.")
            add("")
            add("*Orden ${orden.numeroFormateado()}*")
            add("Patente: ${orden.vehiculoPatente}")
            add("")
            // When both item lists are empty, the header is left out and the message goes straight
            // to the total.
            if (orden.itemsPresupuestados.isNotEmpty() || orden.itemsExtras.isNotEmpty()) {
                add("Trabajos realizados:")
                orden.itemsPresupuestados.forEach { add("• ${it.descripcion}") }
                // Extra jobs are marked "(extra)" in italics so they stand apart from budgeted
                // ones.
                orden.itemsExtras.forEach { add("• ${it.descripcion} _(extra)_") }
                add("")
            }
            add("*Total: $total*")
            // Final notes get their own paragraph, and only when they are not blank.
            if (orden.notasFinales.isNotBlank()) {
                add("")
                add(orden.notasFinales)
            }
            add("")
            add("Te paso el detalle completo en el PDF adjunto.")
            add("¡Gracias por confiar en nosotros!")
            if (taller.nombre.isNotBlank()) add(taller.nombre)
        }.joinToString("\n")
    }
    /** Abre el PDF con un visor del sistema. */
    fun abrirPdf(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Data and MIME type are set in one call, because setType alone would clear the data
            // URI.
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Without a PDF viewer, a toast is shown instead of a crash.
            Toast.makeText(context, "No hay app instalada para ver PDFs", Toast.LENGTH_SHORT).show()
        }
    }

}
