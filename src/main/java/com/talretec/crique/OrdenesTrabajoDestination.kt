/*
 * Shows OrdenesTrabajoScreen and maps its back and item-selected callbacks to navigation calls.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class OrdenesTrabajoDestination(private val model: OrdenesTrabajoViewModel, private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A selected otId is turned into a route by Rutas.ordenDetalle before navigating, while
        // back just pops the stack.
        OrdenesTrabajoScreen(model, { navController.popBackStack() }, { otId -> navController.navigate(Rutas.ordenDetalle(otId)) })
    }
}
