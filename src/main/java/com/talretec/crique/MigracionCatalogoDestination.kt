/*
 * Shows the catalog migration screen as a navigation destination. Its back callback pops the
 * current entry, which returns to the screen that opened it.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MigracionCatalogoDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                MigracionCatalogoScreen(onBack = { navController.popBackStack() })
    }
}
