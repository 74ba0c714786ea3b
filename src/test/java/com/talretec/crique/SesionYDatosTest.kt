/*
 * Checks the data layer under Robolectric: Google sign-in for an address chosen by a system
 * property, resolving or creating a user's workshop, trial and plan access, the plan banner and a
 * client listener. ingresar signs in and waits for AuthViewModel to settle, so a test can sign in,
 * change data, then sign in again with the same address and see the change.
 */
package com.talretec.crique

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import java.util.Date

/** The data layer on the stand-ins: sign-in, resolving the workshop, creating it, access, listeners. */
@RunWith(RobolectricTestRunner::class)
class SesionYDatosTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Before each test the platform credential service is marked unavailable, so sign-in cannot go
     * through it.
     */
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
        // crearTaller reports success only through its callback, so the test waits on that flag.
        esperar { creado }

        // The second sign-in must find the workshop just created, and a trial created now still
        // has all 7 days.
        val estado = ingresar("dueno.nuevo@crique.test").estado.value as AuthEstado.LoginExitoso
        assertEquals("Taller Sur", estado.taller.nombre)
        assertEquals(Taller.PLAN_TRIAL, estado.taller.plan)
        assertNotNull(estado.taller.fechaAlta)
        assertEquals(7, estado.taller.diasRestantesTrial())
    }

    @Test
    fun unaInvitacionResuelveAlTallerDeQuienInvito() = runBlocking {
        val repo = AuthRepository(app)
        val email = "invitado.${System.nanoTime()}@crique.test"
        // The nanoTime suffix keeps the address unused, so resolution first finds no workshop.
        assertEquals(ResultadoResolucion.SinTaller, repo.resolverTallerDelUsuario("uid-$email", email))

        val dueno = "dueno-$email"
        val tallerId = Firebase.firestore.collection("talleres").add(Taller(duenoUid = dueno, nombre = "Taller Sur")).await().id
        // The invitation is keyed by the invited address, and its invitadoPor equals the
        // workshop's duenoUid, the only link between the two documents; resolution must return
        // that workshop with the invited role.
        Firebase.firestore.collection("invitaciones").document(email).set(mapOf("rol" to Roles.MECANICO, "invitadoPor" to dueno)).await()
        val invitacion = repo.resolverTallerDelUsuario("uid-$email", email) as ResultadoResolucion.InvitacionPendiente
        assertEquals(tallerId to Roles.MECANICO, invitacion.taller.id to invitacion.rol)
    }

    @Test
    fun tallerSinNombreNoSeCrea() {
        ingresar("sin.nombre@crique.test")
        val onboarding = crear<OnboardingViewModel>(OnboardingViewModel.Factory(app))
        // With no name entered, creation must fail with the message and never call back.
        onboarding.crearTaller { error("no debía crearse") }
        assertEquals("El nombre del taller es obligatorio", onboarding.estado.value.errorMensaje)
    }

    @Test
    fun accesoSegunPruebaYPlan() {
        val email = "cualquiera@crique.test"
        // Trial access goes by the age of fechaAlta: 1 day passes, 8 days fails. Paid plans go by
        // fechaVencimientoPlan: expired yesterday fails, due 30 days ahead passes.
        assertTrue(Taller(plan = Taller.PLAN_TRIAL, fechaAlta = haceDias(1)).tieneAcceso(email))
        assertFalse(Taller(plan = Taller.PLAN_TRIAL, fechaAlta = haceDias(8)).tieneAcceso(email))
        assertFalse(Taller(plan = Taller.PLAN_MENSUAL, fechaVencimientoPlan = haceDias(1)).tieneAcceso(email))
        assertTrue(Taller(plan = Taller.PLAN_ANUAL, fechaVencimientoPlan = haceDias(-30)).tieneAcceso(email))
    }

    @Test
    fun unaSesionActivaSeRetomaAlCrearElViewModel() {
        ingresar("sesion.activa@crique.test")
        val alAbrir = crear<AuthViewModel>(AuthViewModel.Factory(app))
        esperar { alAbrir.estado.value !is AuthEstado.Cargando && alAbrir.estado.value !is AuthEstado.Idle }
        assertEquals(AuthEstado.NecesitaOnboarding, alAbrir.estado.value)
    }

    @Test
    fun bannerSegunPlanYDias() {
        val email = "cualquiera@crique.test"
        // A trial started today shows 7 days and is not urgent, while one started 5 days ago is
        // urgent. A monthly plan due in 3 days is urgent, one due in 30 days gives null, and a
        // premium address never gets a banner.
        val prueba = calcularBanner(Taller(plan = Taller.PLAN_TRIAL, fechaAlta = haceDias(0)), email)!!
        assertEquals("Te quedan 7 día(s) de prueba gratis." to false, prueba.mensaje to prueba.urgente)
        assertTrue(calcularBanner(Taller(plan = Taller.PLAN_TRIAL, fechaAlta = haceDias(5)), email)!!.urgente)
        assertTrue(calcularBanner(Taller(plan = Taller.PLAN_MENSUAL, fechaVencimientoPlan = haceDias(-3)), email)!!.urgente)
        assertEquals(null, calcularBanner(Taller(plan = Taller.PLAN_MENSUAL, fechaVencimientoPlan = haceDias(-30)), email))
        assertEquals(null, calcularBanner(Taller(plan = Taller.PLAN_TRIAL, fechaAlta = haceDias(5)), Taller.EMAILS_PREMIUM[0]))
    }

    @Test
    fun unListenerVeLaEscritura() {
        val repo = ClienteRepository()
        val vistos = mutableListOf<List<Cliente>>()
        // Unconfined starts collecting at once. Waiting for the first list, which is sent on
        // registration, puts the listener in place before the write, so the later list proves that
        // the write reached it.
        val escucha = CoroutineScope(Dispatchers.Unconfined).launch {
            repo.observarClientes("taller-escucha").collect { vistos += it }
        }
        esperar { vistos.isNotEmpty() }
        runBlocking { repo.crearCliente("taller-escucha", Cliente(nombre = "Ana"), "uid-1") }
        esperar { vistos.last().map { it.nombre } == listOf("Ana") }
        escucha.cancel()
    }

    private fun ingresar(email: String): AuthViewModel {
        // crique.cuenta names the account that the next sign-in returns.
        System.setProperty("crique.cuenta", email)
        val vm = crear<AuthViewModel>(AuthViewModel.Factory(app))
        vm.iniciarSesionConGoogle()
        // Any state other than Cargando or Idle is taken as the outcome of this sign-in.
        esperar { vm.estado.value !is AuthEstado.Cargando && vm.estado.value !is AuthEstado.Idle }
        return vm
    }

    private inline fun <reified T : ViewModel> crear(factory: androidx.lifecycle.ViewModelProvider.Factory): T =
        factory.create(T::class.java)

    /**
     * Gives a timestamp dias days before now. A negative dias gives a future date, so
     * haceDias(-30) is 30 days ahead.
     */
    private fun haceDias(dias: Int) = Timestamp(Date(System.currentTimeMillis() - dias * 86_400_000L))
}
