/*
 * Shows one client's detail from the clienteId route argument and routes its callbacks. Editing
 * first loads the client into the shared ClientesViewModel and only then opens cliente_form, so
 * the form starts with that client loaded; adding a vehicle opens vehiculo_form.
 */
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
        // A missing arguments bundle or key gives an empty id instead of null, so the screen
        // always gets a String.
        val clienteId = backStackEntry.arguments?.getString("clienteId") ?: ""
        ClienteDetalleScreen(
            clienteId = clienteId,
            vehiculosViewModel = vehiculosViewModel,
            onBack = { navController.popBackStack() },
            onEditarCliente = { cliente ->
                // The list's copy carries the counters as stored now; the detail's is as it was when it opened.
                clientesViewModel.abrirFormularioEditar(clientesViewModel.estado.value.clientes.find { it.id == cliente.id } ?: cliente)
                navController.navigate("cliente_form")
            },
            onAgregarVehiculo = { navController.navigate("vehiculo_form") },
        )
    }
}
