/*
 * Sets config/version in Firestore to minimum 2 before the app opens and back to 1 after it
 * closes, through the PruebaDeApp hooks. The test expects the splash to stop on the update notice
 * instead of the sign-in. It also expects the download button to fire ACTION_VIEW with the stored
 * URL.
 */
package com.talretec.crique

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The splash checks config/version: an installed version under the minimum stops there. */
class ActualizacionTest : PruebaDeApp() {
    private val version = Firebase.firestore.collection("config").document("version")

    /**
     * Written before the app opens, so the splash reads minimum 2 on its first check.
     */
    override fun antesDeAbrir() = guardarVersionMinima(2)
    override fun despuesDeCerrar() = guardarVersionMinima(1)

    /**
     * await inside runBlocking makes the write finish before the hook returns. The trailing Unit
     * makes the function return Unit instead of the task's result.
     */
    private fun guardarVersionMinima(minima: Int) = runBlocking {
        version.set(mapOf("versionMinima" to minima, "versionRecomendada" to minima,
            "urlDescarga" to "https://descargas.crique.test/crique.apk", "mensaje" to "")).await()
        Unit
    }

    @Test
    fun unaVersionViejaPideActualizarConElEnlace() {
        // mensaje is stored blank, so the splash falls back to its default text, which contains
        // this phrase.
        esperarTexto("Actualizá la app")
        app.onNodeWithText("Ingresar con Google").assertDoesNotExist()
        app.onNodeWithText("Descargar actualización").performClick()
        // Robolectric records the started intent instead of opening anything, so its action and
        // data can be checked.
        val descarga = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, descarga.action)
        assertEquals("https://descargas.crique.test/crique.apk", descarga.dataString)
    }
}
