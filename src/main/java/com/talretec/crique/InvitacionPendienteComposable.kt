/*
 * Hosts the pending-invitation screen and turns its two outcomes into navigation: accepting opens
 * the dashboard, and signing out opens the login route. Both callbacks are remembered per
 * controller so the screen receives stable lambdas.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class InvitacionPendienteComposable(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onInvitacionAceptada = remember(navController) {
            {
                navController.navigate("dashboard") { 
                    // inclusive = true also removes the invitation entry, so going back from the
                    // dashboard cannot return here.
                    popUpTo("invitacion_pendiente") { inclusive = true } 
                }
            }
        }

        val onCerrarSesion = remember(navController) {
            {
                navController.navigate("login") { 
                    popUpTo(0) 
                }
            }
        }

        InvitacionPendienteScreen(
            onInvitacionAceptada = onInvitacionAceptada,
            onCerrarSesion = onCerrarSesion
        )
    }
}
