/*
 * Renders a budget (Presupuesto) for a workshop (Taller) as a one-page A4 PDF, saves it in the app
 * cache and returns a shareable content URI. generarPdf is the only entry point: on the IO
 * dispatcher it downloads the optional logo, then calls the section painters from top to bottom.
 * Each painter takes the current vertical position and returns the position below what it drew, so
 * sections stack without overlapping. The footer is placed at a fixed position near the bottom
 * edge instead of following that chain. Every section draws onto the same single page, so content
 * that does not fit is cut off rather than moved to a new page.
 */
package com.talretec.crique

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps only the Context, used for the cache directory and the FileProvider authority. All other
 * fields are constants, so one instance can generate any number of PDFs.
 */
class PdfPresupuestoGenerator(private val context: Context) {

    /**
     * Log tag shared by the logo download messages.
     */
    private val TAG = "PdfGenerator"

    /**
     * Page sizes are in PostScript points (1/72 inch); 595 x 842 is the A4 sheet.
     */
    private val anchoPagina = 595   // A4
    private val altoPagina = 842    // A4
    /**
     * Used as the left and right margin and as the starting y. The right edge of the content, 595
     * - 40 = 555, is the anchor for every right-aligned text.
     */
    private val margen = 40

    /**
     * Coral marks the title and the final total. Dark green is the header of the main table, and
     * orange is the header of the extras table.
     */
    private val coral = Color.rgb(232, 124, 99)
    private val verdeOscuro = Color.rgb(20, 80, 60)
    private val grisOscuro = Color.rgb(60, 60, 60)
    private val grisClaro = Color.rgb(180, 180, 180)
    private val grisMuyClaro = Color.rgb(240, 240, 240)
    private val naranja = Color.rgb(230, 81, 0)

    // ═════════════════════════════════════════════════════════════════════════
    // MÉTODO PRINCIPAL
    // ═════════════════════════════════════════════════════════════════════════

    suspend fun generarPdf(presupuesto: Presupuesto, taller: Taller): Uri = withContext(Dispatchers.IO) {
        // Pre-descargar el logo (la descarga va en Dispatchers.IO)
        val logoBitmap = if (taller.logoUrl.isNotBlank()) {
            // The logo is fetched before the page is opened because drawing needs the decoded
            // bitmap. A null result only means the header is laid out without a logo.
            descargarLogoComoBitmap(taller.logoUrl)
        } else null

        val pdfDocument = PdfDocument()
        // One page, numbered 1; nothing in this class ever starts a second page.
        val pageInfo = PdfDocument.PageInfo.Builder(anchoPagina, altoPagina, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas

        // Worked layout with default content: header from 40 returns at least 120, separator at
        // 132, title at 148 returns 178, client box at 190 returns 260, item table starts at 276.
        var y = margen.toFloat()

        // ─── ENCABEZADO ───────────────────────────────────────────────────────
        y = dibujarEncabezado(canvas, taller, logoBitmap, y)
        y += 12

        // Línea separadora
        dibujarLinea(canvas, y)
        y += 16

        // ─── TÍTULO PRESUPUESTO ───────────────────────────────────────────────
        y = dibujarTituloPresupuesto(canvas, presupuesto, y)
        y += 12

        // ─── DATOS PRINCIPALES (2 columnas) ───────────────────────────────────
        y = dibujarDatosCliente(canvas, presupuesto, y)
        y += 16

        // ─── TABLA DE ITEMS ───────────────────────────────────────────────────
        y = dibujarTablaItems(canvas, presupuesto.items, y, "DESCRIPCIÓN", verdeOscuro)
        y += 12

        // ─── TRABAJOS EXTRAS ──────────────────────────────────────────────────
        if (presupuesto.tieneExtras && presupuesto.itemsExtras.isNotEmpty()) {
            y = dibujarTablaItems(canvas, presupuesto.itemsExtras, y, "TRABAJOS EXTRAS REALIZADOS", naranja)
            y += 12
        }

        // ─── TOTALES ──────────────────────────────────────────────────────────
        y = dibujarTotales(canvas, presupuesto, y)
        y += 24

        // ─── PIE DE PRESUPUESTO ───────────────────────────────────────────────
        if (taller.piePresupuesto.isNotBlank()) {
            // The returned y is ignored because the footer has its own fixed position.
            dibujarPiePresupuesto(canvas, taller.piePresupuesto, y)
        }

        // ─── FOOTER ───────────────────────────────────────────────────────────
        dibujarFooter(canvas, presupuesto)

        // All drawing must happen before this call, because the page canvas is not used after the
        // page is finished. writeTo comes after, and close releases the document once it is
        // written or has failed.
        pdfDocument.finishPage(page)

        // Guardar archivo
        val nombreArchivo = "Presupuesto_${presupuesto.numeroFormateado()}.pdf"
        // Files go to a subfolder of the cache dir. The name depends only on the formatted number,
        // so regenerating the same budget overwrites the earlier file.
        val directorio = File(context.cacheDir, "presupuestos")
        if (!directorio.exists()) directorio.mkdirs()
        val archivo = File(directorio, nombreArchivo)

        // use closes the stream and finally closes the document. An exception from writeTo still
        // propagates to the caller, and no URI is returned.
        try {
            FileOutputStream(archivo).use { out ->
                pdfDocument.writeTo(out)
            }
        } finally {
            pdfDocument.close()
        }

        // The authority must match a FileProvider registered by the app whose paths cover this
        // cache subfolder. Otherwise getUriForFile throws IllegalArgumentException.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)
    }

    // ═════════════════════════════════════════════════════════════════════════
    // DESCARGA DE LOGO (síncrono, llamado desde Dispatchers.IO)
    // ═════════════════════════════════════════════════════════════════════════

    private fun descargarLogoComoBitmap(url: String): Bitmap? {
        // Any exception, including a malformed URL or a timeout, yields null. The PDF is then
        // generated without a logo instead of failing. The connection is released however it ends.
        var conexion: HttpURLConnection? = null
        return try {
            Log.d(TAG, "Descargando logo desde: $url")
            conexion = URL(url).openConnection() as HttpURLConnection
            // Both connect and read time out after 10 seconds. A timeout lands in the catch block,
            // so a slow server costs at most that wait per phase.
            conexion.connectTimeout = 10000
            conexion.readTimeout = 10000
            conexion.instanceFollowRedirects = true
            conexion.requestMethod = "GET"
            conexion.setRequestProperty("User-Agent", "Mozilla/5.0")
            conexion.connect()

            val responseCode = conexion.responseCode
            Log.d(TAG, "Response code: $responseCode")

            // Any non-2xx status, including an unfollowed redirect, gives null. The finally block
            // still runs after this early return.
            if (responseCode !in 200..299) {
                Log.e(TAG, "Error descargando logo: $responseCode")
                conexion.disconnect()
                return null
            }

            // Leer los bytes completos a un ByteArray antes de cerrar la conexión
            val inputStream = conexion.inputStream
            // The whole body is buffered in memory and decoded in one call, so the stream and
            // connection can be released before decoding.
            val baos = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var bytesLeidos: Int
            // also assigns the count just read before comparing it, so the loop stops at the -1
            // end-of-stream marker and never writes it.
            while (inputStream.read(buffer).also { bytesLeidos = it } != -1) {
                baos.write(buffer, 0, bytesLeidos)
            }
            baos.flush()
            val bytes = baos.toByteArray()
            inputStream.close()
            conexion.disconnect()

            Log.d(TAG, "Logo descargado: ${bytes.size} bytes")

            // decodeByteArray returns null for bytes that are not a supported image. That null is
            // returned as is, and the header then omits the logo.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap == null) {
                Log.e(TAG, "BitmapFactory.decodeByteArray devolvio null")
            } else {
                Log.d(TAG, "Logo decodificado: ${bitmap.width}x${bitmap.height}")
            }
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error descargando logo", e)
            null
        } finally {
            conexion?.disconnect()
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // DIBUJADO DE SECCIONES
    // ═════════════════════════════════════════════════════════════════════════

    private fun dibujarEncabezado(
        canvas: Canvas,
        taller: Taller,
        logoBitmap: Bitmap?,
        yInicial: Float
    ): Float {
        // The returned y is the lower of the logo bottom and the last text line, so the separator
        // never cuts through the logo.
        var y = yInicial
        val tamanoLogo = 80f
        val xLogo = margen.toFloat()

        // Logo si existe
        if (logoBitmap != null) {
            // The bitmap is scaled into an 80 x 80 square whatever its aspect ratio, because
            // drawBitmap stretches the image to the destination rect.
            val destRect = Rect(xLogo.toInt(), y.toInt(), (xLogo + tamanoLogo).toInt(), (y + tamanoLogo).toInt())
            canvas.drawBitmap(logoBitmap, null, destRect, null)
        }

        // Text column starts at 40 + 80 + 16 = 136 beside a logo, or at the 40 margin without one.
        val xTextoTaller = if (logoBitmap != null) xLogo + tamanoLogo + 16 else margen.toFloat()

        // Nombre del taller
        val paintNombre = Paint().apply {
            color = verdeOscuro
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val nombreTaller = taller.nombre.ifBlank { "Taller" }
        // The baseline sits 22 below the top so the 22-point name starts roughly level with the
        // logo top. The next line then begins 38 below.
        canvas.drawText(nombreTaller, xTextoTaller, y + 22f, paintNombre)
        y += 38f

        // Datos de contacto
        val paintLinea = Paint().apply {
            color = grisOscuro
            textSize = 10f
            isAntiAlias = true
        }

        // Each contact line is drawn only when it has content and advances y by 13. Empty blocks
        // leave no gap.
        if (taller.direccionCompleta().isNotBlank()) {
            canvas.drawText(taller.direccionCompleta(), xTextoTaller, y, paintLinea)
            y += 13f
        }

        // Todos los teléfonos disponibles
        val tels = mutableListOf<String>()
        if (taller.telefono.isNotBlank()) tels.add("Tel: ${taller.telefono}")
        if (taller.telefonoAlternativo.isNotBlank()) tels.add("Tel: ${taller.telefonoAlternativo}")
        if (taller.telefonoEmergencia.isNotBlank()) tels.add("🆘 24hs: ${taller.telefonoEmergencia}")
        if (taller.whatsapp.isNotBlank()) tels.add("WhatsApp: ${taller.whatsapp}")
        // All phones share a single line joined with a middle dot. There is no wrapping, so the
        // line is as wide as its text.
        if (tels.isNotEmpty()) {
            canvas.drawText(tels.joinToString("  ·  "), xTextoTaller, y, paintLinea)
            y += 13f
        }

        // Contacto electrónico
        val emailWeb = listOfNotNull(
            taller.email.ifBlank { null },
            taller.sitioWeb.ifBlank { null }
        ).joinToString("  ·  ")
        if (emailWeb.isNotBlank()) {
            canvas.drawText(emailWeb, xTextoTaller, y, paintLinea)
            y += 13f
        }

        // Redes sociales
        val redes = mutableListOf<String>()
        if (taller.instagram.isNotBlank()) {
            // Values already starting with @ are kept. Otherwise the listed prefixes are stripped
            // in this order and @ is added, so "instagram.com/taller" becomes "@taller".
            val ig = if (taller.instagram.startsWith("@")) taller.instagram
                     else "@" + taller.instagram.removePrefix("instagram.com/").removePrefix("https://").removePrefix("www.")
            redes.add("📷 $ig")
        }
        if (taller.facebook.isNotBlank()) {
            val fb = taller.facebook.removePrefix("https://").removePrefix("http://").removePrefix("www.").removePrefix("facebook.com/")
            redes.add("📘 $fb")
        }
        if (redes.isNotEmpty()) {
            canvas.drawText(redes.joinToString("  ·  "), xTextoTaller, y, paintLinea)
            y += 13f
        }

        // CUIT y condición IVA
        val fiscal = listOfNotNull(
            taller.cuit.takeIf { it.isNotBlank() }?.let { "CUIT: $it" },
            taller.condicionIva.takeIf { it.isNotBlank() }?.let { Taller.nombreCondicionIva(it) }
        ).joinToString("  ·  ")
        if (fiscal.isNotBlank()) {
            canvas.drawText(fiscal, xTextoTaller, y, paintLinea)
            y += 13f
        }

        // Example: starting at 40 with only the name, y ends at 78, and the method returns 120 to
        // clear the 80-point logo area.
        return maxOf(yInicial + tamanoLogo, y)
    }

    private fun dibujarLinea(canvas: Canvas, y: Float) {
        val paint = Paint().apply { color = grisClaro; strokeWidth = 1f }
        // Spans the full content width, from x = 40 to x = 555.
        canvas.drawLine(margen.toFloat(), y, (anchoPagina - margen).toFloat(), y, paint)
    }

    private fun dibujarTituloPresupuesto(canvas: Canvas, presupuesto: Presupuesto, yInicial: Float): Float {
        var y = yInicial
        val paint = Paint().apply {
            color = coral
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        // The title baseline is 24 below the section top, and the date on the right shares the
        // same baseline.
        canvas.drawText("PRESUPUESTO #${presupuesto.numeroFormateado()}", margen.toFloat(), y + 24f, paint)

        // Fecha a la derecha
        val paintFecha = Paint().apply {
            color = grisOscuro
            textSize = 11f
            isAntiAlias = true
        }
        // A missing fechaAlta gives an empty string, and no date is drawn. Month names come out in
        // Spanish because of the es-AR locale.
        val fecha = presupuesto.fechaAlta?.toDate()?.let {
            SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale("es", "AR")).format(it)
        } ?: ""
        if (fecha.isNotBlank()) {
            val ancho = paintFecha.measureText("Fecha: $fecha")
            // The measured width is subtracted from 555 so the date text ends exactly at the right
            // margin.
            canvas.drawText("Fecha: $fecha", (anchoPagina - margen) - ancho, y + 24f, paintFecha)
        }
        // The title block always takes 30 points, whatever was drawn.
        y += 30f
        return y
    }

    private fun dibujarDatosCliente(canvas: Canvas, p: Presupuesto, yInicial: Float): Float {
        val y = yInicial

        // Fondo gris muy claro
        val paintFondo = Paint().apply { color = grisMuyClaro; isAntiAlias = true }
        // Fixed 60-point rounded box. The method returns yInicial + 70, leaving a 10-point gap
        // whatever the content.
        canvas.drawRoundRect(
            RectF(margen.toFloat(), y, (anchoPagina - margen).toFloat(), y + 60),
            6f, 6f, paintFondo
        )

        val paintLabel = Paint().apply {
            color = grisOscuro
            textSize = 9f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val paintValor = Paint().apply {
            color = Color.BLACK
            textSize = 12f
            isAntiAlias = true
        }

        val xCol1 = margen.toFloat() + 12
        // Second column starts at 297.5 + 10 = 307.5, just right of the page centre.
        val xCol2 = anchoPagina / 2f + 10

        // Columnas: Cliente y Vehículo
        var yLinea = y + 18f
        canvas.drawText("CLIENTE", xCol1, yLinea, paintLabel)
        canvas.drawText("VEHÍCULO", xCol2, yLinea, paintLabel)
        yLinea += 16f
        canvas.drawText(p.clienteNombre, xCol1, yLinea, paintValor)
        // trim drops the leading or trailing space when the brand or the model is blank.
        canvas.drawText("${p.vehiculoMarca} ${p.vehiculoModelo}".trim(), xCol2, yLinea, paintValor)
        yLinea += 14f

        val paintSec = Paint().apply { color = grisOscuro; textSize = 10f; isAntiAlias = true }
        if (p.clienteTelefono.isNotBlank()) canvas.drawText("Tel: ${p.clienteTelefono}", xCol1, yLinea, paintSec)
        // Unlike the client phone, the plate line is always drawn, even with a blank plate.
        canvas.drawText("Patente: ${p.vehiculoPatente}", xCol2, yLinea, paintSec)

        return yInicial + 70f
    }

    private fun dibujarTablaItems(
        canvas: Canvas,
        items: List<ItemPresupuesto>,
        yInicial: Float,
        tituloHeader: String,
        colorHeader: Int
    ): Float {
        var y = yInicial

        // Header de tabla
        val paintHeader = Paint().apply {
            color = Color.WHITE
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val paintFondoHeader = Paint().apply { color = colorHeader; isAntiAlias = true }
        // Header band is 24 high; header text sits on baseline y + 16.
        canvas.drawRoundRect(
            RectF(margen.toFloat(), y, (anchoPagina - margen).toFloat(), y + 24),
            4f, 4f, paintFondoHeader
        )

        val xDesc = margen + 12f
        // Column anchors: quantity at 275, unit price at 375, and 543 as the right edge the
        // subtotal is aligned to.
        val xCant = (anchoPagina - margen) - 280f
        val xPrecio = (anchoPagina - margen) - 180f
        val xSubtotal = (anchoPagina - margen) - 12f

        canvas.drawText(tituloHeader, xDesc, y + 16f, paintHeader)
        canvas.drawText("Cant.", xCant, y + 16f, paintHeader)
        canvas.drawText("P. Unit.", xPrecio, y + 16f, paintHeader)
        val subWidth = paintHeader.measureText("Subtotal")
        canvas.drawText("Subtotal", xSubtotal - subWidth, y + 16f, paintHeader)
        // Rows start 28 below the header top, leaving 4 points under the band.
        y += 28f

        // Items
        val paintFila = Paint().apply { color = Color.BLACK; textSize = 11f; isAntiAlias = true }
        val paintCategoria = Paint().apply { color = grisOscuro; textSize = 9f; isAntiAlias = true }

        items.forEachIndexed { idx, item ->
            // Fila zebra
            if (idx % 2 == 0) {
                val paintZebra = Paint().apply { color = grisMuyClaro; isAntiAlias = true }
                canvas.drawRect(margen.toFloat(), y, (anchoPagina - margen).toFloat(), y + 30, paintZebra)
            }

            // Descripción
            canvas.drawText(truncar(item.descripcion, 50), xDesc, y + 14f, paintFila)
            if (item.categoria.isNotBlank()) {
                canvas.drawText(item.categoria, xDesc, y + 26f, paintCategoria)
            }

            // Cantidad
            val cantTexto = if (item.cantidad == 1.0) "1" else item.cantidad.toString()
            canvas.drawText(cantTexto, xCant, y + 14f, paintFila)

            // Precio unitario
            canvas.drawText(formatearPrecio(item.precioUnitario), xPrecio, y + 14f, paintFila)

            // Subtotal
            val subTxt = formatearPrecio(item.subtotal)
            val subAncho = paintFila.measureText(subTxt)
            canvas.drawText(subTxt, xSubtotal - subAncho, y + 14f, paintFila)

            y += 30f

            // Dejar de dibujar filas si se acaba el espacio de la página
            if (y > altoPagina - 200) return y
        }

        return y
    }

    private fun dibujarTotales(canvas: Canvas, p: Presupuesto, yInicial: Float): Float {
        var y = yInicial
        // Labels start at 335 and values are right-aligned to 555 by subtracting their measured
        // width.
        val xLabel = (anchoPagina - margen) - 220f
        val xValor = (anchoPagina - margen).toFloat()

        val paintLabel = Paint().apply { color = grisOscuro; textSize = 11f; isAntiAlias = true }
        val paintValor = Paint().apply { color = Color.BLACK; textSize = 11f; isAntiAlias = true }

        // Subtotal
        canvas.drawText("Subtotal:", xLabel, y, paintLabel)
        canvas.drawText(formatearPrecio(p.subtotal), xValor - paintValor.measureText(formatearPrecio(p.subtotal)), y, paintValor)
        y += 16f

        // Descuento
        if (p.descuentoMonto > 0) {
            // The percentage label truncates with toInt, so a 12.5 percent discount reads "(12%)".
            // Other discount types show no value in the label.
            val labelDesc = "Descuento" + if (p.descuentoTipo == "porcentaje") " (${p.descuentoValor.toInt()}%)" else ""
            canvas.drawText("$labelDesc:", xLabel, y, paintLabel)
            val txt = "- ${formatearPrecio(p.descuentoMonto)}"
            canvas.drawText(txt, xValor - paintValor.measureText(txt), y, paintValor)
            y += 16f
        }

        // IVA
        if (p.ivaActivo && p.ivaMonto > 0) {
            canvas.drawText("IVA ${p.ivaPorcentaje.toInt()}%:", xLabel, y, paintLabel)
            val txt = formatearPrecio(p.ivaMonto)
            canvas.drawText(txt, xValor - paintValor.measureText(txt), y, paintValor)
            y += 16f
        }

        // Con extras: Total Presupuestado + Extras + Total Final
        if (p.tieneExtras) {
            // Línea separadora
            y += 4f
            val paintLinea = Paint().apply { color = grisClaro; strokeWidth = 1f }
            canvas.drawLine(xLabel, y, xValor, y, paintLinea)
            y += 12f

            // Total Presupuestado
            canvas.drawText("Total presupuestado:", xLabel, y, paintLabel)
            val txtTotPres = formatearPrecio(p.total)
            canvas.drawText(txtTotPres, xValor - paintValor.measureText(txtTotPres), y, paintValor)
            y += 16f

            // Extras
            canvas.drawText("Trabajos extras:", xLabel, y, paintLabel)
            val txtExtras = "+ ${formatearPrecio(p.totalExtras)}"
            canvas.drawText(txtExtras, xValor - paintValor.measureText(txtExtras), y, paintValor)
            y += 16f + 4f

            // Segunda línea separadora
            canvas.drawLine(xLabel, y, xValor, y, paintLinea)
            y += 12f

            // Total Final en coral
            val paintTotal = Paint().apply {
                color = coral
                textSize = 18f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            // The 18-point total is drawn 6 lower than y so its larger glyphs clear the separator
            // line above.
            canvas.drawText("TOTAL FINAL:", xLabel, y + 6f, paintTotal)
            val txtTotal = formatearPrecio(p.totalConExtras)
            canvas.drawText(txtTotal, xValor - paintTotal.measureText(txtTotal), y + 6f, paintTotal)
            y += 26f
        } else {
            // Sin extras: solo Total en coral
            y += 4f
            val paintLinea = Paint().apply { color = grisClaro; strokeWidth = 1f }
            canvas.drawLine(xLabel, y, xValor, y, paintLinea)
            y += 12f

            val paintTotal = Paint().apply {
                color = coral
                textSize = 18f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            canvas.drawText("TOTAL:", xLabel, y + 6f, paintTotal)
            val txtTotal = formatearPrecio(p.total)
            canvas.drawText(txtTotal, xValor - paintTotal.measureText(txtTotal), y + 6f, paintTotal)
            y += 26f
        }

        // Returned y is 26 below the total line in both branches.
        return y
    }

    private fun dibujarPiePresupuesto(canvas: Canvas, texto: String, yInicial: Float): Float {
        var y = yInicial
        val paintLabel = Paint().apply {
            color = grisOscuro
            textSize = 9f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        canvas.drawText("CONDICIONES", margen.toFloat(), y, paintLabel)
        y += 14f

        val paintTexto = Paint().apply {
            color = grisOscuro
            textSize = 10f
            isAntiAlias = true
        }

        // Dividir texto en líneas
        val anchoMaxLinea = anchoPagina - margen * 2
        // Greedy word wrap on single spaces, with a limit of 595 - 80 = 515 points. When adding a
        // word would overflow, the current line is drawn and the word starts the next one.
        val palabras = texto.split(" ")
        val linea = StringBuilder()
        for (palabra in palabras) {
            val testLinea = if (linea.isEmpty()) palabra else "$linea $palabra"
            if (paintTexto.measureText(testLinea) > anchoMaxLinea) {
                canvas.drawText(linea.toString(), margen.toFloat(), y, paintTexto)
                y += 13f
                linea.clear()
                linea.append(palabra)
            } else {
                // A word that fits is appended here, so a single word wider than 515 points is
                // still drawn alone on its own line.
                if (linea.isNotEmpty()) linea.append(" ")
                linea.append(palabra)
            }
        }
        // Draws the last partial line, which the loop never flushes.
        if (linea.isNotEmpty()) {
            canvas.drawText(linea.toString(), margen.toFloat(), y, paintTexto)
            y += 13f
        }

        return y
    }

    private fun dibujarFooter(canvas: Canvas, p: Presupuesto) {
        val paint = Paint().apply { color = grisClaro; textSize = 9f; isAntiAlias = true }
        val texto = "Validez del presupuesto: ${p.validezDias} días"
        // Both footer texts sit on baseline 822, whatever the content above reached.
        canvas.drawText(texto, margen.toFloat(), (altoPagina - 20).toFloat(), paint)

        val appTexto = "Generado con Crique"
        val appAncho = paint.measureText(appTexto)
        // The right text is aligned to end at the 555 margin.
        canvas.drawText(appTexto, (anchoPagina - margen) - appAncho, (altoPagina - 20).toFloat(), paint)
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private fun truncar(texto: String, max: Int): String {
        // Strings up to max characters are returned unchanged. Longer ones keep max - 3 characters
        // so that the result, with the ellipsis, is exactly max long.
        return if (texto.length <= max) texto else texto.substring(0, max - 3) + "..."
    }

    private fun formatearPrecio(precio: Double): String {
        // es-AR currency format with no decimals. NumberFormat rounds half-even by default, so
        // 1234.5 shows as 1.234 and 1235.5 as 1.236, grouped with dots.
        val formato = NumberFormat.getCurrencyInstance(Locale("es", "AR"))
        formato.maximumFractionDigits = 0
        return formato.format(precio)
    }
}
