package com.talretec.crique

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Animated content slot for the suscripcion destination. Reads the
 * taller from [AuthViewModel.estado]; nothing is shown until a logged-in
 * taller is available.
 *
 * @property context Used to construct the auth VM factory.
 * @property navController Used for the back arrow.
 */
internal class SuscripcionNavContent(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The factory is used only when the current ViewModelStoreOwner does not yet hold an
        // AuthViewModel.
        val authViewModel: AuthViewModel = viewModel(
            factory = AuthViewModel.Factory(context)
        )
        val estado by authViewModel.estado.collectAsState()
        // Any state other than LoginExitoso yields null, so the slot renders nothing until login
        // succeeds.
        val successState = estado as? AuthEstado.LoginExitoso
        val taller = successState?.taller
        // An expired plan is shown as vencido only when the taller has also lost access.
        taller?.let { success ->
            SuscripcionScreen(
                tallerId = success.id,
                diasRestantesTrial = success.diasRestantesTrial(),
                planVencido = success.planVencido() && !success.tieneAcceso(),
                false,
                onAtras = { navController.popBackStack() }
            )
        }
    }
}
