/*
 * Holds two test classes. CatalogoReglasTest runs under Robolectric without MainActivity and
 * checks pricing and bundle-to-unit migration directly on ItemCatalogo and
 * MigracionCatalogoViewModel. CatalogoTest extends PruebaDeApp and drives the catalogue, settings,
 * profile and parts-diagram screens through the UI. It seeds data through the repositories first
 * and reads the stored result back after each action. Waits use polling helpers with timeouts.
 */
package com.talretec.crique

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelectable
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
import com.google.firebase.firestore.firestore
import com.google.firebase.storage.storage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.File

/** The pricing and migration rules the catalogue rests on. */
@RunWith(RobolectricTestRunner::class)
class CatalogoReglasTest {
    /**
     * Application context passed to the migration view model factory.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Before each test the credential service is marked unavailable in Robolectric's service
     * manager.
     */
    @Before
    fun dispositivoSinServicioDeCredenciales() =
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    /** As the catalogue shows a price for a vehicle type: hourly rate × the type's multiplier. */
    @Test
    fun precioPorHorasSigueValorHoraYMultiplicador() {
        // getValue throws if a vehicle type is missing from the default map.
        val multis = TipoVehiculo.MULTIPLICADORES_DEFAULT
        val porHoras = ItemCatalogo(tipoCobro = ItemCatalogo.COBRO_POR_HORAS, horasTrabajo = 2.5, precioFijo = 999.0)
        // 2.5 h × 10,000 = 25,000 only if the AUTO_CHICO multiplier is 1.0. precioFijo 999 is
        // ignored for hourly items.
        assertEquals(25_000.0, porHoras.calcularPrecio(10_000.0 * multis.getValue(TipoVehiculo.AUTO_CHICO)), 0.001)
        // 35,000 / 25,000 means the SUV multiplier is 1.4.
        assertEquals(35_000.0, porHoras.calcularPrecio(10_000.0 * multis.getValue(TipoVehiculo.SUV)), 0.001)
        // A fixed price, or any unknown charge mode, ignores the rate and the multiplier.
        val fijo = ItemCatalogo(tipoCobro = ItemCatalogo.COBRO_PRECIO_FIJO, precioFijo = 8_000.0, horasTrabajo = 3.0)
        // Stays 8,000 despite 3.0 hours and the CAMION multiplier.
        assertEquals(8_000.0, fijo.calcularPrecio(10_000.0 * multis.getValue(TipoVehiculo.CAMION)), 0.001)
        // An unrecognised tipoCobro "otro" falls back to the fixed price.
        assertEquals(8_000.0, fijo.copy(tipoCobro = "otro").calcularPrecio(10_000.0), 0.001)
    }

    @Test
    fun migracionDivideLoOriginalYGuardaComoPrecioUnitario() {
        val tallerId = tallerNuevo("migracion.reglas@crique.test")
        val repo = CatalogoRepository()
        // crearItem returns the new id, which later identifies the row passed to cambiarDivisor.
        val bulto = runBlocking { repo.crearItem(tallerId, ItemCatalogo(descripcion = "Aceite x4", precioFijo = 1000.0, horasTrabajo = 3.0), "uid") }
        // Already per unit, so the migration must leave it out.
        runBlocking { repo.crearItem(tallerId, ItemCatalogo(descripcion = "Filtro", precioFijo = 50.0, esPrecioUnitario = true), "uid") }

        val vm = migracion()
        // Only the item priced per bundle is offered.
        assertEquals(listOf("Aceite x4"), vm.estado.value.filas.map { it.item.descripcion })
        // Each accepted call replaces the row's divisor, so after 2 and then 4 the divisor is 4.
        vm.cambiarDivisor(bulto, 2)
        vm.cambiarDivisor(bulto, 4)
        vm.cambiarDivisor(bulto, 3) // not 1, 2 or 4: ignored
        val fila = vm.estado.value.filas.single()
        assertEquals(4, fila.divisor)
        // 1000 / 4 = 250 for the price and 3.0 / 4 = 0.75 for the hours.
        assertEquals(250.0, fila.precioNuevo, 0.001)
        assertEquals(0.75, fila.horasNuevas, 0.001)

        var guardado = false
        // Saving is asynchronous, so the test waits on the flag set by the completion callback.
        vm.guardarTodos { guardado = true }
        esperar { guardado }
        // !! fails the test if the item can no longer be read.
        val item = runBlocking { repo.obtenerItem(tallerId, bulto) }!!
        assertTrue(item.esPrecioUnitario)
        assertEquals(250.0, item.precioFijo, 0.001)
        assertEquals(0.75, item.horasTrabajo, 0.001)
        // Nothing is left to migrate.
        assertTrue(migracion().estado.value.terminado)
    }

    /**
     * Builds a fresh view model each call and waits for loading to end, so every call re-reads the
     * stored catalogue.
     */
    private fun migracion(): MigracionCatalogoViewModel {
        val vm = MigracionCatalogoViewModel.Factory(app).create(MigracionCatalogoViewModel::class.java)
        vm.inicializar()
        esperar { !vm.estado.value.cargando }
        return vm
    }

}

/** One test a job of the catalogue, settings, profile and parts-diagram screens, through MainActivity. */
class CatalogoTest : PruebaDeApp() {

    /**
     * Items are created under the current tallerId before any screen opens, and ids come back in
     * argument order for destructuring.
     */
    private fun sembrar(vararg items: ItemCatalogo): List<String> =
        items.map { runBlocking { CatalogoRepository().crearItem(tallerId(), it, "uid") } }

    /**
     * !! makes a missing item fail the test.
     */
    private fun guardado(id: String) = runBlocking { CatalogoRepository().obtenerItem(tallerId(), id) }!!

    private fun taller() = runBlocking { PerfilTallerRepository().obtenerTaller(tallerId()) }!!

    /**
     * Polls the condition for up to 10,000 ms and fails the test on timeout.
     */
    private fun hasta(condicion: () -> Boolean) = app.waitUntil(10_000, condicion)

    /**
     * Waits until no node shows the text, which is how the tests check that something disappeared.
     */
    private fun noHay(texto: String) = hasta { app.onAllNodesWithText(texto).fetchSemanticsNodes().isEmpty() }

    @Test
    fun unCatalogoVacioCargaElCatalogoBase() {
        entrarConTallerNuevo()
        abrir("Catálogo")
        esperarTexto("Tu catálogo está vacío")
        app.onNodeWithText("Cargar catálogo base").performClick()
        esperarTexto("Cambio de aceite y filtro")
        // Every seed item must be stored, so the stored count equals the seed list's size.
        assertEquals(ItemsSemilla.obtenerSemillas().size, runBlocking { CatalogoRepository().contarItems(tallerId()) })
    }

    @Test
    fun buscarFiltrarVerPreciosPorTipoYMarcarFavorito() {
        entrarConTallerNuevo()
        // Only the first id is kept, because the favourite check needs it.
        val (purgar, _) = sembrar(
            ItemCatalogo(descripcion = "Purgar frenos", codigo = "F1", categoria = CategoriasItem.FRENOS,
                tipoCobro = ItemCatalogo.COBRO_POR_HORAS, horasTrabajo = 1.0),
            ItemCatalogo(descripcion = "Cambiar correa", codigo = "M1", categoria = CategoriasItem.MOTOR, precioFijo = 5000.0)
        )
        abrir("Catálogo")
        esperarTexto("Purgar frenos")
        // "corre" matches only "Cambiar correa".
        app.onNodeWithText("Buscar").performTextInput("corre")
        noHay("Purgar frenos")
        app.onNodeWithText("Buscar").performTextClearance()
        // The FRENOS chip leaves only the brake item.
        app.onNodeWithText(CategoriasItem.FRENOS).performClick()
        noHay("Cambiar correa")
        // Expanded, an hourly item shows its price for each vehicle type: 77.000 × 1,4 for an SUV.
        app.onNodeWithText("Purgar frenos").performClick()
        esperarTexto(formatearPrecio(77_000.0 * 1.4))
        app.onNodeWithContentDescription("Marcar favorito").performClick()
        // Waits until the favourite flag is stored before checking that the icon's description has
        // switched.
        hasta { guardado(purgar).favorito }
        app.onNodeWithContentDescription("Quitar de favoritos").assertExists()
    }

    @Test
    fun crearYEditarUnItemEligiendoTipoCategoriaYUnidad() {
        entrarConTallerNuevo()
        abrir("Catálogo")
        app.onNodeWithText("Nuevo ítem").performClick()
        // Saving an empty form must show the required-description error.
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("La descripción es obligatoria")

        app.onNodeWithText("Repuesto").performClick()
        app.onNodeWithText("Descripción").performTextInput("Bujía de iridio")
        // Index 0 is taken as the category dropdown and index 1 as the unit dropdown, following
        // the order of the "▾" nodes.
        app.onAllNodesWithText("▾")[0].performClick()
        app.onNodeWithText(CategoriasItem.ELECTRICO).performClick()
        app.onNodeWithText("Precio").performTextInput("1500")
        app.onAllNodesWithText("▾")[1].performScrollTo().performClick()
        app.onNodeWithText("kg").performClick()
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("Bujía de iridio")
        // single() also asserts that exactly one active item exists.
        val item = runBlocking { CatalogoRepository().listarItemsActivos(tallerId()) }.single()
        assertEquals(listOf(ItemCatalogo.TIPO_REPUESTO, CategoriasItem.ELECTRICO, "kg"), listOf(item.tipo, item.categoria, item.unidad))
        assertEquals(1500.0, item.precioFijo, 0.001)

        app.onNodeWithText("Bujía de iridio").performClick()
        app.onNodeWithText("Editar").performScrollTo().performClick()
        app.onNodeWithText("Descripción").performTextReplacement("Bujía de platino")
        app.onAllNodesWithText("▾")[1].performScrollTo().performClick()
        app.onNodeWithText("u").performClick()
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("Bujía de platino")
        val editado = guardado(item.id)
        assertEquals(listOf("Bujía de platino", "u"), listOf(editado.descripcion, editado.unidad))
    }

    @Test
    fun horasConDecimalesSeEscribenDeAUnCaracter() {
        entrarConTallerNuevo()
        abrir("Catálogo")
        app.onNodeWithText("Nuevo ítem").performClick()
        // Picks the unselected selectable node beside the "Por horas trabajadas" label, which
        // switches the item to hourly charging.
        app.onNode(isSelectable() and isNotSelected() and hasAnySibling(hasText("Por horas trabajadas"))).performScrollTo().performClick()
        app.onNodeWithText("Horas trabajadas").performScrollTo().performTextInput("1")
        app.onNodeWithText("Horas trabajadas").performTextInput(",")
        app.onNodeWithText("Horas trabajadas").performTextInput("5")
        // Typing "1", "," and "5" one at a time must yield 1.5 hours in the preview, with the
        // comma read as the decimal separator.
        esperarTexto("1.5 hs ×")
    }

    @Test
    fun borrarUnItemPideConfirmacion() {
        entrarConTallerNuevo()
        val (id) = sembrar(ItemCatalogo(descripcion = "Lavado de motor", precioFijo = 3000.0))
        abrir("Catálogo")
        esperarTexto("Lavado de motor")
        app.onNodeWithText("Lavado de motor").performClick()
        app.onNodeWithText("Borrar").performScrollTo().performClick()
        // Restricts the click to the Borrar inside the dialog, not the card's own button.
        app.onNode(hasText("Borrar") and hasAnyAncestor(isDialog())).performClick()
        noHay("Lavado de motor")
        // A deleted item is still readable but has activo set to false.
        assertFalse(guardado(id).activo)
    }

    @Test
    fun elValorHoraYLosMultiplicadoresCambianLosPreciosDelCatalogo() {
        entrarConTallerNuevo()
        sembrar(ItemCatalogo(descripcion = "Cambio de correa", tipoCobro = ItemCatalogo.COBRO_POR_HORAS, horasTrabajo = 2.0))
        abrir("Catálogo")
        // 2.0 h at the new workshop's rate gives 154,000, i.e. 77,000 per hour.
        esperarTexto(formatearPrecio(154_000.0))
        app.onNodeWithContentDescription("Configuración").performClick()
        esperarTexto("Valor hora")
        app.onNodeWithText("Valor hora").performTextReplacement("10000")
        app.onNodeWithText("SUV").performScrollTo().performTextReplacement("2")
        esperarTexto("Hay cambios sin guardar")
        // Unsaved changes outlive a visit to the migration screen.
        app.onNodeWithText("Migrar catálogo a precio unitario").performScrollTo().performClick()
        noHay("Valor hora")
        app.onNodeWithText("Volver").performClick()
        esperarTexto("Hay cambios sin guardar")
        app.onNodeWithText("Guardar").performScrollTo().performClick()
        noHay("Hay cambios sin guardar")
        // Only the hourly rate is read back, and it must be the saved 10,000.
        assertEquals(10_000.0, runBlocking { ConfigTallerRepository().obtenerValorHora(tallerId()) }, 0.001)
        // Restoring the defaults shows them at once (unsaved).
        app.onNodeWithText("Restaurar valores por defecto").performScrollTo().performClick()
        esperarTexto("1.4")

        app.onNodeWithText("Volver").performClick()
        // The restore was never saved, so the list shows 2 h × 10,000 = 20,000.
        esperarTexto(formatearPrecio(20_000.0))
        app.onNodeWithText("Cambio de correa").performClick()
        // Expanded, the SUV price is 20,000 × the saved multiplier 2 = 40,000.
        esperarTexto(formatearPrecio(40_000.0))
    }

    @Test
    fun migrarElCatalogoAPrecioUnitario() {
        entrarConTallerNuevo()
        val (id) = sembrar(ItemCatalogo(descripcion = "Aceite bidón 4 litros", precioFijo = 20_000.0))
        abrir("Configuración")
        abrir("Migrar catálogo a precio unitario")
        esperarTexto("Aceite bidón 4 litros")
        // ÷4 turns 20,000 into 5,000.
        app.onNodeWithText("÷4").performClick()
        esperarTexto("→ ${formatearPrecio(5_000.0)}")
        app.onNodeWithText("Guardar todos").performClick()
        esperarTexto("No quedan ítems por migrar")
        val item = guardado(id)
        assertTrue(item.esPrecioUnitario)
        assertEquals(5_000.0, item.precioFijo, 0.001)
    }

    @Test
    fun editarYGuardarElPerfilDelTaller() {
        entrarConTallerNuevo("Taller Perfil")
        abrir("Perfil del taller")
        esperarTexto("Taller Perfil")
        app.onNodeWithText("Ciudad").performTextReplacement("Rosario")
        // The profile has a single "▾" dropdown, whose Monotributo option is stored as
        // Taller.IVA_MONOTRIBUTO.
        app.onNodeWithText("▾").performScrollTo().performClick()
        app.onNodeWithText("Monotributo").performClick()
        esperarTexto("Hay cambios sin guardar")
        app.onNodeWithText("Guardar").performScrollTo().performClick()
        noHay("Hay cambios sin guardar")
        assertEquals(listOf("Rosario", Taller.IVA_MONOTRIBUTO), taller().let { listOf(it.ciudad, it.condicionIva) })
    }

    @Test
    fun subirYQuitarElLogo() {
        entrarConTallerNuevo()
        abrir("Perfil del taller")
        esperarTexto("Subir logo")
        app.onNodeWithText("Subir logo").performClick()
        val actividad = shadowOf(app.activity)
        // Robolectric records startActivityForResult, so the picker's intent can be inspected and
        // answered.
        val pedido = actividad.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        val imagen = File.createTempFile("logo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Delivers RESULT_OK with a temp file's Uri, as if the picker had returned that file.
        actividad.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(imagen)))
        esperarTexto("Quitar logo")
        assertTrue(taller().logoUrl.isNotBlank())
        app.onNodeWithContentDescription("Logo del taller").assertExists()

        app.onNodeWithText("Quitar logo").performClick()
        esperarTexto("Subir logo")
        // Removing the logo stores an empty logoUrl.
        assertEquals("", taller().logoUrl)
    }

    @Test
    fun diagramasPorSistema() {
        entrarConTallerNuevo()
        val imagen = runBlocking {
            // Three bytes are uploaded to Storage and the download URL becomes the frame piece's
            // imagenUrl.
            val ref = Firebase.storage.reference.child("piezas/pinza.png")
            ref.putBytes(byteArrayOf(1, 2, 3)).await()
            ref.downloadUrl.await().toString()
        }
        val piezas = Firebase.firestore.collection("catalogo_piezas")
        runBlocking {
            // Pieces go to the top-level catalogo_piezas collection, not under the workshop.
            piezas.add(PiezaCatalogo(titulo = "Pinza de freno Gol Trend", sistema = PiezaCatalogo.SISTEMA_FRENOS, imagenUrl = imagen)).await()
            piezas.add(PiezaCatalogo(titulo = "Tapa de cilindros Corsa", sistema = PiezaCatalogo.SISTEMA_MOTOR)).await()
        }
        abrir("Catálogo de piezas")
        esperarTexto("Tapa de cilindros Corsa")
        // The piece with an image is found by a content description equal to its title.
        app.onNodeWithContentDescription("Pinza de freno Gol Trend").assertExists()
        // Clicks the first of the nodes carrying the brake system label.
        app.onAllNodesWithText("🛑 Frenos")[0].performClick()
        noHay("Tapa de cilindros Corsa")
        app.onNodeWithText("Pinza de freno Gol Trend").assertExists()
    }
}
