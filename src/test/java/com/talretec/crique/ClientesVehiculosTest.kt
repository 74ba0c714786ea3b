/*
 * Exercises the client and vehicle screens through the running activity. Data is seeded with
 * ClienteRepository and VehiculoRepository under the signed-in workshop's id, and the tests check
 * both the rendered labels and what the repositories read back. A second class drives
 * ClientesViewModel and VehiculosViewModel directly against a workshop made by tallerNuevo. It
 * covers the search filter, the per-client counter kept in cantidadVehiculos, the soft delete of a
 * client, and switching the vehicle list from one client to another.
 */
package com.talretec.crique

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** Clients and vehicles as a user works them, through MainActivity. */
class ClientesVehiculosTest : PruebaDeApp() {
    /**
     * Creates a client with the fixed surname Gómez and returns the id from crearCliente;
     * abrirCliente and the label checks rely on that surname.
     */
    private fun cliente(nombre: String) =
        runBlocking { ClienteRepository().crearCliente(tallerId(), Cliente(nombre = nombre, apellido = "Gómez"), "u") }

    /**
     * The default plate is AA111AA; tests that need a second vehicle pass another plate.
     */
    private fun vehiculo(clienteId: String, patente: String = "AA111AA") = runBlocking {
        VehiculoRepository().crearVehiculo(tallerId(), Vehiculo(clienteId = clienteId, patente = patente, marca = "Fiat", modelo = "Cronos"), "u")
    }

    /**
     * Opens the client list, waits for the full name and taps it. The "Vehículos" heading marks
     * that the detail has loaded.
     */
    private fun abrirCliente(nombre: String) {
        abrir("Clientes")
        esperarTexto("$nombre Gómez")
        app.onNodeWithText("$nombre Gómez").performClick()
        esperarTexto("Vehículos")
    }

    @Test
    fun listarYBuscarClientes() {
        entrarConTallerNuevo()
        cliente("Ana")
        cliente("Beto")
        abrir("Clientes")
        esperarTexto("Beto Gómez")
        // The lowercase "ana" still finds Ana Gómez and hides Beto, so the on-screen search
        // ignores case.
        app.onNodeWithText("Buscar cliente").performTextInput("ana")
        esperarTexto("Ana Gómez")
        app.onNodeWithText("Beto Gómez").assertDoesNotExist()
    }

    @Test
    fun crearClienteYSinNombreMuestraElError() {
        entrarConTallerNuevo()
        abrir("Clientes")
        app.onNodeWithContentDescription("Nuevo cliente").performClick()
        // Saving with both name fields empty shows the error and writes nothing: the workshop's
        // active clients are still an empty list.
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("Nombre o apellido es obligatorio")
        assertTrue(runBlocking { ClienteRepository().listarClientesActivos(tallerId()) }.isEmpty())

        app.onNodeWithText("Nombre").performTextInput("Ana")
        app.onNodeWithText("Apellido").performTextInput("Gómez")
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("Ana Gómez")
        // A new client is listed with its counter at zero.
        esperarTexto("0 vehículo(s)")
    }

    @Test
    fun editarCliente() {
        entrarConTallerNuevo()
        val id = cliente("Ana")
        vehiculo(id)
        vehiculo(id, "BB222BB")
        abrirCliente("Ana")
        // A vehicle deleted on the detail first: the edit saves the count as it is stored now.
        app.onNodeWithContentDescription("Borrar BB222BB").performClick()
        app.onNodeWithText("Borrar").performClick()
        fun guardado() = runBlocking { ClienteRepository().obtenerCliente(tallerId(), id)!! }
        // Waits until the stored counter drops from 2 to 1, so the edit form is opened only after
        // the deletion is saved.
        esperarUI { guardado().cantidadVehiculos == 1 }
        app.onNodeWithContentDescription("Editar cliente").performClick()
        app.onNodeWithText("Nombre").performTextReplacement("Ana María")
        app.onNodeWithText("Guardar").performClick()
        esperarTexto("Ana María Gómez")
        // The edit keeps 1. Had the form saved the count it held before the deletion, this would
        // read 2.
        assertEquals(1, guardado().cantidadVehiculos)
    }

    @Test
    fun borrarCliente() {
        entrarConTallerNuevo()
        cliente("Ana")
        abrir("Clientes")
        esperarTexto("Ana Gómez")
        // Each row's delete button is described with the client's full name.
        app.onNodeWithContentDescription("Borrar Ana Gómez").performClick()
        app.onNodeWithText("Borrar").performClick()
        esperarTexto("Todavía no hay clientes")
    }

    @Test
    fun verClienteConSusVehiculos() {
        entrarConTallerNuevo()
        vehiculo(cliente("Ana"))
        abrirCliente("Ana")
        esperarTexto("AA111AA · Fiat Cronos")
    }

    @Test
    fun agregarVehiculoDetectaElTipo() {
        entrarConTallerNuevo()
        cliente("Ana")
        abrirCliente("Ana")
        app.onNodeWithText("Agregar vehículo").performClick()
        // The plate is typed in lowercase and later listed as AB123CD, so it is upper-cased on
        // save.
        app.onNodeWithText("Patente").performTextInput("ab123cd")
        app.onNodeWithText("Marca").performTextInput("Toyota")
        app.onNodeWithText("Modelo").performTextInput("Hilux")
        // The vehicle type is detected from the brand and model just typed, before anything is
        // saved.
        esperarTexto("Pickup / camioneta 4x4")
        // A picked day shows as that day west of UTC, where the picker's midnight UTC is the day before.
        val zona = TimeZone.getDefault()
        // The default zone is restored in finally, so a failure here can't leave other tests
        // running in Buenos Aires time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"))
        try {
            // The clickable node inside the "Vencimiento VTV" field opens the date picker; it sits
            // low in the form, hence the scroll.
            app.onNode(hasClickAction() and hasAnyAncestor(hasText("Vencimiento VTV"))).performScrollTo().performClick()
            app.onNodeWithContentDescription("Switch to text input mode").performClick()
            // The dialog's text field takes digits only. 03152027 reads month first, as the
            // expected 15/03/2027 shows.
            app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("03152027")
            app.onNodeWithText("OK").performClick()
            esperarTexto("15/03/2027")
            app.onNodeWithText("Guardar").performClick()
            esperarTexto("AB123CD · Toyota Hilux")
            app.onNodeWithText("VTV: 15/03/2027").assertExists()
        } finally {
            TimeZone.setDefault(zona)
        }
    }

    @Test
    fun editarVehiculo() {
        entrarConTallerNuevo()
        vehiculo(cliente("Ana"))
        abrirCliente("Ana")
        app.onNodeWithText("AA111AA · Fiat Cronos").performClick()
        // Color sits below the visible part of the form, so it is scrolled into view before
        // typing.
        app.onNodeWithText("Color").performScrollTo().performTextInput("Rojo")
        app.onNodeWithText("Guardar").performClick()
        // The row shows the type detected for Fiat Cronos ("Auto chico") followed by the new
        // color.
        esperarTexto("Auto chico · Rojo")
    }

    @Test
    fun borrarVehiculo() {
        entrarConTallerNuevo()
        vehiculo(cliente("Ana"))
        abrirCliente("Ana")
        app.onNodeWithContentDescription("Borrar AA111AA").performClick()
        app.onNodeWithText("Borrar").performClick()
        esperarTexto("Sin vehículos")
    }
}

/** The rules the client and vehicle screens rest on: the search filter and the vehicle counter. */
@RunWith(RobolectricTestRunner::class)
class ClientesVehiculosReglasTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun laBusquedaIgnoraMayusculasYMiraDocumentos() {
        val taller = tallerNuevo("busqueda.clientes@crique.test")
        runBlocking {
            ClienteRepository().crearCliente(taller, Cliente(nombre = "Ana", apellido = "Pérez"), "u")
            ClienteRepository().crearCliente(taller, Cliente(esEmpresa = true, razonSocial = "Transportes Sur", cuitCuil = "30712345"), "u")
        }
        val vm = ClientesViewModel.Factory(app).create(ClientesViewModel::class.java)
        vm.inicializar()
        esperar { vm.estado.value.clientes.size == 2 }

        // Surrounding spaces and mixed case are ignored: "  aNA " matches Ana Pérez only.
        vm.actualizarBusqueda("  aNA ")
        assertEquals(listOf("Ana Pérez"), vm.clientesFiltrados().map { it.nombreCompleto })
        // "3071" occurs in the company's cuitCuil 30712345. The company's nombreCompleto is its
        // razonSocial.
        vm.actualizarBusqueda("3071")
        assertEquals(listOf("Transportes Sur"), vm.clientesFiltrados().map { it.nombreCompleto })
        // A query of only spaces filters nothing: both clients come back.
        vm.actualizarBusqueda(" ")
        assertEquals(2, vm.clientesFiltrados().size)
    }

    @Test
    fun elContadorDeVehiculosSigueAltasYBajasYBorrarElClienteApagaTodo() {
        val taller = tallerNuevo("contador.vehiculos@crique.test")
        val clientes = ClienteRepository()
        val vehiculos = VehiculoRepository()
        val clienteId = runBlocking { clientes.crearCliente(taller, Cliente(nombre = "Ana"), "u") }
        fun cliente() = runBlocking { clientes.obtenerCliente(taller, clienteId)!! }
        runBlocking {
            for (patente in listOf("AA111AA", "BB222BB")) {
                vehiculos.crearVehiculo(taller, Vehiculo(clienteId = clienteId, patente = patente, marca = "Fiat", modelo = "Cronos"), "u")
            }
        }
        // Each crearVehiculo raised the client's counter, so two vehicles give 2.
        assertEquals(2, cliente().cantidadVehiculos)

        val vm = VehiculosViewModel.Factory(app).create(VehiculosViewModel::class.java)
        vm.inicializar(clienteId)
        esperar { vm.estado.value.vehiculos.size == 2 }
        // Deleting through the view model lowers the stored counter to 1, not just the list on
        // screen.
        vm.borrarVehiculo(vm.estado.value.vehiculos.first())
        esperar { vm.estado.value.vehiculos.size == 1 }
        assertEquals(1, cliente().cantidadVehiculos)

        // Deleting the client is soft: the document stays readable with activo false, its counter
        // drops to 0, and no active vehicles remain listed for it.
        runBlocking { clientes.borrarCliente(taller, clienteId) }
        assertFalse(cliente().activo)
        assertEquals(0, cliente().cantidadVehiculos)
        assertTrue(runBlocking { vehiculos.listarVehiculosActivos(taller, clienteId) }.isEmpty())
    }

    @Test
    fun alAbrirOtroClienteSoloSeVenSusVehiculos() {
        val taller = tallerNuevo("dos.clientes@crique.test")
        // The two ids come back in list order, Ana first, and are destructured into ana and beto.
        val (ana, beto) = runBlocking { listOf("Ana", "Beto").map { ClienteRepository().crearCliente(taller, Cliente(nombre = it), "u") } }
        val vm = VehiculosViewModel.Factory(app).create(VehiculosViewModel::class.java)
        vm.inicializar(ana)
        esperar { vm.estado.value.cliente?.nombre == "Ana" }
        // The same view model is initialized a second time. The wait requires Beto loaded and
        // cargando false before the write below.
        vm.inicializar(beto)
        esperar { vm.estado.value.cliente?.nombre == "Beto" && !vm.estado.value.cargando }
        // Another device adds a vehicle to Ana's: Beto's list stays his own.
        runBlocking { VehiculoRepository().crearVehiculo(taller, Vehiculo(clienteId = ana, patente = "AA111AA"), "u") }
        // Runs the pending main-looper work, so any listener update caused by the write is
        // delivered before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // Empty: Ana's new vehicle did not reach the state now showing Beto.
        assertEquals(emptyList<Vehiculo>(), vm.estado.value.vehiculos)
    }
}
