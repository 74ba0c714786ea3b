package com.talretec.crique

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.OutputStream

/**
 * The host has no PDF engine (Robolectric leaves PdfDocument's natives empty, so the first page throws
 * "document is closed!"). With this shadow the app's own PdfDocument code runs, each page draws on a
 * recording canvas, and the file written holds the text drawn, one line per drawText, pages split by '\f'.
 */
@Implements(PdfDocument::class)
class ShadowPdfDeTexto {
    @RealObject lateinit var real: PdfDocument
    private val paginas = mutableListOf<String>()

    @Implementation protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val lienzo = Shadow.extract<ShadowLegacyCanvas>(page.canvas)
        paginas += (0 until lienzo.textHistoryCount).joinToString("\n") { lienzo.getDrawnTextEvent(it).text }
        reflector(Directo::class.java, real).finishPage(page)
    }

    @Implementation
    protected fun nativeWriteTo(documento: Long, out: OutputStream, chunk: ByteArray) =
        out.write(paginas.joinToString("\n\u000c\n").toByteArray())

    companion object {
        /** A recording canvas of the legacy graphics mode stands for the page's native canvas. */
        @JvmStatic @Implementation
        protected fun nativeStartPage(d: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
            ReflectionHelpers.getField(Canvas(), "mNativeCanvasWrapper")
    }

    @ForType(PdfDocument::class)
    interface Directo { @Direct fun finishPage(page: PdfDocument.Page) }
}
