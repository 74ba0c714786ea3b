/*
 * Shows PresupuestoFormScreen for the id read from the back stack entry, using a view model
 * supplied by the caller. Both Back and a finished save simply pop this entry.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PresupuestoFormEditDestination(
    private val presupuestoFormViewModel: PresupuestoFormViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                // If the entry has no arguments or no "presupuestoId" key, an empty string is
                // passed on instead of null.
                val pid = backStackEntry.arguments?.getString("presupuestoId") ?: ""
                PresupuestoFormScreen(
                    vm         = presupuestoFormViewModel,
                    presupuestoId = pid,
                    onBack     = { navController.popBackStack() },
                    onGuardado = { navController.popBackStack() }
                )
    }
}
