package com.talretec.crique

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.Date

/** The data layer on the stand-ins: sign-in, resolving the workshop, creating it, access, listeners. */
@RunWith(RobolectricTestRunner::class)
class SesionYDatosTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun dispositivoSinServicioDeCredenciales() =
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    @Test
    fun usuarioNuevoSinTallerLoCreaYVuelveComoDueno() {
        assertEquals(AuthEstado.NecesitaOnboarding, ingresar("dueno.nuevo@crique.test").estado.value)

        val onboarding = crear<OnboardingViewModel>(OnboardingViewModel.Factory(app))
        onboarding.actualizarNombreTaller("Taller Sur")
        var creado = false
        onboarding.crearTaller { creado = true }
        esperar { creado }

        val estado = ingresar("dueno.nuevo@crique.test").estado.value as AuthEstado.LoginExitoso
        assertEquals("Taller Sur", estado.taller.nombre)
        assertEquals(Taller.PLAN_TRIAL, estado.taller.plan)
        assertNotNull(estado.taller.fechaAlta)
        assertEquals(7, estado.taller.diasRestantesTrial())
    }

    @Test
    fun tallerSinNombreNoSeCrea() {
        ingresar("sin.nombre@crique.test")
        val onboarding = crear<OnboardingViewModel>(OnboardingViewModel.Factory(app))
        onboarding.crearTaller { error("no debía crearse") }
        assertEquals("El nombre del taller es obligatorio", onboarding.estado.value.errorMensaje)
    }

    @Test
    fun accesoSegunPruebaYPlan() {
        val email = "cualquiera@crique.test"
        assertTrue(Taller(plan = Taller.PLAN_TRIAL, fechaAlta = haceDias(1)).tieneAcceso(email))
        assertFalse(Taller(plan = Taller.PLAN_TRIAL, fechaAlta = haceDias(8)).tieneAcceso(email))
        assertFalse(Taller(plan = Taller.PLAN_MENSUAL, fechaVencimientoPlan = haceDias(1)).tieneAcceso(email))
        assertTrue(Taller(plan = Taller.PLAN_ANUAL, fechaVencimientoPlan = haceDias(-30)).tieneAcceso(email))
    }

    @Test
    fun unListenerVeLaEscritura() {
        val repo = ClienteRepository()
        val vistos = mutableListOf<List<Cliente>>()
        val escucha = CoroutineScope(Dispatchers.Unconfined).launch {
            repo.observarClientes("taller-escucha").collect { vistos += it }
        }
        esperar { vistos.isNotEmpty() }
        runBlocking { repo.crearCliente("taller-escucha", Cliente(nombre = "Ana"), "uid-1") }
        esperar { vistos.last().map { it.nombre } == listOf("Ana") }
        escucha.cancel()
    }

    private fun ingresar(email: String): AuthViewModel {
        System.setProperty("crique.cuenta", email)
        val vm = crear<AuthViewModel>(AuthViewModel.Factory(app))
        vm.iniciarSesionConGoogle()
        esperar { vm.estado.value !is AuthEstado.Cargando && vm.estado.value !is AuthEstado.Idle }
        return vm
    }

    private inline fun <reified T : ViewModel> crear(factory: androidx.lifecycle.ViewModelProvider.Factory): T =
        factory.create(T::class.java)

    private fun haceDias(dias: Int) = Timestamp(Date(System.currentTimeMillis() - dias * 86_400_000L))
}

/** Runs the main looper (where ViewModels and snapshot listeners deliver) until [condicion] holds. */
fun esperar(segundos: Int = 10, condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + segundos * 1000L
    while (!condicion()) {
        check(System.currentTimeMillis() < limite) { "la condición no se cumplió a tiempo" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
