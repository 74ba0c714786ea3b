package com.talretec.crique

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/**
 * The start command (README): MainActivity under Robolectric, on a device without the framework
 * credential service. Signs in with the account that -Dcrique.cuenta names and prints the texts each
 * screen shows: mvn -B test -Dtest=Arranque -Dcrique.cuenta=ana@taller.test
 */
class Arranque : PruebaDeApp() {
    @Test
    fun iniciar() {
        esperarTexto("Ingresar con Google")
        mostrar("Inicio")
        app.onNodeWithText("Ingresar con Google").performClick()
        esperarUI { listOf("Secciones", "Nombre del taller", "Continuar con el pago", "No se pudo obtener").any(::hay) }
        mostrar("Cuenta ${System.getProperty("crique.cuenta") ?: "de prueba"}")
    }

    private fun hay(texto: String) =
        app.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun mostrar(titulo: String) {
        println("── $titulo ──")
        app.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { nodo -> nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            .forEach { println("  $it") }
    }
}
