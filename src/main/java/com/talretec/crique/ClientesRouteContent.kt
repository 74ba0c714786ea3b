/*
 * Connects the clients list screen to navigation by passing in the held view model and turning
 * back, add and item-click callbacks into controller calls.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ClientesRouteContent(
    private val clientesViewModel: ClientesViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        ClientesScreen(
            viewModel = clientesViewModel,
            onBack = { navController.popBackStack() },
            onAddCliente = { navController.navigate("cliente_form") },
            onClienteClick = { clienteId ->
                navController.navigate(Rutas.clienteDetalle(clienteId))
            }
        )
    }
}
