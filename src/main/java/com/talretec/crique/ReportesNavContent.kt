package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Animated content slot for the reportes destination. A pure
 * pass-through to [ReportesScreen].
 *
 * @property navController Used for the back arrow.
 */
internal class ReportesNavContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Back pops this entry, revealing whatever destination sits below it on the stack.
        ReportesScreen(onBack = { navController.popBackStack() })
    }
}
