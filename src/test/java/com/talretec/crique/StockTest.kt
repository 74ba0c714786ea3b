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
