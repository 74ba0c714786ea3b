/*
 * Checks the work-order rules against repositories and view models, without the activity. It
 * covers how StockOTHelper gathers an order's stock parts and deducts them with movement records,
 * and that the detail view model rejects a blank log entry. It also checks that an extra added to
 * an order raises both the order's and the budget's totals, and that the PDF generator breaks long
 * content across pages.
 */
package com.talretec.crique

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

/** The rules the work-order jobs rest on: stock analysis and deduction, the bitácora's refusal of blank text, the PDF's pages. */
@RunWith(RobolectricTestRunner::class)
class OrdenesTrabajoReglasTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A random workshop id keeps each run's parts and movements apart. This test writes through
     * the repositories under that id without creating the workshop document.
     */
    private val tallerId = "taller-stock-" + UUID.randomUUID()
    private val repuestos = RepuestoRepository()

    @Test
    fun analisisSumaSoloRepuestosDeStockExistentesYDescuentoRegistraMovimientos() = runBlocking {
        val filtro = repuestos.crearRepuesto(tallerId, Repuesto(descripcion = "Filtro", cantidad = 5.0))
        val aceite = repuestos.crearRepuesto(tallerId, Repuesto(descripcion = "aceite", cantidad = 1.0))
        fun stock(id: String, cant: Double) = ItemPresupuesto(itemCatalogoId = id, tipo = ItemPresupuestoHelper.TIPO_REPUESTO_STOCK, cantidad = cant)
        // Filtro has two stock lines, 2 and 1.5, which add to 3.5. The line typed "repuesto" is
        // not a stock line, so its 9 is ignored. "no-existe" has no part and is dropped. Aceite
        // asks for 2 with only 1 in stock.
        val orden = OrdenTrabajo(
            id = "ot-1", numero = 7,
            itemsPresupuestados = listOf(stock(filtro, 2.0), ItemPresupuesto(itemCatalogoId = filtro, tipo = "repuesto", cantidad = 9.0)),
            itemsExtras = listOf(stock(filtro, 1.5), stock(aceite, 2.0), stock("no-existe", 1.0))
        )

        val analisis = StockOTHelper.analizarRepuestosDeOT(tallerId, orden, repuestos)
        // aceite comes first even though Filtro appears first in the order and "F" precedes "a" by
        // character code. The last value is false for aceite (2 wanted, 1 in stock) and true for
        // Filtro (3.5 of 5).
        assertEquals(
            listOf(
                StockOTHelper.RepuestoEnOT(aceite, "aceite", 2.0, 1.0, false),
                StockOTHelper.RepuestoEnOT(filtro, "Filtro", 3.5, 5.0, true)
            ),
            analisis
        )

        // Deduction returns an empty list and still takes aceite below zero: 1 - 2 = -1, while
        // Filtro goes 5 - 3.5 = 1.5.
        assertEquals(emptyList<String>(), StockOTHelper.descontarStockDeOT(tallerId, orden, analisis, "uid-1", "Ana", repuestos, MovimientoStockRepository()))
        assertEquals(1.5, repuestos.obtenerRepuesto(tallerId, filtro)!!.cantidad, 0.0)
        assertEquals(-1.0, repuestos.obtenerRepuesto(tallerId, aceite)!!.cantidad, 0.0)
        // One outgoing movement per part. Filtro's carries the summed 3.5, before 5 and after 1.5,
        // the order's id and number, and numero 7 formatted as OT-0007.
        val mov = MovimientoStockRepository().listarMovimientosDeRepuesto(tallerId, filtro)!!.single()
        assertEquals(
            listOf("salida", 3.5, 5.0, 1.5, "ot", "ot-1", 7L, "Salida por OT OT-0007"),
            listOf(mov.tipo, mov.cantidad, mov.cantidadAntes, mov.cantidadDespues, mov.motivo, mov.otId, mov.otNumero, mov.descripcionMotivo)
        )
        // Two movements are tied to ot-1, one for each part.
        assertEquals(2, MovimientoStockRepository().listarMovimientosDeOT(tallerId, "ot-1")!!.size)
    }

    @Test
    fun entradaDeBitacoraVaciaSeRechaza() {
        tallerNuevo("bitacora.${UUID.randomUUID()}@crique.test")

        val lista = OrdenesTrabajoViewModel.Factory(app).create(OrdenesTrabajoViewModel::class.java)
        lista.inicializar()
        esperar { !lista.estado.value.cargando }
        var otId = ""
        // The new order's id arrives through the callback, which the wait below polls for.
        lista.crearOTRapida("Ana", "", "AB123CD", "", "", "") { otId = it }
        esperar { otId.isNotEmpty() }

        val vm = OrdenTrabajoDetalleViewModel.Factory(app).create(OrdenTrabajoDetalleViewModel::class.java)
        vm.inicializar(otId)
        esperar { vm.estado.value.orden != null }
        // Blank text is sent first; only "Cambio de aceite" reaches the log.
        vm.agregarEntradaBitacora("   ")
        vm.agregarEntradaBitacora("Cambio de aceite")
        esperar { vm.estado.value.orden!!.bitacora.isNotEmpty() }
        assertEquals(listOf("Cambio de aceite"), vm.estado.value.orden!!.bitacora.map { it.texto })
    }

    @Test
    fun extrasSeSumanAlTotalDelPresupuestoConDescuentoEIva() = runBlocking {
        val taller = tallerNuevo("extras.${UUID.randomUUID()}@crique.test")
        val presupuestos = PresupuestoRepository()
        val frenos = ItemPresupuesto(descripcion = "Frenos", precioUnitario = 10_000.0, subtotal = 10_000.0)
        val presupuestoId = presupuestos.crearPresupuesto(
            taller, Presupuesto(items = listOf(frenos), descuentoValor = 10.0, ivaActivo = true, ivaPorcentaje = 21.0), "uid", "Ana"
        )
        // Approving the budget creates its work order, which is then found by budget id.
        presupuestos.cambiarEstado(taller, presupuestoId, "aprobado", "uid", "Ana")
        val ots = OrdenTrabajoRepository()
        val otId = ots.buscarOrdenPorPresupuesto(taller, presupuestoId)!!.id
        ots.agregarItemExtra(taller, otId, ItemPresupuesto(descripcion = "Lavado", precioUnitario = 1_000.0, subtotal = 1_000.0))
        // 10000 less 10 % plus 21 % IVA is 10890; the extra adds 1000 on the order as on the budget.
        assertEquals(11_890.0, ots.obtenerOrden(taller, otId)!!.totalFinal, 0.001)
        assertEquals(11_890.0, presupuestos.obtenerPresupuesto(taller, presupuestoId)!!.totalConExtras, 0.001)
    }

    /**
     * ShadowPdfDeTexto is installed for this test. The generated file is read as text and split on
     * form feeds, one piece per page.
     */
    @Test
    @Config(shadows = [ShadowPdfDeTexto::class])
    fun pdfDeUnaOrdenLargaSigueEnPaginasNuevasConSuPie() {
        // Forty rows and 3000 words of notes are enough to overflow the first page.
        val items = (1..40).map { ItemPresupuesto(descripcion = "Trabajo $it", precioUnitario = 100.0, subtotal = 100.0) }
        val notas = (1..3000).joinToString(" ") { "palabra$it" }
        val orden = OrdenTrabajo(id = "ot-pdf", numero = 3, itemsPresupuestados = items, notasFinales = notas)
        runBlocking { PdfOrdenTrabajoGenerator(app).generarPdf(orden, Taller(nombre = "Taller PDF")) }
        // Numero 3 gives the file name OT-0003.pdf in the cache's ordenes folder.
        val paginas = File(app.cacheDir, "ordenes/OT-0003.pdf").readText().split("\u000c")

        // Rows past the first page's bottom go on the next one, as do the notes' last lines; every page has its footer.
        assertTrue("Trabajo 1\n" in paginas[0] && "Trabajo 40" !in paginas[0])
        assertTrue(paginas.any { "Trabajo 40" in it })
        // No page holds both the notes heading and the last word, so the notes spilled past the
        // page where they began.
        assertFalse(paginas.any { "NOTAS FINALES" in it && "palabra3000" in it })
        assertTrue("TOTAL FINAL:" in paginas.last())
        // Each page's footer carries the order number and its own page number, counted from 1.
        paginas.forEachIndexed { i, pagina -> assertTrue(pagina, "OT-0003 · Página ${i + 1}" in pagina) }
    }
}
