package com.talretec.crique

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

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

        vm.actualizarBusqueda("  aNA ")
        assertEquals(listOf("Ana Pérez"), vm.clientesFiltrados().map { it.nombreCompleto })
        vm.actualizarBusqueda("3071")
        assertEquals(listOf("Transportes Sur"), vm.clientesFiltrados().map { it.nombreCompleto })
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
        assertEquals(2, cliente().cantidadVehiculos)

        val vm = VehiculosViewModel.Factory(app).create(VehiculosViewModel::class.java)
        vm.inicializar(clienteId)
        esperar { vm.estado.value.vehiculos.size == 2 }
        vm.borrarVehiculo(vm.estado.value.vehiculos.first())
        esperar { vm.estado.value.vehiculos.size == 1 }
        assertEquals(1, cliente().cantidadVehiculos)

        runBlocking { clientes.borrarCliente(taller, clienteId) }
        assertFalse(cliente().activo)
        assertEquals(0, cliente().cantidadVehiculos)
        assertTrue(runBlocking { vehiculos.listarVehiculosActivos(taller, clienteId) }.isEmpty())
    }
}

/** Signs in [email] (a fresh account), creates its workshop through the app's ViewModels and returns its id. */
fun tallerNuevo(email: String): String {
    val app = ApplicationProvider.getApplicationContext<Application>()
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    System.setProperty("crique.cuenta", email)
    val auth = AuthViewModel.Factory(app).create(AuthViewModel::class.java)
    auth.iniciarSesionConGoogle()
    esperar { auth.estado.value == AuthEstado.NecesitaOnboarding }
    val onboarding = OnboardingViewModel.Factory(app).create(OnboardingViewModel::class.java)
    onboarding.actualizarNombreTaller("Taller de $email")
    var creado = false
    onboarding.crearTaller { creado = true }
    esperar { creado }
    val repo = AuthRepository(app)
    val usuario = repo.getCurrentUser()!!
    val resolucion = runBlocking { repo.resolverTallerDelUsuario(usuario.uid, email) }
    return (resolucion as ResultadoResolucion.DuenoExistente).taller.id
}
