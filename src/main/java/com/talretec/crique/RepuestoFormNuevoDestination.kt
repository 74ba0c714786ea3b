/*
 * Opens RepuestoFormScreen with a null id, unlike the edit destination's non-null id, and pops the
 * stack when the form finishes.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class RepuestoFormNuevoDestination(private val model: StockViewModel, private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RepuestoFormScreen(null, model) { navController.popBackStack() }
    }
}
