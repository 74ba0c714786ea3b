package com.talretec.crique

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * Utilidad para renderizar el bloque de contacto del taller
 * en footers de PDFs.
 *
 * Dibuja los datos de contacto en filas de íconos.
 */
object PdfTallerFooter {

    /**
     * Dibuja el bloque de contacto del taller en la parte inferior de la página.
     * Solo se dibuja si el taller tiene datos de contacto cargados.
     *
     * @param canvas        Canvas del PDF donde dibujar.
     * @param taller        Datos del taller.
     * @param yInicial      Posición Y desde donde empezar a dibujar.
     * @param anchoPagina   Ancho total de la página (para centrar).
     * @param margenLateral Margen izquierdo/derecho.
     * @return La posición Y final después de dibujar el footer.
     */
    fun dibujarFooter(
        canvas: Canvas,
        taller: Taller,
        yInicial: Float,
        anchoPagina: Float,
        margenLateral: Float = 40f
    ): Float {
        // Without contact data the caller gets yInicial back unchanged and no separator line is
        // drawn, so the page layout does not shift.
        if (!taller.tieneContacto()) return yInicial

        var y = yInicial

        // ---- Paints reutilizables ----
        val paintLinea = Paint().apply {
            color = Color.parseColor("#CCCCCC")
            strokeWidth = 1f
        }
        val paintTexto = Paint().apply {
            color = Color.parseColor("#555555")
            textSize = 9f
            isAntiAlias = true
        }
        val paintTextoBold = Paint().apply {
            color = Color.parseColor("#333333")
            textSize = 9f
            isFakeBoldText = true
            isAntiAlias = true
        }

        // Línea separadora
        canvas.drawLine(margenLateral, y, anchoPagina - margenLateral, y, paintLinea)
        // y is a text baseline, so this leaves room for the first row of 9f text below the
        // separator.
        y += 14f

        // ---- Filas de contacto con íconos ----
        // Cada entrada: "ícono" + dato. Se dibujan en filas de hasta 3 columnas.
        val items = mutableListOf<Pair<String, String>>()

        // Teléfonos
        if (taller.telefono.isNotBlank()) items.add("📞" to taller.telefono)
        if (taller.telefonoAlternativo.isNotBlank()) items.add("📞" to taller.telefonoAlternativo)
        if (taller.telefonoEmergencia.isNotBlank()) items.add("🆘" to taller.telefonoEmergencia)

        // WhatsApp
        if (taller.whatsapp.isNotBlank()) items.add("💬" to taller.whatsapp)

        // Email
        if (taller.email.isNotBlank()) items.add("📧" to taller.email)

        // Sitio web
        if (taller.sitioWeb.isNotBlank()) items.add("🌐" to taller.sitioWeb)

        // Instagram
        if (taller.instagram.isNotBlank()) {
            val ig = if (taller.instagram.startsWith("@")) taller.instagram
            else "@${taller.instagram.removePrefix("https://").removePrefix("www.").removePrefix("instagram.com/")}"
            items.add("📷" to ig)
        }

        // Facebook
        if (taller.facebook.isNotBlank()) {
            // Facebook uses the same stripping but gets no "@" added.
            val fb = taller.facebook.removePrefix("https://").removePrefix("www.").removePrefix("facebook.com/")
            items.add("📘" to fb)
        }

        // Dibujar en filas de hasta 3 ítems
        val itemsPorFila = 3
        // With a 595f page and 40f margins, 515f is split into three columns of about 171.7f each.
        val anchoDisponible = anchoPagina - 2 * margenLateral
        val anchoColumna = anchoDisponible / itemsPorFila

        // Seven items give rows of 3, 3 and 1. With no items no row is drawn and y only includes
        // the separator offset.
        items.chunked(itemsPorFila).forEach { fila ->
            fila.forEachIndexed { idx, (icono, texto) ->
                val xItem = margenLateral + idx * anchoColumna
                // Ícono + texto
                canvas.drawText(icono, xItem, y, paintTextoBold)
                // Truncar texto si es muy largo
                val maxAnchoTexto = anchoColumna - 20f
                val textoFinal = truncarSiExcede(texto, maxAnchoTexto, paintTexto)
                canvas.drawText(textoFinal, xItem + 16f, y, paintTexto)
            }
            y += 14f
        }

        // Dirección (en fila separada, si existe)
        val direccion = taller.direccionCompleta()
        if (direccion.isNotBlank()) {
            y += 4f
            val paintDireccion = Paint().apply {
                color = Color.parseColor("#777777")
                textSize = 8.5f
                isAntiAlias = true
                // With CENTER alignment, x is the midpoint of the text, so half the page width
                // centres it.
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(
                "📍 $direccion",
                anchoPagina / 2f, y,
                paintDireccion
            )
            y += 12f
        }

        return y
    }

    /**
     * Trunca el texto si excede [anchoMax], agregando "..." al final.
     */
    private fun truncarSiExcede(texto: String, anchoMax: Float, paint: Paint): String {
        if (paint.measureText(texto) <= anchoMax) return texto
        var truncado = texto
        // The loop keeps at least 3 characters, so in a very narrow column the result with "..."
        // can still be wider than anchoMax.
        while (truncado.length > 3 && paint.measureText("$truncado...") > anchoMax) {
            truncado = truncado.dropLast(1)
        }
        return "$truncado..."
    }
}
