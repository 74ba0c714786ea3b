package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Scope and entry are accepted but not read; only navController drives where the splash goes next.
 */
class SplashRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SplashScreen(
            // Go to login and drop the splash screen from the back stack
            onFinish = { navController.navigate("login") { popUpTo("splash") { inclusive = true } } },
        )
    }
}
