/*
 * Shows the presupuesto list screen and maps its callbacks to navigation. Back pops the entry,
 * create opens "presupuesto_form_nuevo", and opening an item goes to the route that
 * Rutas.presupuestoDetalle builds from its id.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PresupuestosDestination(
    private val presupuestosViewModel: PresupuestosViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                PresupuestosScreen(
                    vm               = presupuestosViewModel,
                    onBack           = { navController.popBackStack() },
                    onCrearDesdeLibre = { navController.navigate("presupuesto_form_nuevo") },
                    onAbrirPresupuesto = { id -> navController.navigate(Rutas.presupuestoDetalle(id)) }
                )
    }
}
