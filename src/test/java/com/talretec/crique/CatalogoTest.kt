package com.talretec.crique

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/** The pricing and migration rules the catalogue rests on. */
@RunWith(RobolectricTestRunner::class)
class CatalogoReglasTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun dispositivoSinServicioDeCredenciales() =
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    /** As the catalogue shows a price for a vehicle type: hourly rate × the type's multiplier. */
    @Test
    fun precioPorHorasSigueValorHoraYMultiplicador() {
        val multis = TipoVehiculo.MULTIPLICADORES_DEFAULT
        val porHoras = ItemCatalogo(tipoCobro = ItemCatalogo.COBRO_POR_HORAS, horasTrabajo = 2.5, precioFijo = 999.0)
        assertEquals(25_000.0, porHoras.calcularPrecio(10_000.0 * multis.getValue(TipoVehiculo.AUTO_CHICO)), 0.001)
        assertEquals(35_000.0, porHoras.calcularPrecio(10_000.0 * multis.getValue(TipoVehiculo.SUV)), 0.001)
        // A fixed price, or any unknown charge mode, ignores the rate and the multiplier.
        val fijo = ItemCatalogo(tipoCobro = ItemCatalogo.COBRO_PRECIO_FIJO, precioFijo = 8_000.0, horasTrabajo = 3.0)
        assertEquals(8_000.0, fijo.calcularPrecio(10_000.0 * multis.getValue(TipoVehiculo.CAMION)), 0.001)
        assertEquals(8_000.0, fijo.copy(tipoCobro = "otro").calcularPrecio(10_000.0), 0.001)
    }

    @Test
    fun migracionDivideLoOriginalYGuardaComoPrecioUnitario() {
        val tallerId = entrarConTaller("migracion.reglas@crique.test")
        val repo = CatalogoRepository()
        val bulto = runBlocking { repo.crearItem(tallerId, ItemCatalogo(descripcion = "Aceite x4", precioFijo = 1000.0, horasTrabajo = 3.0), "uid") }
        runBlocking { repo.crearItem(tallerId, ItemCatalogo(descripcion = "Filtro", precioFijo = 50.0, esPrecioUnitario = true), "uid") }

        val vm = migracion()
        // Only the item priced per bundle is offered.
        assertEquals(listOf("Aceite x4"), vm.estado.value.filas.map { it.item.descripcion })
        vm.cambiarDivisor(bulto, 2)
        vm.cambiarDivisor(bulto, 4)
        vm.cambiarDivisor(bulto, 3) // not 1, 2 or 4: ignored
        val fila = vm.estado.value.filas.single()
        assertEquals(4, fila.divisor)
        assertEquals(250.0, fila.precioNuevo, 0.001)
        assertEquals(0.75, fila.horasNuevas, 0.001)

        var guardado = false
        vm.guardarTodos { guardado = true }
        esperar { guardado }
        val item = runBlocking { repo.obtenerItem(tallerId, bulto) }!!
        assertTrue(item.esPrecioUnitario)
        assertEquals(250.0, item.precioFijo, 0.001)
        assertEquals(0.75, item.horasTrabajo, 0.001)
        // Nothing is left to migrate.
        assertTrue(migracion().estado.value.terminado)
    }

    private fun migracion(): MigracionCatalogoViewModel {
        val vm = MigracionCatalogoViewModel.Factory(app).create(MigracionCatalogoViewModel::class.java)
        vm.inicializar()
        esperar { !vm.estado.value.cargando }
        return vm
    }

    /** Signs in a new account and creates its workshop, as SesionYDatosTest does; returns its id. */
    private fun entrarConTaller(email: String): String {
        System.setProperty("crique.cuenta", email)
        val primera = AuthViewModel.Factory(app).create(AuthViewModel::class.java)
        primera.iniciarSesionConGoogle()
        esperar { primera.estado.value == AuthEstado.NecesitaOnboarding }
        val onboarding = OnboardingViewModel.Factory(app).create(OnboardingViewModel::class.java)
        onboarding.actualizarNombreTaller("Taller Migración")
        var creado = false
        onboarding.crearTaller { creado = true }
        esperar { creado }
        val auth = AuthViewModel.Factory(app).create(AuthViewModel::class.java)
        auth.iniciarSesionConGoogle()
        esperar { auth.estado.value is AuthEstado.LoginExitoso }
        return (auth.estado.value as AuthEstado.LoginExitoso).taller.id
    }
}
