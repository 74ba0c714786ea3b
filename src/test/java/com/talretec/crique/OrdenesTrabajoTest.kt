/*
 * Drives the work-order screens through the running activity. sembrarOTDePresupuesto seeds the
 * client, vehicle, stock part, budget and approved order through the app's repositories. Tests act
 * on the list and detail screens, then check the labels and the order read back with obtenerOrden;
 * for extras they also check the budget the order came from. Picker results and the outgoing share
 * and WhatsApp intents go through Robolectric's shadow activity.
 */
package com.talretec.crique

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The work-order jobs (issue 8) through MainActivity, with their data seeded through the app's repositories. */
class OrdenesTrabajoTest : PruebaDeApp() {
    private val ots = OrdenTrabajoRepository()

    /**
     * The ids a seeded test needs afterwards: workshop, order and budget.
     */
    private class Sembrado(val tallerId: String, val otId: String, val presupuestoId: String)

    /** A client with a vehicle, a stock part (5 units) and a budget using 2 of them, approved: its work order follows. */
    private fun sembrarOTDePresupuesto(): Sembrado = runBlocking {
        // Seeds under the signed-in workshop, so entrarConTallerNuevo must come first; the current
        // user's uid stamps the records.
        val t = tallerId()
        val uid = AuthRepository(app.activity).getCurrentUser()!!.uid
        val clienteId = ClienteRepository().crearCliente(t, Cliente(nombre = "Ana", apellido = "Gómez", telefono = "11 2345-6789"), uid)
        val vehiculoId = VehiculoRepository().crearVehiculo(t, Vehiculo(clienteId = clienteId, patente = "AB123CD", marca = "Fiat", modelo = "Palio"), uid)
        val repuestos = RepuestoRepository()
        val repuestoId = repuestos.crearRepuesto(t, Repuesto(descripcion = "Pastillas de freno", cantidad = 5.0, precioVenta = 10000.0))
        val presupuestos = PresupuestoRepository()
        val presupuestoId = presupuestos.crearPresupuesto(
            t,
            Presupuesto(
                clienteId = clienteId, clienteNombre = "Ana Gómez", clienteTelefono = "11 2345-6789",
                vehiculoId = vehiculoId, vehiculoPatente = "AB123CD", vehiculoMarca = "Fiat", vehiculoModelo = "Palio",
                items = listOf(ItemPresupuestoHelper.desdeRepuesto(repuestos.obtenerRepuesto(t, repuestoId)!!, 2.0))
            ),
            uid, "Mecánico"
        )
        // Approving creates the work order, which is looked up by budget id on the next line.
        presupuestos.cambiarEstado(t, presupuestoId, "aprobado", uid, "Mecánico")
        Sembrado(t, ots.buscarOrdenPorPresupuesto(t, presupuestoId)!!.id, presupuestoId)
    }

    private fun abrirOT(cliente: String = "Ana Gómez") {
        abrir("Órdenes de trabajo")
        esperarTexto(cliente)
        // substring, because the list row holds more than the client's name.
        app.onNodeWithText(cliente, substring = true).performClick()
        esperarTexto("Trabajos presupuestados")
    }

    /**
     * Scrolls first because the detail's buttons can lie below the visible area.
     */
    private fun tocar(texto: String) = app.onNodeWithText(texto).performScrollTo().performClick()

    /**
     * Waits until no node contains the text, even as part of a longer label.
     */
    private fun sinTexto(texto: String) = esperarUI { app.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isEmpty() }

    private fun orden(s: Sembrado) = runBlocking { ots.obtenerOrden(s.tallerId, s.otId)!! }

    @Test
    fun listarBuscarYFiltrar() {
        entrarConTallerNuevo()
        val s = sembrarOTDePresupuesto()
        runBlocking {
            // A quick order for another client, moved to finalized, so the "En proceso" filter
            // below separates the two orders.
            val rapida = ots.crearOTRapida(s.tallerId, "Bruno Díaz", "", "ZZ999AA", "", "", "", "", "")
            ots.cambiarEstado(s.tallerId, rapida, OrdenTrabajo.ESTADO_FINALIZADA)
        }
        abrir("Órdenes de trabajo")
        esperarTexto("Ana Gómez")
        esperarTexto("Bruno Díaz")

        // The lowercase "zz99" matches plate ZZ999AA and hides Ana's order.
        app.onNodeWithText("Buscar por cliente, patente o número").performTextInput("zz99")
        sinTexto("Ana Gómez")
        esperarTexto("Bruno Díaz")

        app.onNodeWithText("Buscar por cliente, patente o número").performTextClearance()
        // The search is cleared first, so only the state filter acts: the finalized order goes and
        // Ana's stays.
        app.onNodeWithText("En proceso").performClick()
        sinTexto("Bruno Díaz")
        esperarTexto("Ana Gómez")
    }

    @Test
    fun crearOTRapida() {
        entrarConTallerNuevo()
        abrir("Órdenes de trabajo")
        app.onNodeWithContentDescription("Nueva OT rápida").performClick()
        app.onNodeWithText("Cliente").performTextInput("Carla Ruiz")
        app.onNodeWithText("Patente").performTextInput("AC456BD")
        app.onNodeWithText("Descripción inicial").performTextInput("Ruido en tren delantero")
        app.onNodeWithText("Crear").performClick()
        esperarTexto("Ruido en tren delantero")
        esperarTexto("Carla Ruiz")
    }

    @Test
    fun borrarOT() {
        entrarConTallerNuevo()
        runBlocking { ots.crearOTRapida(tallerId(), "Bruno Díaz", "", "ZZ999AA", "", "", "", "", "") }
        abrir("Órdenes de trabajo")
        esperarTexto("Bruno Díaz")
        app.onNodeWithContentDescription("Eliminar OT").performClick()
        app.onNodeWithText("Eliminar").performClick()
        esperarTexto("No hay órdenes de trabajo")
    }

    @Test
    fun verOTDeUnPresupuestoAprobado() {
        entrarConTallerNuevo()
        sembrarOTDePresupuesto()
        abrirOT()
        esperarTexto("AB123CD · Fiat Palio")
        // The budget's stock line shows as its description followed by ×2.
        esperarTexto("Pastillas de freno ×2")
        esperarTexto("En proceso")
    }

    @Test
    fun bitacoraAgregarYBorrar() {
        entrarConTallerNuevo()
        sembrarOTDePresupuesto()
        abrirOT()
        for (texto in listOf("Cambio de pastillas", "Prueba de ruta")) {
            app.onNodeWithText("Nueva entrada").performScrollTo().performTextInput(texto)
            tocar("Agregar entrada")
            esperarTexto(texto)
        }
        // The clickable sibling of the entry's text is taken as that entry's delete control.
        app.onNode(hasClickAction() and hasAnySibling(hasText("Cambio de pastillas"))).performScrollTo().performClick()
        sinTexto("Cambio de pastillas")
        esperarTexto("Prueba de ruta")
    }

    @Test
    fun fotoAdjuntarVerYQuitar() {
        entrarConTallerNuevo()
        val s = sembrarOTDePresupuesto()
        abrirOT()
        val png = File(app.activity.cacheDir, "foto-prueba.png")
        // Writes a real 4×4 PNG, so the picked file decodes as an image.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        tocar("Agregar foto")
        val pedido = shadowOf(app.activity).nextStartedActivityForResult
        // Adding a photo opens a GET_CONTENT picker, answered here with the PNG's file uri.
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        shadowOf(app.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        esperarUI { app.onAllNodesWithContentDescription("Ver foto").fetchSemanticsNodes().size == 1 }
        assertEquals(1, orden(s).fotos.size)

        app.onNodeWithContentDescription("Ver foto").performScrollTo().performClick()
        app.onNodeWithText("Cerrar").performClick()
        app.onNodeWithContentDescription("Eliminar foto").performScrollTo().performClick()
        app.onNodeWithText("Eliminar").performClick()
        esperarUI { app.onAllNodesWithContentDescription("Ver foto").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<String>(), orden(s).fotos)
    }

    @Test
    fun extrasDeCatalogoYManualesSiguenAlPresupuesto() {
        entrarConTallerNuevo()
        val s = sembrarOTDePresupuesto()
        // A catalog item at a fixed 5000 that the extra picker will list.
        runBlocking { CatalogoRepository().crearItem(s.tallerId, ItemCatalogo(descripcion = "Alineación", precioFijo = 5000.0), "uid") }
        abrirOT()

        tocar("Agregar extra")
        esperarTexto("Alineación")
        app.onNodeWithText("Alineación").performClick()
        // Waits for the catalog extra to be stored before adding the manual one.
        esperar { orden(s).itemsExtras.size == 1 }
        tocar("Agregar extra")
        app.onNodeWithText("Manual").performClick()
        app.onNodeWithText("Descripción").performTextInput("Lavado")
        app.onNodeWithText("Precio (sin multiplicador)").performTextInput("3000")
        app.onNodeWithText("Agregar ítem extra").performClick()
        esperarTexto("Lavado")
        val presupuesto = { runBlocking { PresupuestoRepository().obtenerPresupuesto(s.tallerId, s.presupuestoId)!! } }
        assertEquals(listOf("Alineación", "Lavado"), presupuesto().itemsExtras.map { it.descripcion })
        // The budget's extras add up to 5000 + 3000 = 8000.
        assertEquals(8000.0, presupuesto().totalExtras, 0.0)

        // Index 0 is the first clickable sibling of "Alineación", taken as its remove control.
        app.onAllNodes(hasClickAction() and hasAnySibling(hasText("Alineación")))[0].performScrollTo().performClick()
        sinTexto("Alineación")
        assertEquals(listOf("Lavado"), presupuesto().itemsExtras.map { it.descripcion })
        // 23000 is the budget's two pads at 10000 each plus the remaining 3000 extra.
        assertEquals(23000.0, presupuesto().totalConExtras, 0.0)
    }

    @Test
    fun notasFinales() {
        entrarConTallerNuevo()
        val s = sembrarOTDePresupuesto()
        abrirOT()
        app.onNodeWithText("Notas finales").performScrollTo().performTextInput("Cambiar aceite en 5000 km")
        tocar("Guardar notas")
        esperar { orden(s).notasFinales == "Cambiar aceite en 5000 km" }
    }

    @Test
    fun finalizarConMetodoDescuentaStock() {
        entrarConTallerNuevo()
        val s = sembrarOTDePresupuesto()
        abrirOT()
        // Finalizing asks for a payment method and then offers the stock deduction. "Stock actual:
        // 5" is the part's quantity before deducting.
        tocar("Finalizar")
        app.onNodeWithText("Continuar").performClick()
        app.onNodeWithText("efectivo").performClick()
        app.onNodeWithText("Confirmar y finalizar").performClick()
        esperarTexto("Stock actual: 5")
        app.onNodeWithText("Descontar").performClick()
        esperarTexto("Finalizada")
        esperarTexto("Efectivo")

        assertEquals(OrdenTrabajo.COBRO_EFECTIVO, orden(s).metodoCobro)

        // The part's detail shows the lower stock and the work order's movement.
        repeat(2) { app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() } }
        abrir("Stock de repuestos")
        esperarTexto("Pastillas de freno")
        app.onNodeWithText("Pastillas de freno").performClick()
        esperarTexto("Salida por OT OT-0001")
        // 5 - 2 leaves 3 units, and the movement names the order OT-0001.
        esperarTexto("3 Unidad")
    }

    @Test
    fun marcarEntregada() {
        entrarConTallerNuevo()
        val s = sembrarOTDePresupuesto()
        // Seeded as finalized with cash, so the detail offers the delivery step.
        runBlocking { ots.cambiarEstado(s.tallerId, s.otId, OrdenTrabajo.ESTADO_FINALIZADA, OrdenTrabajo.COBRO_EFECTIVO) }
        abrirOT()
        tocar("Marcar como entregada")
        esperarTexto("Entregada")
        assertEquals(OrdenTrabajo.ESTADO_ENTREGADA, orden(s).estado)
    }

    /**
     * The PDF shadow lets the share path produce a file to attach.
     */
    @Test
    @Config(shadows = [ShadowPdfDeTexto::class])
    fun compartirPdfYMensajeDeEntregaPorWhatsApp() {
        entrarConTallerNuevo()
        val s = sembrarOTDePresupuesto()
        runBlocking { ots.cambiarEstado(s.tallerId, s.otId, OrdenTrabajo.ESTADO_FINALIZADA, OrdenTrabajo.COBRO_EFECTIVO) }
        abrirOT()
        val actividad = shadowOf(app.activity)

        tocar("Compartir PDF")
        esperar { actividad.peekNextStartedActivity() != null }
        // The started activity is a chooser, with the SEND intent carried in EXTRA_INTENT.
        val envio = actividad.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        // The PDF goes out as a content uri under the app's FileProvider authority.
        val pdf = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", pdf.scheme)
        assertEquals("com.talretec.crique.fileprovider", pdf.authority)

        tocar("Enviar mensaje por WhatsApp")
        esperar { actividad.peekNextStartedActivity() != null }
        val chat = actividad.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The link path holds the seeded phone 11 2345-6789 as digits after a 549 prefix. The text
        // parameter is cut off before comparing.
        assertEquals("https://wa.me/5491123456789", chat.data.toString().substringBefore("?"))
        // The message text names the order between asterisks, as "*Orden OT-0001*".
        assertTrue(chat.data!!.getQueryParameter("text")!!.contains("*Orden OT-0001*"))
    }
}
