/*
 * Tests problem reporting and the monthly financial report. ReportesTest goes through
 * MainActivity's screens. ReportesReglasTest calls ReportesRepository and ReportesViewModel
 * directly. Both report tests seed the same orders with cargarOrdenesDePrueba and expect the same
 * sums. mesActual supplies the month in Buenos Aires time, so the orders finished now fall in the
 * month the report computes.
 */
package com.talretec.crique

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.auth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

/** Reporting a problem and the month's financial report, through MainActivity. */
class ReportesTest : PruebaDeApp() {
    /**
     * The message is unique per run, so exactly one document should match; single() fails on none
     * or several.
     */
    private fun reporte(mensaje: String): Reporte = runBlocking {
        Firebase.firestore.collection("reportes").whereEqualTo("mensaje", mensaje).get().await()
            .documents.single().toObject(Reporte::class.java)!!
    }

    @Test
    fun reportarUnProblemaSinYConCaptura() {
        entrarConTallerNuevo()
        // A random UUID keeps messages apart in the shared reportes collection, which other runs
        // also write to.
        val sinCaptura = "Se cierra al guardar ${UUID.randomUUID()}"
        abrir("Reportar problema")
        app.onNodeWithText("Mensaje").performTextInput(sinCaptura)
        app.onNodeWithText("Enviar").performScrollTo().performClick()
        esperarTexto("Recibimos tu reporte")
        app.onNodeWithText("Volver").performClick()

        val conCaptura = "Una idea ${UUID.randomUUID()}"
        // 300 bytes in a known pattern let the uploaded capture be compared byte for byte.
        val bytes = ByteArray(300) { (it * 7).toByte() }
        abrir("Reportar problema")
        app.onNodeWithText(Reporte.nombreTipo(Reporte.TIPO_SUGERENCIA)).performClick()
        app.onNodeWithText("Mensaje").performTextInput(conCaptura)
        app.onNodeWithText("Adjuntar captura").performScrollTo().performClick()
        elegirEnSelector(archivoDePrueba("captura.png", bytes))
        esperarTexto("Captura adjunta")
        app.onNodeWithText("Enviar").performScrollTo().performClick()
        esperarTexto("Recibimos tu reporte")

        val primero = reporte(sinCaptura)
        // A report sent without choosing a type defaults to TIPO_BUG, carries the workshop's id
        // and has no capture URL.
        assertEquals(listOf(Reporte.TIPO_BUG, tallerId(), ""), listOf(primero.tipo, primero.tallerId, primero.capturaUrl))
        val segundo = reporte(conCaptura)
        assertEquals(Reporte.TIPO_SUGERENCIA, segundo.tipo)
        // The capture is stored as reportes/{uid}/{report id}.jpg even though the chosen file is
        // captura.png.
        assertTrue(segundo.capturaUrl.endsWith("reportes/${Firebase.auth.currentUser!!.uid}/${segundo.id}.jpg"))
        // Downloading the URL must return the exact bytes chosen, so the upload is not re-encoded.
        assertArrayEquals(bytes, URL(segundo.capturaUrl).readBytes())
    }

    @Test
    fun verElReporteDelMesYCambiarDeMes() {
        entrarConTallerNuevo()
        cargarOrdenesDePrueba(tallerId())
        abrir("Reportes financieros")
        // Billing 38000, parts 6000 and profit 32000 match the sums worked through in
        // sumasDelMesYMesAnteriorVacio.
        esperarTexto(formatearPrecio(38000.0))
        listOf(formatearPrecio(6000.0), formatearPrecio(32000.0), "Ana (2 OT)", "Cambio de aceite (x2)", "Efectivo (2 OT)")
            .forEach { app.onNodeWithText(it).assertExists() }
        // The seeded orders all finish this month, so the previous month has nothing to show, and
        // returning brings the data back.
        app.onNodeWithContentDescription("Mes anterior").performClick()
        esperarTexto("No hay órdenes finalizadas en este mes.")
        app.onNodeWithContentDescription("Mes siguiente").performClick()
        esperarTexto("Ana (2 OT)")
    }
}

/** The month's sums and the employee branch, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ReportesReglasTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun sumasDelMesYMesAnteriorVacio() {
        // A random workshop id gives the sums a workshop no other test writes to.
        val tallerId = "taller-" + UUID.randomUUID()
        runBlocking { Firebase.firestore.collection("talleres").document(tallerId).set(mapOf("nombre" to "Sumas")).await() }
        cargarOrdenesDePrueba(tallerId)
        val (anio, mes) = mesActual()
        val repo = ReportesRepository()

        val r = runBlocking { repo.calcularReporteMensual(tallerId, anio, mes) }
        // The still-open Motor order is left out, so three orders count.
        assertEquals(3, r.cantidadOTs)
        // Ana's orders are 10000 + 2 × 5000 = 20000 and 10000, and Beto's is 8000: 38000 in all.
        // Parts cost 2 × 3000 = 6000, which leaves 32000.
        assertEquals(38000.0, r.facturacionTotal, 0.01)
        assertEquals(6000.0, r.costoRepuestos, 0.01)
        assertEquals(32000.0, r.gananciaBruta, 0.01)
        assertEquals(RankingCliente("c-Ana", "Ana", 2, 30000.0), r.topClientes.first())
        // Only the two labor services are ranked; the filter line is not counted as a service.
        assertEquals(listOf("Cambio de aceite" to 2, "Alineación" to 1), r.topServicios.map { it.descripcion to it.cantidadVeces })
        // Cash is 20000 + 8000 over two orders; transfer is Ana's second order of 10000.
        assertEquals(
            listOf(CobroMetodo("efectivo", "Efectivo", 2, 28000.0), CobroMetodo("transferencia", "Transferencia", 1, 10000.0)),
            r.cobrosPorMetodo
        )

        val (anioAnt, mesAnt) = if (mes == 1) anio - 1 to 12 else anio to mes - 1
        // A month with no finished orders returns a report equal to one built from only the year
        // and month.
        assertEquals(ReporteFinanciero(anioAnt, mesAnt), runBlocking { repo.calcularReporteMensual(tallerId, anioAnt, mesAnt) })
    }

    @Test
    fun unEmpleadoNoTienePermiso() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // A new email that owns no workshop, so it can be added below as a plain member.
        System.setProperty("crique.cuenta", "empleado-${UUID.randomUUID()}@crique.test")
        val auth = AuthViewModel.Factory(app).create(AuthViewModel::class.java)
        auth.iniciarSesionConGoogle()
        // Waits for any settled sign-in result, since this account's outcome isn't the point of
        // the test.
        esperar { auth.estado.value !is AuthEstado.Cargando && auth.estado.value !is AuthEstado.Idle }
        val uid = AuthRepository(app).currentUser!!.uid
        val taller = Firebase.firestore.collection("talleres").document("taller-" + UUID.randomUUID())
        runBlocking {
            taller.set(Taller(nombre = "Con empleado")).await()
            // Makes the signed-in user an active member with the employee role, not the owner.
            taller.collection("usuarios").document(uid).set(mapOf("uid" to uid, "activo" to true, "rol" to "empleado")).await()
        }

        val vm = ReportesViewModel.Factory(app).create(ReportesViewModel::class.java)
        vm.inicializar()
        // The report must stop loading with sinPermisos set and never produce a report.
        esperar { vm.estado.value.sinPermisos && !vm.estado.value.cargando }
        assertNull(vm.estado.value.reporte)
    }
}

/** Month and year now, in the report's time zone. */
fun mesActual(): Pair<Int, Int> {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"))
    // Calendar.MONTH counts from 0, so 1 is added to get months 1 to 12.
    return cal.get(Calendar.YEAR) to cal.get(Calendar.MONTH) + 1
}

/**
 * Three work orders finished now through the app's repository (Ana twice: an oil change with two stock
 * filters, cost 3000 and price 5000 each, paid in cash, and another oil change by transfer; Beto an
 * alignment in cash, since delivered) and one still open: 38000 billed, 6000 in parts.
 */
fun cargarOrdenesDePrueba(tallerId: String) = runBlocking {
    val repo = OrdenTrabajoRepository()
    fun servicio(descripcion: String, precio: Double) =
        ItemPresupuesto(descripcion = descripcion, tipo = ItemCatalogo.TIPO_MANO_OBRA, precioUnitario = precio, subtotal = precio)
    // Two filters at a 5000 sale price and 3000 cost give this item its 10000 subtotal and the
    // 6000 parts cost.
    val filtros = ItemPresupuestoHelper.desdeRepuesto(
        Repuesto(id = "r-filtro", descripcion = "Filtro de aceite", precioCosto = 3000.0, precioVenta = 5000.0), 2.0
    )
    // Each call creates a work order from a budget with a random id and the sum of its items as
    // total, then finishes it with metodo unless metodo is null.
    suspend fun orden(cliente: String, metodo: String?, vararg items: ItemPresupuesto): String {
        val presupuesto = Presupuesto(
            id = UUID.randomUUID().toString(), clienteId = "c-$cliente", clienteNombre = cliente,
            items = items.toList(), total = items.sumOf { it.subtotal }
        )
        val id = repo.crearDesdePresupuesto(tallerId, presupuesto, "uid-mecanico", "Mecánico")
        if (metodo != null) repo.cambiarEstado(tallerId, id, OrdenTrabajo.ESTADO_FINALIZADA, metodo)
        return id
    }
    orden("Ana", OrdenTrabajo.COBRO_EFECTIVO, servicio("Cambio de aceite", 10000.0), filtros)
    orden("Ana", OrdenTrabajo.COBRO_TRANSFERENCIA, servicio("Cambio de aceite", 10000.0))
    // Beto's order is then delivered and still counts as finished in the month's report.
    repo.cambiarEstado(tallerId, orden("Beto", OrdenTrabajo.COBRO_EFECTIVO, servicio("Alineación", 8000.0)), OrdenTrabajo.ESTADO_ENTREGADA)
    // With no payment method the order stays open and is left out of every sum.
    orden("Beto", null, servicio("Motor", 50000.0))
}
