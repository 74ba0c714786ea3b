/*
 * Wraps the login screen as a navigation destination and turns each of its three outcomes into a
 * route: dashboard, "onboarding_taller" or "invitacion_pendiente". Each navigation also pops back
 * to the "login" entry, so Back from the next screen cannot return to login.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class LoginDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                LoginScreen(
                    onLoginComplete = {
                        navController.navigate("dashboard") {
                            // Setting inclusive to true removes the "login" entry itself, not only
                            // the entries above it.
                            popUpTo("login") { inclusive = true }
                        }
                    },
                    onNuevoUsuario = {
                        navController.navigate("onboarding_taller") {
                            popUpTo("login") { inclusive = true }
                        }
                    },
                    onInvitacionPendiente = {
                        navController.navigate("invitacion_pendiente") {
                            popUpTo("login") { inclusive = true }
                        }
                    }
                )
    }
}
