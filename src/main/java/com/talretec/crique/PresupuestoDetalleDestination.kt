/*
 * Builds the detail screen for one budget. It reads the budget id from the back stack entry's
 * arguments and hands it to PresupuestoDetalleScreen with both the form and list view models. Back
 * pops the stack, and edit navigates to the edit-form route built from that same id.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PresupuestoDetalleDestination(
    private val presupuestoFormViewModel: PresupuestoFormViewModel,
    private val presupuestosViewModel: PresupuestosViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                // A missing argument falls back to an empty string, as in the edit form.
                val pid = backStackEntry.arguments?.getString("presupuestoId") ?: ""
                PresupuestoDetalleScreen(
                    presupuestoId      = pid,
                    formViewModel      = presupuestoFormViewModel,
                    listaViewModel     = presupuestosViewModel,
                    onVolver           = { navController.popBackStack() },
                    onEditar           = { navController.navigate(Rutas.presupuestoFormEdit(pid)) }
                )
    }
}
