/*
 * Walks the app's entry path through the running activity. It covers sign-in with the account
 * chosen in the crique.cuenta system property, creating or joining a workshop, and the dashboard
 * with its trial, plan and subscription screens. Workshop and invitation documents are written
 * straight to Firestore when a test needs a state the UI can't reach quickly, such as a pending
 * invitation or an expired trial.
 */
package com.talretec.crique

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The path every user takes: start, sign-in, onboarding, tutorial, dashboard, subscription, sign-out. */
class InicioTest : PruebaDeApp() {

    @Test
    fun cuentaNuevaCreaSuTallerYLlegaAlDashboardConLaPrueba() {
        entrarConTallerNuevo("Taller Norte")
        esperarTexto("Taller Norte")
        // A new workshop starts with 7 trial days left.
        app.onNodeWithText("Te quedan 7 día(s) de prueba gratis.").assertExists()
        // The owner sees the financial reports entry; the invited mechanic below must not.
        app.onNodeWithText("Reportes financieros").assertExists()
        // Back on the dashboard leaves the app: no login is left under it.
        assertFalse(app.activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun cerrarSesionYVolverAEntrarVaDirectoAlDashboard() {
        entrarConTallerNuevo("Taller Oeste")
        // After signing out, signing in again with the same account skips onboarding and lands on
        // the existing workshop.
        app.onNodeWithContentDescription("Cerrar sesión").performClick()
        esperarTexto("Ingresar con Google")
        assertNull(Firebase.auth.currentUser)
        app.onNodeWithText("Ingresar con Google").performClick()
        esperarTexto("Taller Oeste")
        app.onNodeWithText("Secciones").assertExists()
    }

    @Test
    fun unaInvitacionAceptadaAbreElTallerDeQuienInvito() {
        // nanoTime keeps the address unique, so no user or invitation already exists for it.
        val email = "mecanico${System.nanoTime()}@crique.test"
        val dueno = "dueno-$email"
        runBlocking {
            Firebase.firestore.collection("talleres")
                .add(Taller(duenoUid = dueno, nombre = "Taller Sur", plan = Taller.PLAN_TRIAL, fechaAlta = Timestamp.now())).await()
            // The invitation is keyed by the invitee's email. Its invitadoPor equals the
            // workshop's duenoUid, which ties the invitation to Taller Sur.
            Firebase.firestore.collection("invitaciones").document(email)
                .set(mapOf("rol" to Roles.MECANICO, "invitadoPor" to dueno)).await()
        }
        // Set before the sign-in tap, so this is the account that signs in.
        System.setProperty("crique.cuenta", email)
        esperarTexto("Ingresar con Google")
        app.onNodeWithText("Ingresar con Google").performClick()
        esperarTexto("Te invitaron a sumarte a Taller Sur como mecánico.")
        app.onNodeWithText("Aceptar invitación").performClick()
        esperarTexto("Secciones")
        app.onNodeWithText("Taller Sur").assertExists()
        // As a mecánico the financial reports entry is hidden.
        app.onNodeWithText("Reportes financieros").assertDoesNotExist()

        // Signing in again goes straight to Taller Sur's dashboard, and the invitation document is
        // gone, so accepting consumed it.
        app.onNodeWithContentDescription("Cerrar sesión").performClick()
        esperarTexto("Ingresar con Google")
        app.onNodeWithText("Ingresar con Google").performClick()
        esperarTexto("Secciones")
        app.onNodeWithText("Taller Sur").assertExists()
        assertFalse(runBlocking { Firebase.firestore.collection("invitaciones").document(email).get().await().exists() })
    }

    @Test
    fun unErrorAlIngresarSeMuestraYSePuedeReintentar() {
        // The sign-in stand-in answers only for .test accounts: a premium address can't pass the plan check.
        System.setProperty("crique.cuenta", Taller.EMAILS_PREMIUM[0])
        esperarTexto("Ingresar con Google")
        app.onNodeWithText("Ingresar con Google").performClick()
        // The error is shown and no Firebase user exists; Reintentar returns to the sign-in
        // button.
        esperarTexto("No se pudo obtener la cuenta de Google")
        assertNull(Firebase.auth.currentUser)
        app.onNodeWithText("Reintentar").performClick()
        esperarTexto("Ingresar con Google")
    }

    @Test
    fun elTutorialSeAbreDesdeElDashboard() {
        entrarConTallerNuevo()
        abrir("Ver tutorial")
        esperarTexto("Clientes y vehículos")
        app.onNodeWithText("Saltar").performClick()
        esperarTexto("Secciones")
    }

    @Test
    fun unaPruebaTerminadaBloqueaElDashboard() {
        entrarConTallerNuevo("Taller Vencido")
        runBlocking {
            // Moves fechaAlta back 8 days (8 × 86 400 000 ms), one past the 7-day trial. Signing
            // out and in again makes the app read the plan anew.
            Firebase.firestore.collection("talleres").document(tallerId())
                .update("fechaAlta", Timestamp(Date(System.currentTimeMillis() - 8 * 86_400_000L))).await()
        }
        app.onNodeWithContentDescription("Cerrar sesión").performClick()
        esperarTexto("Ingresar con Google")
        app.onNodeWithText("Ingresar con Google").performClick()
        // With the trial over, the dashboard sections are replaced by the payment screen.
        esperarTexto("Continuar con el pago")
        app.onNodeWithText("Secciones").assertDoesNotExist()
        app.onNodeWithText("Tu plan venció").assertExists()
    }

    @Test
    fun suscribirseAbreElCheckoutYElPlanSigueSinPagar() {
        entrarConTallerNuevo()
        abrir("Mi suscripción")
        esperarTexto("Continuar con el pago")
        abrir("Continuar con el pago →")
        // Waits until the app has started an activity, then takes it: a VIEW intent whose URL
        // contains "/checkout/".
        esperarUI { shadowOf(app.activity.application).peekNextStartedActivity() != null }
        val checkout = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(checkout.dataString!!.contains("/checkout/"))
        val taller = runBlocking {
            Firebase.firestore.collection("talleres").document(tallerId()).get().await().toObject(Taller::class.java)!!
        }
        // Opening checkout leaves the stored plan at PLAN_TRIAL.
        assertEquals(Taller.PLAN_TRIAL, taller.plan)
    }

    @Test
    fun cancelarLaSuscripcionPideConfirmacion() {
        entrarConTallerNuevo()
        abrir("Mi suscripción")
        abrir("Cancelar suscripción")
        // Cancelling goes through a confirmation; only "Sí, cancelar" leads to the cancelled
        // message.
        app.onNodeWithText("Sí, cancelar").performClick()
        esperarTexto("Suscripción cancelada")
    }
}
