/*
 * Builds a multi-page A4 work-order PDF from an OrdenTrabajo and its Taller, saves it in the app
 * cache and returns a content Uri for it. generarPdf first downloads the logo and photos, then
 * draws the header, title, client box, item tables, log entries, notes, totals and photo grid in
 * that order, moving one vertical cursor y down the page. Each drawing helper takes a starting y
 * and returns the next free y. Helpers that can run past the page also take saltarPagina, which
 * adds the footer, finishes the page, opens the next one and resets the shared canvas and cursor.
 * The last page gets its footer and is finished before the document is written and closed.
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
 * Keeps only the Context, used for the cache directory and the package name. Each generarPdf call
 * creates its own PdfDocument, so no drawing state is kept between calls.
 */
class PdfOrdenTrabajoGenerator(private val context: Context) {

    private val TAG = "PdfOTGenerator"

    // Tamaño A4 en puntos.
    private val anchoPagina = 595
    private val altoPagina = 842
    private val margen = 40
    /**
     * Lowest baseline body content may use: 842 - 60 = 782. This leaves the band at 822 free for
     * dibujarFooter.
     */
    private val limiteY = altoPagina - 60

    private val coral = Color.rgb(232, 124, 99)
    private val verdeOscuro = Color.rgb(20, 80, 60)
    private val grisOscuro = Color.rgb(60, 60, 60)
    private val grisClaro = Color.rgb(180, 180, 180)
    private val grisMuyClaro = Color.rgb(240, 240, 240)
    private val azul = Color.rgb(13, 71, 161)
    private val morado = Color.rgb(106, 27, 154)


        /**
         * The downloads and the file write both run on Dispatchers.IO. Images that fail to
         * download are dropped by mapNotNull, so three photo URLs with one failure give two grid
         * cells. The logo is fetched only when its URL is not blank.
         */
        suspend fun generarPdf(orden: OrdenTrabajo, taller: Taller): Uri = withContext(Dispatchers.IO) {
        // 1) Pre cargar imagenes desde URL.
        val logoBitmap = if (taller.logoUrl.isNotBlank()) descargarBitmap(taller.logoUrl) else null
        val fotosBitmaps = orden.fotos.mapNotNull { descargarBitmap(it) }

        // 2) Crear documento.
        val documento = PdfDocument()
        // numero, pagina, canvas and y are locals shared with saltarPagina, which reassigns all
        // four. Code that runs after a possible page break must read canvas again instead of
        // keeping an earlier reference.
        var numero = 1
        var pagina = nuevaPagina(documento, numero)
        var canvas = pagina.canvas
        var y = margen.toFloat()

        // Every page gets its footer before it is finished; the next page starts at the top margin.
        fun saltarPagina(): Canvas {
            dibujarFooter(canvas, orden, numero)
            documento.finishPage(pagina)
            numero++
            pagina = nuevaPagina(documento, numero)
            canvas = pagina.canvas
            y = margen.toFloat()
            return canvas
        }

        // 3) ENCABEZADO con logo y datos del taller.
        y = dibujarEncabezado(canvas, taller, logoBitmap, y)
        y += 12f

        // Linea separadora.
        dibujarLinea(canvas, y)
        y += 16f

        // 4) Titulo orden con numero.
        y = dibujarTitulo(canvas, orden, y)
        y += 12f

        // 5) Datos cliente y vehiculo (caja).
        y = dibujarDatosCliente(canvas, orden, y)
        y += 16f

        // 6) Trabajos del presupuesto.
        if (orden.itemsPresupuestados.isNotEmpty()) {
            // Starts the section on a new page unless at least 100 points remain above limiteY,
            // that is unless y is at most 682. This leaves room for the header and some rows.
            if (y > limiteY - 100) {
                saltarPagina()
            }
            // dibujarSeccionItems switches to the canvas returned by saltarPagina by itself. The y
            // it returns belongs to whichever page it ended on.
            y = dibujarSeccionItems(canvas, "TRABAJOS DEL PRESUPUESTO", orden.itemsPresupuestados, y, verdeOscuro, ::saltarPagina)
            y += 12f
        }

        // 7) Trabajos extras.
        if (orden.itemsExtras.isNotEmpty()) {
            if (y > limiteY - 100) {
                saltarPagina()
            }
            y = dibujarSeccionItems(canvas, "TRABAJOS EXTRAS REALIZADOS", orden.itemsExtras, y, coral, ::saltarPagina)
            y += 12f
        }

        // 8) Bitacora.
        if (orden.bitacora.isNotEmpty()) {
            if (y > limiteY - 100) {
                saltarPagina()
            }

            val paintTit = Paint().apply {
                color = azul
                textSize = 13f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            canvas.drawText("BITÁCORA DEL TRABAJO", margen.toFloat(), y, paintTit)
            y += 18f

            // Built once per log section and reused for every entry.
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "AR"))
            val paintFecha = Paint().apply {
                color = grisOscuro
                textSize = 9f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            val paintTexto = Paint().apply {
                color = Color.BLACK
                textSize = 11f
                isAntiAlias = true
            }

            // sortedBy puts entries with a null fecha first, because null compares lower. Those
            // entries print with an empty date.
            orden.bitacora.sortedBy { it.fecha?.toDate() }.forEach { entrada ->
                if (y > limiteY - 50) {
                    saltarPagina()
                }

                val fechaStr = entrada.fecha?.toDate()?.let { sdf.format(it) } ?: ""
                val mecanico = if (entrada.mecanicoNombre.isNotBlank()) " · ${entrada.mecanicoNombre}" else ""
                canvas.drawText("$fechaStr$mecanico", margen.toFloat(), y, paintFecha)
                y += 13f

                // The text is indented 12 points under its date line, and its width shrinks by the
                // same 12 so the right edge stays at the margin.
                y = dibujarTextoEnvuelto(
                    canvas, entrada.texto,
                    margen.toFloat() + 12, y,
                    paintTexto, anchoPagina - margen * 2 - 12, ::saltarPagina
                )
                y += 8f
            }
            y += 8f
        }

        // 9) Notas finales.
        if (orden.notasFinales.isNotBlank()) {
            // Notes need 80 points free, so the title is not left alone at the bottom of a page.
            if (y > limiteY - 80) {
                saltarPagina()
            }
            val paintTit = Paint().apply {
                color = verdeOscuro
                textSize = 13f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            canvas.drawText("NOTAS FINALES", margen.toFloat(), y, paintTit)
            y += 16f

            val paintTexto = Paint().apply {
                color = grisOscuro
                textSize = 11f
                isAntiAlias = true
            }
            y = dibujarTextoEnvuelto(canvas, orden.notasFinales, margen.toFloat(), y, paintTexto, anchoPagina - margen * 2, ::saltarPagina)
            y += 16f
        }

        // 10) Totales.
        if (y > limiteY - 80) {
            saltarPagina()
        }
        // Totals have no page-break callback. With the extras row they use about 74 points (16 +
        // 16 + 4 + 12 + 26), which the 80-point check above leaves free.
        y = dibujarTotales(canvas, orden, y)

        // 11) Fotos en una grilla de dos columnas.
        if (fotosBitmaps.isNotEmpty()) {
            // saltarPagina draws the footer before finishPage, because the page's canvas cannot be
            // drawn on once the page is finished. Photos always start on a fresh page.
            saltarPagina()

            val paintTit = Paint().apply {
                color = morado
                textSize = 14f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            // The title is drawn 4 points below the top margin so its ascent stays inside the
            // page.
            canvas.drawText("FOTOS DEL TRABAJO", margen.toFloat(), y + 4f, paintTit)
            y += 24f

            val anchoFoto = 240
            val altoFoto = 180
            // Gap between the columns: 595 - 2*40 - 2*240 = 35. This gives xCol2 = 40 + 240 + 35 =
            // 315, so the right column ends at 555, the right margin.
            val espacioH = (anchoPagina - margen * 2 - anchoFoto * 2)
            var colActual = 0
            val xCol1 = margen.toFloat()
            val xCol2 = (margen + anchoFoto + espacioH).toFloat()
            val espacioV = 14

            fotosBitmaps.forEach { foto ->
                val xActual = if (colActual == 0) xCol1 else xCol2

                // A photo that would end below 762 (limiteY - 20) moves to a new page and restarts
                // at column 0.
                if (y + altoFoto > limiteY - 20) {
                    saltarPagina()
                    colActual = 0
                }

                // With a null source rect, drawBitmap scales the whole bitmap into the 240x180
                // cell, stretching it when the aspect ratio differs.
                val rectDest = Rect(xActual.toInt(), y.toInt(), (xActual + anchoFoto).toInt(), (y + altoFoto).toInt())
                val paintBorde = Paint().apply {
                    color = grisClaro
                    style = Paint.Style.STROKE
                    strokeWidth = 1f
                }
                canvas.drawBitmap(foto, null, rectDest, null)
                canvas.drawRect(rectDest, paintBorde)

                // y advances 194 (180 + 14) only after the second column is filled, so both photos
                // in a row share the same top.
                colActual++
                if (colActual >= 2) {
                    colActual = 0
                    y += altoFoto + espacioV
                }
            }
        }

        // Footer ultima pagina.
        dibujarFooter(canvas, orden, numero)
        documento.finishPage(pagina)

        // 12) Guardar y devolver URI con FileProvider.
        val nombreArchivo = "${orden.numeroFormateado()}.pdf"
        // The same order number gives the same file name, so regenerating the PDF overwrites the
        // earlier file in the cache.
        val carpeta = File(context.cacheDir, "ordenes")
        if (!carpeta.exists()) carpeta.mkdirs()
        val archivo = File(carpeta, nombreArchivo)

        // Closed only after writeTo has written every finished page to the file, or has failed.
        try {
            FileOutputStream(archivo).use { stream ->
                documento.writeTo(stream)
            }
        } finally {
            documento.close()
        }

        // getUriForFile needs a declared provider with this authority whose configured paths cover
        // cacheDir/ordenes; otherwise it throws.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)
    }

    private fun nuevaPagina(documento: PdfDocument, numero: Int): PdfDocument.Page {
        // Every page is 595x842 points. Numbers come from generarPdf, starting at 1.
        val info = PdfDocument.PageInfo.Builder(anchoPagina, altoPagina, numero).create()
        return documento.startPage(info)
    }

        /**
         * Any failure, including a non-2xx response, is logged and turned into null, so a missing
         * image never stops the PDF from being built. The connection is released however it ends.
         */
        private fun descargarBitmap(url: String): Bitmap? {
        var conexion: HttpURLConnection? = null
        return try {
            conexion = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            conexion.connect()
            // The early return still runs the finally block.
            if (conexion.responseCode !in 200..299) {
                Log.e(TAG, "Error HTTP ${conexion.responseCode} para $url")
                conexion.disconnect()
                return null
            }
            // The whole body is read into memory in 8 KB chunks because decodeByteArray is called
            // twice on the same bytes.
            val input = conexion.inputStream
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            var bytes = input.read(chunk)
            while (bytes != -1) {
                buffer.write(chunk, 0, bytes)
                bytes = input.read(chunk)
            }
            buffer.flush()
            val data = buffer.toByteArray()
            input.close()
            conexion.disconnect()

            // Decodificar con sampling para no consumir memoria excesiva.
            val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, opciones)
            opciones.inSampleSize = calcularSampleSize(opciones, 800, 600)
            opciones.inJustDecodeBounds = false
            // Real decode at the chosen sample size. It returns null for bytes that are not a
            // decodable image, and that null is filtered out the same way as a failed download.
            BitmapFactory.decodeByteArray(data, 0, data.size, opciones)
        } catch (e: Exception) {
            Log.e(TAG, "Error descargando bitmap de $url", e)
            null
        } finally {
            conexion?.disconnect()
        }
    }

    /**
     * Doubles the factor while both halved dimensions, divided by it, still reach the limits, so
     * the result never shrinks a side below its limit. Example: 4000x3000 with 800x600 gives
     * halves 2000 and 1500. The factor goes 1 → 2 → 4, then stops because 1500/4 = 375 < 600. It
     * returns 4, so the image decodes at 1000x750. Images within the limits get 1.
     */
    private fun calcularSampleSize(options: BitmapFactory.Options, anchoMax: Int, altoMax: Int): Int {
        val alto = options.outHeight
        val ancho = options.outWidth
        var inSampleSize = 1
        if (alto > altoMax || ancho > anchoMax) {
            val mitadAlto = alto / 2
            val mitadAncho = ancho / 2
            while (mitadAlto / inSampleSize >= altoMax && mitadAncho / inSampleSize >= anchoMax) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

        /**
         * The header always takes at least 80 points, logo or not. From yInicial 40, the name plus
         * two lines reach 40 + 38 + 26 = 104, and max(120, 104) = 120 is returned. When a logo is
         * drawn, the text moves 96 points right of it.
         */
        private fun dibujarEncabezado(canvas: Canvas, taller: Taller, logoBitmap: Bitmap?, yInicial: Float): Float {
        var y = yInicial
        val xLogo = margen.toFloat()
        val tamLogo = 80f
        var xTextoTaller = margen.toFloat()

        if (logoBitmap != null) {
            // The logo is stretched into an 80-point square whatever its aspect ratio.
            val rect = Rect(xLogo.toInt(), y.toInt(), (xLogo + tamLogo).toInt(), (y + tamLogo).toInt())
            canvas.drawBitmap(logoBitmap, null, rect, null)
            xTextoTaller = xLogo + tamLogo + 16f
        }

        // Nombre del taller.
        val paintNombre = Paint().apply {
            color = verdeOscuro
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        // The name baseline sits 22 points down. The 38-point step leaves space for its 22-point
        // size before the smaller lines.
        canvas.drawText(taller.nombre.ifBlank { "Taller" }, xTextoTaller, y + 22, paintNombre)
        y += 38f

        val paintLinea = Paint().apply {
            color = grisOscuro
            textSize = 10f
            isAntiAlias = true
        }

        // Direccion y ciudad.
        if (taller.direccionCompleta().isNotBlank()) {
            canvas.drawText(taller.direccionCompleta(), xTextoTaller, y, paintLinea)
            y += 13f
        }

        // Telefonos en una linea.
        val telefonos = mutableListOf<String>()
        // Each contact line appears only when it has at least one non-blank part. Each drawn line
        // advances 13 points.
        if (taller.telefono.isNotBlank()) telefonos.add("Tel: ${taller.telefono}")
        if (taller.telefonoAlternativo.isNotBlank()) telefonos.add("Tel: ${taller.telefonoAlternativo}")
        if (taller.telefonoEmergencia.isNotBlank()) telefonos.add("🆘 24hs: ${taller.telefonoEmergencia}")
        if (taller.whatsapp.isNotBlank()) telefonos.add("WhatsApp: ${taller.whatsapp}")

        if (telefonos.isNotEmpty()) {
            canvas.drawText(telefonos.joinToString("  ·  "), xTextoTaller, y, paintLinea)
            y += 13f
        }

        // Email y sitio web.
        val comunicacion = listOfNotNull(
            taller.email.takeIf { it.isNotBlank() },
            taller.sitioWeb.takeIf { it.isNotBlank() }
        ).joinToString("  ·  ")
        if (comunicacion.isNotBlank()) {
            canvas.drawText(comunicacion, xTextoTaller, y, paintLinea)
            y += 13f
        }

        // Redes sociales.
        val redes = mutableListOf<String>()
        if (taller.instagram.isNotBlank()) {
            val handle = if (taller.instagram.startsWith("@")) taller.instagram
            else "@${taller.instagram.removePrefix("https://").removePrefix("www.").removePrefix("instagram.com/")}"
            redes.add("📷 $handle")
        }
        if (taller.facebook.isNotBlank()) {
            val fb = taller.facebook.removePrefix("https://").removePrefix("http://").removePrefix("www.").removePrefix("facebook.com/")
            redes.add("📘 $fb")
        }
        if (redes.isNotEmpty()) {
            canvas.drawText(redes.joinToString("  ·  "), xTextoTaller, y, paintLinea)
            y += 13f
        }

        return maxOf(yInicial + tamLogo, y)
    }
private fun dibujarLinea(canvas: Canvas, y: Float) {
        val paint = Paint().apply {
            color = grisClaro
            strokeWidth = 1f
        }
        canvas.drawLine(margen.toFloat(), y, (anchoPagina - margen).toFloat(), y, paint)
    }

    /**
     * Title baseline at yInicial + 22, then one 13-point line per non-null date, with full Spanish
     * month names. Returns 4 points below the last line.
     */
    private fun dibujarTitulo(canvas: Canvas, orden: OrdenTrabajo, yInicial: Float): Float {
        var y = yInicial
        val paintTit = Paint().apply {
            color = coral
            textSize = 26f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        canvas.drawText("ORDEN DE TRABAJO ${orden.numeroFormateado()}", margen.toFloat(), y + 22, paintTit)
        y += 38f

        val paintFecha = Paint().apply {
            color = grisOscuro
            textSize = 10f
            isAntiAlias = true
        }
        val sdfLargo = SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale("es", "AR"))
        val fechas = mutableListOf<String>()
        orden.fechaApertura?.let { fechas.add("Apertura: ${sdfLargo.format(it.toDate())}") }
        orden.fechaCierre?.let { fechas.add("Cierre: ${sdfLargo.format(it.toDate())}") }
        fechas.forEach {
            canvas.drawText(it, margen.toFloat(), y, paintFecha)
            y += 13f
        }
        return y + 4f
    }

    /**
     * Draws a fixed 60-point box and returns yInicial + 70 whatever it contains. Long values are
     * neither wrapped nor truncated.
     */
    private fun dibujarDatosCliente(canvas: Canvas, o: OrdenTrabajo, yInicial: Float): Float {
        var y = yInicial
        val altoCaja = 60f

        // Caja de fondo.
        val paintFondo = Paint().apply { color = grisMuyClaro; isAntiAlias = true }
        val rectFondo = RectF(margen.toFloat(), y, (anchoPagina - margen).toFloat(), y + altoCaja)
        canvas.drawRoundRect(rectFondo, 6f, 6f, paintFondo)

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

        val xCol1 = margen + 12f
        // The right column starts at 595 / 2 + 10 = 307.5.
        val xCol2 = (anchoPagina / 2f) + 10f

        y += 18f
        canvas.drawText("CLIENTE", xCol1, y, paintLabel)
        canvas.drawText("VEHÍCULO", xCol2, y, paintLabel)
        y += 16f

        canvas.drawText(o.clienteNombre.ifBlank { "Sin cliente" }, xCol1, y, paintValor)
        // trim removes the leftover space when the brand or the model is empty.
        canvas.drawText("${o.vehiculoMarca} ${o.vehiculoModelo}".trim(), xCol2, y, paintValor)
        y += 14f

        val paintSec = Paint().apply {
            color = grisOscuro
            textSize = 10f
            isAntiAlias = true
        }
        if (o.clienteTelefono.isNotBlank()) canvas.drawText("Tel: ${o.clienteTelefono}", xCol1, y, paintSec)
        if (o.vehiculoPatente.isNotBlank()) canvas.drawText("Patente: ${o.vehiculoPatente}", xCol2, y, paintSec)

        return yInicial + altoCaja + 10f
    }

    /**
     * Header band of 24 points drawn on the incoming canvas, then 26-point rows. Even indexes
     * (first, third, ...) get a grey background. Columns sit at 52, 335 and 425, and subtotals are
     * right-aligned to end at 543.
     */
    private fun dibujarSeccionItems(
        canvas: Canvas,
        titulo: String,
        items: List<ItemPresupuesto>,
        yInicial: Float,
        colorHeader: Int,
        saltoDePagina: () -> Canvas
    ): Float {
        var y = yInicial
        var lienzo = canvas

        // Header de sección.
        val paintHeader = Paint().apply {
            color = Color.WHITE
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val paintFondoHeader = Paint().apply { color = colorHeader; isAntiAlias = true }
        val rectHeader = RectF(margen.toFloat(), y, (anchoPagina - margen).toFloat(), y + 24f)
        canvas.drawRoundRect(rectHeader, 4f, 4f, paintFondoHeader)
        canvas.drawText(titulo, (margen + 12).toFloat(), y + 16f, paintHeader)
        y += 28f

        // Columnas: Descripción, Cant, Precio, Subtotal.
        val xDesc = (margen + 12).toFloat()
        val xCant = (anchoPagina - margen - 220).toFloat()
        val xPrecio = (anchoPagina - margen - 130).toFloat()
        val xSubtotal = (anchoPagina - margen - 12).toFloat()

        val paintFila = Paint().apply {
            color = Color.BLACK
            textSize = 11f
            isAntiAlias = true
        }
        val paintCategoria = Paint().apply {
            color = grisOscuro
            textSize = 9f
            isAntiAlias = true
        }

        items.forEachIndexed { idx, item ->
            // A row that would cross limiteY goes to the top of the next page.
            if (y + 26f > limiteY) {
                lienzo = saltoDePagina()
                y = margen.toFloat()
            }
            if (idx % 2 == 0) {
                val paintZebra = Paint().apply { color = grisMuyClaro; isAntiAlias = true }
                lienzo.drawRect(margen.toFloat(), y, (anchoPagina - margen).toFloat(), y + 26f, paintZebra)
            }

            // Descripción (con línea principal y categoría abajo en gris).
            lienzo.drawText(truncar(item.descripcion, 45), xDesc, y + 14f, paintFila)
            if (item.categoria.isNotBlank()) {
                lienzo.drawText(item.categoria, xDesc, y + 24f, paintCategoria)
            }

            // 1.0 prints "1". Other values use Double.toString, so 2.0 prints "2.0" and 1.5 prints
            // "1.5".
            val cantTxt = if (item.cantidad == 1.0) "1" else item.cantidad.toString()
            lienzo.drawText(cantTxt, xCant, y + 14f, paintFila)
            lienzo.drawText(formatearPrecio(item.precioUnitario), xPrecio, y + 14f, paintFila)

            val subTxt = formatearPrecio(item.subtotal)
            val anchoSub = paintFila.measureText(subTxt)
            lienzo.drawText(subTxt, xSubtotal - anchoSub, y + 14f, paintFila)

            y += 26f
        }

        return y
    }

    private fun dibujarTotales(canvas: Canvas, o: OrdenTrabajo, yInicial: Float): Float {
        var y = yInicial
        // Labels start at 335 and values are right-aligned to 555 by subtracting their measured
        // width.
        val xLabel = (anchoPagina - margen - 220).toFloat()
        val xValor = (anchoPagina - margen).toFloat()

        val paintLabel = Paint().apply {
            color = grisOscuro
            textSize = 11f
            isAntiAlias = true
        }
        val paintValor = Paint().apply {
            color = Color.BLACK
            textSize = 11f
            isAntiAlias = true
        }

        canvas.drawText("Trabajos del presupuesto:", xLabel, y, paintLabel)
        val txtPres = formatearPrecio(o.totalPresupuestado)
        canvas.drawText(txtPres, xValor - paintValor.measureText(txtPres), y, paintValor)
        y += 16f

        // The extras row appears only for a positive total. The budget row is always drawn, even
        // at zero.
        if (o.totalExtras > 0) {
            canvas.drawText("Trabajos extras:", xLabel, y, paintLabel)
            val txtExt = formatearPrecio(o.totalExtras)
            canvas.drawText(txtExt, xValor - paintValor.measureText(txtExt), y, paintValor)
            y += 16f
        }

        // Línea separadora.
        y += 4f
        val paintLinea = Paint().apply { color = grisClaro; strokeWidth = 1f }
        canvas.drawLine(xLabel, y, xValor, y, paintLinea)
        y += 12f

        // Total final destacado.
        val paintTotal = Paint().apply {
            color = coral
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        // The final row's baseline is 6 points below y to fit its 18-point text under the rule.
        canvas.drawText("TOTAL FINAL:", xLabel, y + 6f, paintTotal)
        val txtTotal = formatearPrecio(o.totalFinal)
        canvas.drawText(txtTotal, xValor - paintTotal.measureText(txtTotal), y + 6f, paintTotal)
        y += 26f

        return y
    }

    /**
     * Returns the y below the last drawn line. Empty text draws nothing and returns yInicial.
     */
    private fun dibujarTextoEnvuelto(
        canvas: Canvas,
        texto: String,
        x: Float,
        yInicial: Float,
        paint: Paint,
        anchoMax: Int,
        saltoDePagina: () -> Canvas
    ): Float {
        var y = yInicial
        var lienzo = canvas
        // Splits on single spaces only. A word wider than anchoMax goes on its own line without
        // being cut. Line height is a fixed 13 points whatever the paint size. A line below limiteY
        // goes to the top of the next page.
        val palabras = texto.split(" ")
        var linea = ""
        palabras.forEach { palabra ->
            val candidato = if (linea.isEmpty()) palabra else "$linea $palabra"
            // When the word would overflow, the line built so far is drawn and the word starts the
            // next one.
            if (paint.measureText(candidato) > anchoMax) {
                if (y > limiteY) { lienzo = saltoDePagina(); y = margen.toFloat() }
                lienzo.drawText(linea, x, y, paint)
                y += 13f
                linea = palabra
            } else {
                linea = candidato
            }
        }
        if (linea.isNotEmpty()) {
            if (y > limiteY) { lienzo = saltoDePagina(); y = margen.toFloat() }
            lienzo.drawText(linea, x, y, paint)
            y += 13f
        }
        return y
    }

    /**
     * Drawn at y 822, below limiteY. The page label is on the left and the app name is
     * right-aligned to end at 555.
     */
    private fun dibujarFooter(canvas: Canvas, o: OrdenTrabajo, paginaNum: Int) {
        val paint = Paint().apply {
            color = grisClaro
            textSize = 9f
            isAntiAlias = true
        }
        val texto = "Orden de Trabajo ${o.numeroFormateado()} · Página $paginaNum"
        canvas.drawText(texto, margen.toFloat(), (altoPagina - 20).toFloat(), paint)

        val app = "Generado con Crique"
        val anchoApp = paint.measureText(app)
        canvas.drawText(app, (anchoPagina - margen - anchoApp), (altoPagina - 20).toFloat(), paint)
    }

    private fun truncar(texto: String, max: Int): String {
        // Keeps the result at max characters: a 50-character text with max 45 becomes its first 42
        // characters plus "...". max must be at least 3.
        return if (texto.length <= max) texto else texto.substring(0, max - 3) + "..."
    }

    /**
     * Creates a formatter on each call. It uses the es-AR currency format with no decimals, so
     * fractions are rounded half-even (1234.5 gives 1234).
     */
    private fun formatearPrecio(precio: Double): String {
        val formato = NumberFormat.getCurrencyInstance(Locale("es", "AR"))
        formato.maximumFractionDigits = 0
        return formato.format(precio)
    }
}
