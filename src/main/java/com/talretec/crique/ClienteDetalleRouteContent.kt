package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ClienteDetalleRouteContent(
    private val vehiculosViewModel: VehiculosViewModel,
    private val navController: NavHostController,
    private val clientesViewModel: ClientesViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or key gives an empty id instead of failing;
        // ClienteDetalleScreen must handle it.
        val clienteId = backStackEntry.arguments?.getString("clienteId") ?: ""
        ClienteDetalleScreen(
            clienteId = clienteId,
            vehiculosViewModel = vehiculosViewModel,
            onBack = { navController.popBackStack() },
            onEditarCliente = { cliente ->
                clientesViewModel.abrirFormularioEditar(cliente)
                navController.navigate("cliente_form")
            },
            onAgregarVehiculo = { navController.navigate("vehiculo_form") },
        )
    }
}
