package com.talretec.crique

import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stock of spare parts as a user works it, through MainActivity. */
class StockTest : PruebaDeApp() {
    private fun repuesto(r: Repuesto) = runBlocking { RepuestoRepository().crearRepuesto(tallerId(), r) }

    private fun abrirRepuesto(descripcion: String) {
        abrir("Stock de repuestos")
        esperarTexto(descripcion)
        app.onNodeWithText(descripcion).performClick()
        esperarTexto("Stock actual")
    }

    @Test
    fun listarFiltrarYTotales() {
        entrarConTallerNuevo()
        repuesto(Repuesto(descripcion = "Filtro de aceite", categoria = "Motor", cantidad = 1.0, cantidadMinima = 2.0, precioCosto = 100.0))
        repuesto(Repuesto(descripcion = "Pastillas de freno", categoria = "Frenos", cantidad = 10.0, precioCosto = 50.0))
        abrir("Stock de repuestos")
        esperarTexto("Stock bajo: 1")
        esperarTexto("600")
        app.onAllNodesWithText("Frenos").onFirst().performClick() // the chip; the card repeats the category
        esperarTexto("Pastillas de freno")
        app.onNodeWithText("Filtro de aceite").assertDoesNotExist()
        app.onNodeWithText("Todas").performClick()
        app.onNodeWithText("Solo stock bajo").performClick()
        esperarTexto("Filtro de aceite")
        app.onNodeWithText("Pastillas de freno").assertDoesNotExist()
    }

    @Test
    fun crearRepuestoYSinDescripcionMuestraElError() {
        entrarConTallerNuevo()
        abrir("Stock de repuestos")
        app.onNodeWithContentDescription("Nuevo repuesto").performClick()
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("La descripción es obligatoria")
        assertTrue(runBlocking { RepuestoRepository().listarRepuestos(tallerId()) }.isEmpty())

        app.onNodeWithText("Descripción").performTextInput("Bujía")
        app.onNodeWithText("Cantidad").performTextInput("4")
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("4 u.")
    }

    @Test
    fun editarRepuesto() {
        entrarConTallerNuevo()
        repuesto(Repuesto(descripcion = "Bujía"))
        abrirRepuesto("Bujía")
        app.onNodeWithContentDescription("Editar repuesto").performClick()
        app.onNodeWithText("Descripción").performTextReplacement("Bujía NGK")
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("Bujía NGK")
    }

    @Test
    fun verRepuestoConMargenYMovimientoDeUnaOrden() {
        entrarConTallerNuevo()
        val id = repuesto(Repuesto(descripcion = "Filtro de aceite", cantidad = 5.0, precioCosto = 100.0, precioVenta = 150.0))
        runBlocking {
            StockOTHelper.descontarStockDeOT(
                tallerId(), OrdenTrabajo(id = "ot-1", numero = 7),
                listOf(StockOTHelper.RepuestoEnOT(id, "Filtro de aceite", 2.0, 5.0, true)),
                "u", "Mecánico", RepuestoRepository(), MovimientoStockRepository()
            )
        }
        abrirRepuesto("Filtro de aceite")
        esperarTexto("3 Unidad")
        esperarTexto("Margen: 50%")
        esperarTexto("Orden de trabajo")
        esperarTexto("-2 u.")
    }

    @Test
    fun ajustarStockArribaYAbajo() {
        entrarConTallerNuevo()
        repuesto(Repuesto(descripcion = "Bujía", cantidad = 5.0))
        abrirRepuesto("Bujía")
        app.onNodeWithText("Entrada").performClick()
        esperarTexto("6 Unidad")
        app.onNodeWithText("Cantidad a ajustar").performTextReplacement("2")
        app.onNodeWithText("Salida").performClick()
        esperarTexto("4 Unidad")
    }

    @Test
    fun borrarRepuesto() {
        entrarConTallerNuevo()
        repuesto(Repuesto(descripcion = "Bujía"))
        abrirRepuesto("Bujía")
        app.onNodeWithContentDescription("Borrar repuesto").performClick()
        app.onNodeWithText("Borrar").performClick()
        esperarTexto("No hay repuestos")
    }
}

/** Repuesto's stock rules and the stock list's filters and totals. */
@RunWith(RobolectricTestRunner::class)
class StockReglasTest {
    @Test
    fun stockBajoSinStockYValor() {
        val r = Repuesto(cantidad = 2.0, cantidadMinima = 2.0, precioCosto = 150.0)
        assertTrue(r.stockBajo())
        assertFalse(r.copy(cantidad = 2.5).stockBajo())
        assertFalse(r.copy(cantidad = 0.0, cantidadMinima = 0.0).stockBajo()) // sin mínimo no hay alerta
        assertFalse(r.sinStock())
        assertTrue(r.copy(cantidad = -1.0).sinStock())
        assertEquals(300.0, r.valorTotal(), 0.0)
    }

    @Test
    fun filtrosYTotales() {
        val taller = tallerNuevo("filtros.stock@crique.test")
        runBlocking {
            val repo = RepuestoRepository()
            repo.crearRepuesto(taller, Repuesto(descripcion = "Filtro de aceite", categoria = "Motor", cantidad = 1.0, cantidadMinima = 2.0, precioCosto = 100.0))
            repo.crearRepuesto(taller, Repuesto(descripcion = "Pastillas de freno", categoria = "Frenos", marca = "Bosch", cantidad = 10.0, cantidadMinima = 2.0, precioCosto = 50.0))
            repo.crearRepuesto(taller, Repuesto(descripcion = "Bujía", categoria = "Motor", codigo = "BJ-7", cantidad = 4.0, precioCosto = 30.0))
        }
        val vm = StockViewModel.Factory(ApplicationProvider.getApplicationContext<Application>()).create(StockViewModel::class.java)
        vm.inicializar()
        esperar { vm.estado.value.repuestos.size == 3 }
        fun nombres() = vm.repuestosFiltrados().map { it.descripcion }

        assertEquals(listOf("Frenos", "Motor"), vm.categoriasDisponibles())
        assertEquals(1, vm.cantidadStockBajo())
        assertEquals(720.0, vm.valorTotalInventario(), 0.0)
        vm.actualizarBusqueda(" bosch ")
        assertEquals(listOf("Pastillas de freno"), nombres())
        vm.actualizarBusqueda("bj-7")
        assertEquals(listOf("Bujía"), nombres())
        vm.actualizarBusqueda("")
        vm.actualizarFiltroCategoria("Motor")
        assertEquals(listOf("Bujía", "Filtro de aceite"), nombres())
        vm.actualizarFiltroSoloStockBajo(true)
        assertEquals(listOf("Filtro de aceite"), nombres())
    }
}
