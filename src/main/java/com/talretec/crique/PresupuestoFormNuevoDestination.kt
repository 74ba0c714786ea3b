/*
 * Shows the budget form in create mode by passing a null id.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PresupuestoFormNuevoDestination(
    private val presupuestoFormViewModel: PresupuestoFormViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                // On a successful save the form is popped before the detail route is pushed, so
                // the new budget's detail replaces the form on the stack. Back from that detail
                // then skips the form.
                PresupuestoFormScreen(
                    vm       = presupuestoFormViewModel,
                    presupuestoId = null,
                    onBack   = { navController.popBackStack() },
                    onGuardado = { id ->
                        navController.popBackStack()   // saca el form de la pila
                        navController.navigate(Rutas.presupuestoDetalle(id))
                    }
                )
    }
}
