/*
 * Hosts PerfilTallerScreen with its view model, and the screen's single callback pops the
 * navigation stack to leave it.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PerfilTallerDestination(private val model: PerfilTallerViewModel, private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PerfilTallerScreen(model) { navController.popBackStack() }
    }
}
