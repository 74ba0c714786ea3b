/*
 * Shows OrdenTrabajoDetalleScreen for the "otId" argument of the current back stack entry and pops
 * the stack when the screen's callback fires.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class OrdenTrabajoDetalleDestination(private val model: OrdenTrabajoDetalleViewModel, private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument or bundle becomes an empty string, so the screen always receives a
        // non-null id.
        val otId = entry.arguments?.getString("otId") ?: ""
        OrdenTrabajoDetalleScreen(otId, model) { navController.popBackStack() }
    }
}
