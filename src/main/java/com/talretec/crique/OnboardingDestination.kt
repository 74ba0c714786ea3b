/*
 * Adapts OnboardingTallerScreen to a navigation entry, turning its two callbacks into navigation
 * calls.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class OnboardingDestination(private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The first callback opens "tutorial" and removes "onboarding_taller" itself from the
        // stack (inclusive), so back cannot return to it; the second opens "login" with
        // popUpTo(0).
        OnboardingTallerScreen(
            { navController.navigate("tutorial") { popUpTo("onboarding_taller") { inclusive = true } } },
            { navController.navigate("login") { popUpTo(0) } }
        )
    }
}
