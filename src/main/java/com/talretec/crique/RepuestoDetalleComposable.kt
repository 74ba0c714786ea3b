/*
 * Shows one spare part's detail, wiring the repuestoId route argument and the shared
 * StockViewModel into the screen along with back and edit actions.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class RepuestoDetalleComposable(
    private val stockViewModel: StockViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {

        // A missing argument becomes an empty id, which then reaches both the screen and the edit
        // route.
        val repuestoId = backStackEntry.arguments?.getString("repuestoId") ?: ""

        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        // Keyed on repuestoId too, so the edit lambda never keeps a stale id.
        val onEditarClick: () -> Unit = remember(navController, repuestoId) {
            {
                navController.navigate(Rutas.repuestoFormEdit(repuestoId))
            }
        }

        RepuestoDetalleScreen(
            repuestoId = repuestoId,
            stockViewModel = stockViewModel,
            onBack = onBack,
            onEditarClick = onEditarClick
        )
    }
}
