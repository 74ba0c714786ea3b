/*
 * Shows ItemFormScreen over a CatalogoViewModel and reads no route arguments, so any item data has
 * to come through that view model; leaving pops back to the previous entry.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ItemFormRouteContent(
    private val catalogoViewModel: CatalogoViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ItemFormScreen(
            viewModel = catalogoViewModel,
            onVolver = { navController.popBackStack() },
        )
    }
}
