/*
 * Shows VehiculoFormScreen over the given VehiculosViewModel and reads no route arguments, so any
 * vehicle or client context must come through that view model; leaving pops back.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class VehiculoFormRouteContent(
    private val vehiculosViewModel: VehiculosViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        VehiculoFormScreen(
            viewModel = vehiculosViewModel,
            onVolver = { navController.popBackStack() },
        )
    }
}
