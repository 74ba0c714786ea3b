/*
 * Exposes the report screen as a navigation destination whose only action, going back, pops the
 * back stack.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ReporteComposable(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembering by navController keeps one lambda instance across recompositions of this
        // entry.
        val onNavigateBack: () -> Unit = remember(navController) {
            {
                navController.popBackStack()
            }
        }

        ReporteScreen(
            onNavigateBack = onNavigateBack
        )
    }
}
