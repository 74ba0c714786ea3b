/*
 * Tests the budget feature at two levels: PresupuestosReglasTest calls the ViewModels and
 * repositories directly under Robolectric, and PresupuestosTest drives MainActivity's Compose
 * screens through the PruebaDeApp base. Every test first signs in a fresh account that owns a new
 * workshop, so budget numbers start at 0001 and no data from other tests shows up. Test data is
 * seeded straight through repositories. Results are read back from the Firestore collections
 * talleres/{id}/presupuestos and ordenesTrabajo. Waits poll with esperar or esperarUI because
 * ViewModels and snapshot listeners deliver asynchronously on the main looper.
 */
package com.talretec.crique

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import java.io.File

/** The rules the budget screens rest on: totals, approval's one work order, the form's validation. */
@RunWith(RobolectricTestRunner::class)
class PresupuestosReglasTest {
    /**
     * Application context that every ViewModel factory in this class is built with.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Matches what PruebaDeApp and tallerNuevo set up, so the sign-in done inside formNuevo takes
     * the same path as in the UI tests.
     */
    @Before
    fun dispositivoSinServicioDeCredenciales() =
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    @Test
    fun recalcularAplicaDescuentoIvaYExtras() {
        val items = listOf(ItemPresupuesto(subtotal = 3000.0), ItemPresupuesto(subtotal = 2000.0))
        // With the default discount type, descuentoValor acts as a percentage: 10 of 5000 is 500,
        // 21 % IVA on the remaining 4500 is 945, and the total is 5445.
        val p = Presupuesto(items = items, descuentoValor = 10.0, ivaActivo = true, ivaPorcentaje = 21.0).recalcular()
        assertEquals(5000.0, p.subtotal, 0.001)
        assertEquals(500.0, p.descuentoMonto, 0.001)
        assertEquals(945.0, p.ivaMonto, 0.001)
        assertEquals(5445.0, p.total, 0.001)

        // A fixed discount above the subtotal leaves zero; extras come after discount and IVA.
        val q = p.copy(
            descuentoTipo = Presupuesto.DESCUENTO_MONTO, descuentoValor = 7000.0,
            itemsExtras = listOf(ItemPresupuesto(subtotal = 800.0))
        ).recalcular()
        // Subtotal 5000 less a 7000 fixed discount clamps at 0 instead of going negative, so IVA
        // and the total are both 0.
        assertEquals(0.0, q.total, 0.001)
        assertEquals(800.0, q.totalParaCobrar(), 0.001)
    }

    @Test
    fun guardarSinClienteMuestraSuError() {
        // formNuevo leaves a signed-in owner with an empty form, so the only thing missing here is
        // the client and vehicle.
        val form = formNuevo("sin.cliente")
        form.agregarItem(ItemCatalogo(id = "i1", descripcion = "Alineación", precioFijo = 1000.0))
        // error() throws if the success callback runs, so the test fails unless validation stops
        // the save.
        form.guardar { error("no debía guardarse") }
        // The message is compared verbatim, so rewording it in the ViewModel breaks this test.
        assertEquals("Tenés que seleccionar un cliente y un vehículo", form.estado.value.error)
    }

    @Test
    fun aprobarCreaUnaSolaOrden() {
        // The form is created first because formNuevo signs in the account; the list ViewModel
        // built next then sees the same session and workshop.
        val form = formNuevo("flujo")
        val lista = PresupuestosViewModel.Factory(app).create(PresupuestosViewModel::class.java)
        lista.inicializar()
        // inicializar resolves the workshop asynchronously, and the id stays blank until it does.
        esperar { lista.getTallerIdActual().isNotBlank() }
        val tallerId = lista.getTallerIdActual()
        // Uses a company client so the test can check that the stored clienteNombre comes from
        // razonSocial.
        form.seleccionarClienteYVehiculo(Cliente(id = "c1", esEmpresa = true, razonSocial = "Transportes Sur SA"), Vehiculo(id = "v1", patente = "AB123CD"))
        form.agregarItem(ItemCatalogo(id = "i1", descripcion = "Alineación", precioFijo = 1000.0))
        var id = ""
        // guardar hands the new budget's id to its callback once the write finishes.
        form.guardar { id = it }
        esperar { id.isNotEmpty() }

        // Reads the list's current value on every call, because the snapshot listener replaces it
        // as Firestore changes.
        fun estado() = lista.estado.value.presupuestos.firstOrNull { it.id == id }
        esperar { estado() != null }
        assertEquals("Transportes Sur SA", estado()!!.clienteNombre)
        lista.cambiarEstado(id, Presupuesto.ESTADO_APROBADO)
        // Approval is only requested, but the wait is for ESTADO_EN_REPARACION: the state moves
        // past approved as the work order is created.
        esperar { estado()?.estado == Presupuesto.ESTADO_EN_REPARACION }

        val ordenes = OrdenTrabajoRepository()
        // The !! fails the test if approval produced no order for this budget.
        val otId = runBlocking { ordenes.buscarOrdenPorPresupuesto(tallerId, id) }!!.id
        // A second creation for the same budget returns the existing order.
        assertEquals(otId, runBlocking { ordenes.crearDesdePresupuesto(tallerId, estado()!!, "u", "Ana") })
        // Counts documents directly in Firestore rather than through the repository, so a
        // duplicate order would still be seen.
        val cuantas = runBlocking {
            Firebase.firestore.collection("talleres").document(tallerId).collection("ordenesTrabajo")
                .whereEqualTo("presupuestoId", id).get().await().documents.size
        }
        assertEquals(1, cuantas)
    }

    /** Signs in a new account, creates its workshop and opens a new budget form. */
    private fun formNuevo(nombre: String): PresupuestoFormViewModel {
        // nanoTime makes every call use a new email, and with it a new account and workshop.
        val email = "$nombre.${System.nanoTime()}@crique.test"
        tallerNuevo(email)
        val form = PresupuestoFormViewModel.Factory(app).create(PresupuestoFormViewModel::class.java)
        form.inicializarNuevo()
        // inicializarNuevo fills the form asynchronously; callers may only add items once
        // presupuesto is set.
        esperar { form.estado.value.presupuesto != null }
        return form
    }
}

/** One test a job of the budget screens, through MainActivity as the app joins them. */
class PresupuestosTest : PruebaDeApp() {

    @Test
    fun listarBuscarYFiltrar() {
        // A fresh workshop numbers budgets from one, so Ana becomes N° 0001 and Bruno N° 0002.
        entrarConTallerNuevo()
        sembrarPresupuesto("Ana")
        val bruno = sembrarPresupuesto("Bruno")
        // Only Bruno leaves the draft state, so the Borrador filter below must hide him.
        runBlocking { PresupuestoRepository().cambiarEstado(tallerId(), bruno, Presupuesto.ESTADO_ENVIADO) }
        abrir("Presupuestos")
        esperarTexto("N° 0001 · Ana")
        // The lowercase "bru" still matches "Bruno", which checks that the search ignores case.
        app.onNodeWithText("Buscar presupuesto").performTextInput("bru")
        esperarUI { app.onAllNodesWithText("N° 0001 · Ana").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("N° 0002 · Bruno").assertExists()
        app.onNodeWithText("Buscar presupuesto").performTextClearance()
        // isSelectable picks the filter chip over other nodes that also read "Borrador", such as a
        // card's status label.
        app.onNode(hasText("Borrador") and isSelectable()).performClick()
        esperarTexto("N° 0001 · Ana")
        app.onAllNodesWithText("N° 0002 · Bruno").assertCountEquals(0)
    }

    @Test
    fun crearConItemsRepuestoDescuentoEIva() {
        entrarConTallerNuevo()
        val t = tallerId()
        // Seeds everything the pickers list: one client, a vehicle, two catalog items and a part
        // with stock.
        runBlocking {
            val clienteId = ClienteRepository().crearCliente(t, Cliente(nombre = "Ana", apellido = "Gómez", telefono = "1123456789"), uid())
            VehiculoRepository().crearVehiculo(t, Vehiculo(clienteId = clienteId, patente = "AB123CD", marca = "Fiat", modelo = "Uno"), uid())
            CatalogoRepository().crearItem(t, ItemCatalogo(descripcion = "Alineación", precioFijo = 10000.0), uid())
            CatalogoRepository().crearItem(t, ItemCatalogo(descripcion = "Balanceo", precioFijo = 5000.0), uid())
            RepuestoRepository().crearRepuesto(t, Repuesto(descripcion = "Filtro de aceite", cantidad = 4.0, precioVenta = 5000.0))
        }
        abrir("Presupuestos")
        app.onNodeWithContentDescription("Nuevo presupuesto").performClick()
        esperarTexto("Elegir cliente y vehículo")
        app.onNodeWithText("Elegir cliente y vehículo").performClick()
        esperarTexto("Ana Gómez")
        app.onNodeWithText("Ana Gómez").performClick()
        esperarTexto("AB123CD · Fiat Uno")
        app.onNodeWithText("AB123CD · Fiat Uno").performClick()
        for (item in listOf("Alineación", "Balanceo")) {
            // The picker is reopened once per item, and performScrollTo is needed because each
            // added item makes the form longer.
            app.onNodeWithText("Del catálogo").performScrollTo().performClick()
            esperarTexto(item)
            app.onNodeWithText(item).performClick()
        }
        app.onNodeWithText("Del stock").performScrollTo().performClick()
        esperarTexto("Buscar repuesto...")
        app.onNodeWithText("Buscar repuesto...").performTextInput("Filtro")
        esperarTexto("Filtro de aceite")
        app.onNodeWithText("Filtro de aceite").performClick()
        esperarTexto("Repuesto del stock")
        // Typed as 10, which the form takes as a percentage, the same default the rules test
        // relies on.
        app.onNodeWithText("Descuento").performScrollTo().performTextInput("10")
        // onNode needs exactly one match, so this relies on the IVA switch being the only
        // toggleable node on the form.
        app.onNode(isToggleable()).performScrollTo().performClick()
        // 20.000 less 10 % is 18.000, plus 21 % IVA: 21.780.
        esperarTexto(formatearPrecio(21780.0))
        app.onNodeWithText("Guardar presupuesto").performClick()
        esperarTexto("Estado actual")
        // single() also asserts that saving created exactly one budget.
        val p = presupuestos().single()
        assertEquals("Ana Gómez", p.clienteNombre)
        assertEquals(listOf("Alineación", "Balanceo", "Filtro de aceite"), p.items.map { it.descripcion })
        // A part taken from stock keeps its own item type, unlike the catalog items before it.
        assertEquals(ItemPresupuestoHelper.TIPO_REPUESTO_STOCK, p.items.last().tipo)
        assertEquals(21780.0, p.total, 0.001)
    }

    @Test
    fun editar() {
        entrarConTallerNuevo()
        sembrarPresupuesto("Ana")
        abrirDetalle("Ana")
        app.onNodeWithContentDescription("Editar").performClick()
        esperarTexto("Editar presupuesto")
        // The seeded budget has one item, so there is a single Cantidad field to replace.
        app.onNodeWithText("Cantidad").performTextReplacement("2")
        app.onNodeWithText("Guardar presupuesto").performClick()
        esperarTexto("2 × ${formatearPrecio(10000.0)}")
        // Two units of 10000 with no discount or IVA give 20000.
        assertEquals(20000.0, presupuestos().single().total, 0.001)
    }

    @Test
    fun avanzarEstadosConUnaSolaOrden() {
        entrarConTallerNuevo()
        val id = sembrarPresupuesto("Ana")
        abrirDetalle("Ana")
        // Each button appears only after the previous state is stored, so every step waits for the
        // next label.
        app.onNodeWithText("Marcar enviado").performClick()
        esperarTexto("Cliente aprobó")
        app.onNodeWithText("Cliente aprobó").performClick()
        esperarTexto("En reparación")
        app.onNodeWithText("Listo para entregar").performClick()
        esperarTexto("Registrar cobro")
        assertEquals(Presupuesto.ESTADO_LISTO_ENTREGA, presupuestos().single().estado)
        val ordenes = runBlocking {
            Firebase.firestore.collection("talleres").document(tallerId()).collection("ordenesTrabajo")
                .whereEqualTo("presupuestoId", id).get().await().documents
        }
        // Going through approved and in repair creates one work order, not one per step.
        assertEquals(1, ordenes.size)
    }

    @Test
    fun registrarCobro() {
        entrarConTallerNuevo()
        val id = sembrarPresupuesto("Ana")
        // Jumps straight to ready-for-delivery in the repository, skipping the UI steps covered by
        // the previous test.
        runBlocking { PresupuestoRepository().cambiarEstado(tallerId(), id, Presupuesto.ESTADO_LISTO_ENTREGA) }
        abrirDetalle("Ana")
        app.onNodeWithText("Registrar cobro").performClick()
        app.onNodeWithText("Transferencia").performClick()
        // 9000 is less than the 10000 total, so the stored montoCobrado must be the typed amount
        // and not the total.
        app.onNodeWithText("Monto cobrado").performTextReplacement("9000")
        app.onNodeWithText("Notas del cobro").performTextInput("Seña aparte")
        app.onNodeWithText("Registrar").performClick()
        esperarTexto("Seña aparte")
        val p = presupuestos().single()
        assertEquals(Presupuesto.ESTADO_COBRADO, p.estado)
        assertEquals(Presupuesto.PAGO_TRANSFERENCIA, p.metodoPago)
        assertEquals(9000.0, p.montoCobrado, 0.001)
    }

    @Test
    fun rechazarYEliminar() {
        entrarConTallerNuevo()
        sembrarPresupuesto("Ana")
        abrirDetalle("Ana")
        app.onNodeWithText("Rechazar").performClick()
        // The screen and the confirmation dialog both show "Rechazar"; hasAnyAncestor(isDialog())
        // clicks the dialog's confirm button.
        app.onNode(hasText("Rechazar") and hasAnyAncestor(isDialog())).performClick()
        esperarTexto("Rechazado")
        app.onNodeWithContentDescription("Más opciones").performClick()
        app.onNodeWithText("Eliminar").performClick()
        app.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        esperarTexto("Todavía no hay presupuestos")
        // Filtering on activo lets the check hold whether deleting removes the document or only
        // marks it inactive.
        assertEquals(emptyList<Presupuesto>(), presupuestos().filter { it.activo })
    }

    @Test
    @Config(shadows = [ShadowPdfDeTexto::class])
    fun compartirPdf() {
        entrarConTallerNuevo()
        sembrarPresupuesto("Ana")
        abrirDetalle("Ana")
        abrir("Compartir PDF")
        var elegir: Intent? = null
        // The started activity is a chooser; the actual send intent rides in its EXTRA_INTENT.
        esperarUI { elegir = shadowOf(app.activity).nextStartedActivity; elegir != null }
        val enviar = elegir!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, enviar.action)
        val uri = enviar.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI pairs the app's FileProvider authority with the presupuestos folder under the
        // activity's cache dir, read on the next line.
        assertEquals("content://com.talretec.crique.fileprovider/presupuestos/Presupuesto_0001.pdf", uri.toString())
        val paginas = File(app.activity.cacheDir, "presupuestos/Presupuesto_0001.pdf").readText().split("\u000c")
        assertEquals(1, paginas.size)
        assertTrue(paginas[0].contains("PRESUPUESTO #0001") && paginas[0].contains("Ana") && paginas[0].contains("Alineación"))
    }

    @Test
    fun enviarPorWhatsApp() {
        entrarConTallerNuevo()
        sembrarPresupuesto("Ana")
        // WhatsApp "installed": an app that opens wa.me links.
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(whatsapp)
            addIntentFilterForActivity(whatsapp, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataAuthority("wa.me", null)
            })
        }
        abrirDetalle("Ana")
        app.onNodeWithText("Enviar mensaje por WhatsApp").performClick()
        var intent: Intent? = null
        esperarUI { intent = shadowOf(app.activity).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        val uri = intent!!.data!!
        // The seeded phone "11 2345-6789" becomes digits only with the 54 prefix: 541123456789.
        assertEquals("https://wa.me/541123456789", "${uri.scheme}://${uri.host}${uri.path}")
        // The greeting uses the first name and the budget number without zero padding, unlike the
        // list's N° 0001.
        assertTrue(uri.getQueryParameter("text")!!.startsWith("Hola Ana! Te adjunto el presupuesto N°1 de ${formatearPrecio(10000.0)}"))
    }

    /**
     * Fails with a null-pointer exception if no account is signed in.
     */
    private fun uid() = Firebase.auth.currentUser!!.uid

    /** A draft budget of one item of 10.000, as the form would save it. */
    private fun sembrarPresupuesto(cliente: String): String = runBlocking {
        PresupuestoRepository().crearPresupuesto(
            tallerId(),
            Presupuesto(
                clienteId = "c-$cliente", clienteNombre = cliente, clienteTelefono = "11 2345-6789",
                vehiculoId = "v-$cliente", vehiculoPatente = "AB123CD", vehiculoMarca = "Fiat", vehiculoModelo = "Uno",
                items = listOf(ItemPresupuesto(descripcion = "Alineación", precioUnitario = 10000.0, subtotal = 10000.0))
            ),
            uid(), cliente
        )
    }

    /**
     * Reads every budget document, inactive ones included, so callers filter when they need to.
     */
    private fun presupuestos(): List<Presupuesto> = runBlocking {
        Firebase.firestore.collection("talleres").document(tallerId()).collection("presupuestos").get().await()
            .documents.mapNotNull { it.toObject(Presupuesto::class.java) }
    }

    private fun abrirDetalle(cliente: String) {
        abrir("Presupuestos")
        esperarTexto(cliente)
        // List rows read like "N° 0001 · Ana", so the click needs a substring match on the
        // client's name.
        app.onNodeWithText(cliente, substring = true).performClick()
        esperarTexto("Estado actual")
    }
}
