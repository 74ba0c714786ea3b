/*
 * Binds the catalog route to CatalogoScreen and turns its callbacks into moves on the shared
 * NavHostController: back pops the current entry, while new item and settings push the item_form
 * and config routes.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class CatalogoRouteContent(
    private val catalogoViewModel: CatalogoViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each callback is a lambda built on every recomposition, and nothing navigates until the
        // screen calls it.
        CatalogoScreen(
            viewModel = catalogoViewModel,
            onVolver = { navController.popBackStack() },
            onNuevoItem = { navController.navigate("item_form") },
            onConfiguracion = { navController.navigate("config") },
        )
    }
}
