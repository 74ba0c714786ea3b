/*
 * Shows ConfigScreen with its view model. Back pops the current entry, while catalog migration
 * pushes migrar_catalogo on top, so popping from migration returns to settings.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ConfigRouteContent(
    private val configViewModel: ConfigViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ConfigScreen(
            viewModel = configViewModel,
            onBack = { navController.popBackStack() },
            onMigrarCatalogo = { navController.navigate("migrar_catalogo") },
        )
    }
}
