package com.talretec.crique

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Animated content slot for the dashboard destination.
 *
 * Starts the [checkTutorial] [LaunchedEffect] once for this composition,
 * handing it the context, the nav controller and the remembered
 * `chequeado` flag.
 *
 * @property context Passed to [checkTutorial].
 * @property navController Passed to [checkTutorial] and used to push every
 *   destination from the dashboard.
 */
internal class DashboardNavContent(
    private val context: Context,
    private val navController: NavHostController
) {
    /**
     * Runs on every recomposition, but the tutorial check below starts only once per time this slot
     * enters composition.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Remembered so the flag survives recomposition; it is recreated as false whenever the
        // slot leaves composition and comes back.
        val chequeado = remember { mutableStateOf(false) }
        // The Unit key means recompositions never restart the check; only a fresh entry into
        // composition does.
        LaunchedEffect(Unit) {
            checkTutorial(context, navController, chequeado)
        }

        // Login clears the whole back stack so Back cannot return to the dashboard. Every other
        // action pushes on top, so Back returns here.
        DashboardScreen(
            onCerrarSesion = { navController.navigate("login") { popUpTo(0) } },
            onAbrirClientes = { navController.navigate("clientes") },
            onAbrirCatalogo = { navController.navigate("catalogo") },
            onAbrirConfig = { navController.navigate("config") },
            onAbrirPresupuestos = { navController.navigate("presupuestos") },
            onAbrirPerfilTaller = { navController.navigate("perfil_taller") },
            onAbrirOrdenesTrabajo = { navController.navigate("ordenes_trabajo") },
            onAbrirStock = { navController.navigate("stock") },
            onAbrirCatalogoPiezas = { navController.navigate("catalogo_piezas") },
            onAbrirChat = { navController.navigate("chat_global") },
            onAbrirReportarProblema = { navController.navigate("reportar_problema") },
            onAbrirTutorial = { navController.navigate("tutorial") },
            onAbrirSuscripcion = { navController.navigate("suscripcion") },
            onAbrirReportes = { navController.navigate("reportes") }
        )
    }
}
