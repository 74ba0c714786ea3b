package com.talretec.crique

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Base of the UI tests: MainActivity as the app starts it, on a device without the framework
 * credential service (so the sign-in stand-in answers) and with no session left by another test.
 */
@RunWith(AndroidJUnit4::class)
abstract class PruebaDeApp {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            Firebase.auth.signOut()
            // FileProvider caches each authority's roots in a static map; every test has its own cache dir.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            antesDeAbrir()
        }
        override fun after() = despuesDeCerrar()
    }).around(app)

    /** Runs before MainActivity starts. */
    open fun antesDeAbrir() {}
    open fun despuesDeCerrar() {}

    /** A new account signs in, creates its workshop in onboarding and skips the tutorial. */
    fun entrarConTallerNuevo(nombreTaller: String = "Taller de prueba"): String {
        val email = "taller${System.nanoTime()}@crique.test"
        System.setProperty("crique.cuenta", email)
        esperarTexto("Ingresar con Google")
        app.onNodeWithText("Ingresar con Google").performClick()
        esperarTexto("Nombre del taller *")
        app.onNodeWithText("Nombre del taller *").performTextInput(nombreTaller)
        repeat(2) { app.onNodeWithText("Siguiente").performClick() }
        app.onNodeWithText("Crear taller").performClick()
        esperarTexto("Saltar")
        app.onNodeWithText("Saltar").performClick()
        esperarTexto("Secciones")
        return email
    }

    fun abrir(titulo: String) {
        app.onNodeWithText(titulo).performScrollTo().performClick()
    }

    fun esperarTexto(texto: String) = esperarUI {
        app.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for [condicion] while Compose frames and the main looper run, pausing between checks so
     * that work on other threads (Dispatchers.IO, which effects resume on under the test dispatcher)
     * gets to finish, and handing state written there to the composition.
     */
    fun esperarUI(condicion: () -> Boolean) = esperar { Snapshot.sendApplyNotifications(); app.waitForIdle(); condicion() }

    fun tallerId(): String = runBlocking {
        val usuario = Firebase.auth.currentUser!!
        val resultado = AuthRepository(app.activity).resolverTallerDelUsuario(usuario.uid, usuario.email ?: "")
        (resultado as ResultadoResolucion.DuenoExistente).taller.id
    }
}

/** Runs the main looper (where ViewModels and snapshot listeners deliver) until [condicion] holds; UI tests use esperarUI. */
fun esperar(segundos: Int = 10, condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + segundos * 1000L
    while (!condicion()) {
        check(System.currentTimeMillis() < limite) { "la condición no se cumplió a tiempo" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Signs in [email] (a fresh account), creates its workshop through the app's ViewModels and returns its id. */
fun tallerNuevo(email: String): String {
    val app = ApplicationProvider.getApplicationContext<Application>()
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    Firebase.auth.signOut()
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
