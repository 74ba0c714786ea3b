/*
 * Shows StockScreen with a StockViewModel and maps its three callbacks to navigation calls.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class StockDestination(private val model: StockViewModel, private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // In order: back pops the stack, the add action opens "repuesto_form_nuevo", and selecting
        // an item navigates to the route Rutas.repuestoDetalle builds from its id.
        StockScreen(model, { navController.popBackStack() }, { navController.navigate("repuesto_form_nuevo") }, { id -> navController.navigate(Rutas.repuestoDetalle(id)) })
    }
}
