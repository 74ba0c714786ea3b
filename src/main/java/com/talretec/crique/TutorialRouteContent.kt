/*
 * Shows the tutorial and, when it finishes, moves to the dashboard route.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class TutorialRouteContent(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        TutorialScreen(onFinish = {
            navController.navigate("dashboard") {
                // Inclusive pop removes the tutorial from the back stack, so Back from the
                // dashboard does not reopen it.
                popUpTo("tutorial") { inclusive = true }
            }
        })
    }
}
