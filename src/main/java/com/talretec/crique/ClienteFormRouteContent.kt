/*
 * Shows ClienteFormScreen over the given ClientesViewModel and reads no route arguments, so
 * whatever it edits has to come through that view model's state; leaving pops the back stack.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ClienteFormRouteContent(
    private val clientesViewModel: ClientesViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ClienteFormScreen(
            clientesViewModel = clientesViewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
