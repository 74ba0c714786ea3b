/*
 * Opens RepuestoFormScreen for the "repuestoId" argument of the back stack entry, using a
 * StockViewModel, and pops the stack when the form finishes.
 */
package com.talretec.crique

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class RepuestoFormEditDestination(private val model: StockViewModel, private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent argument gives an empty string, so this path never passes the null id that
        // RepuestoFormNuevoDestination uses.
        val rid = entry.arguments?.getString("repuestoId") ?: ""
        RepuestoFormScreen(rid, model) { navController.popBackStack() }
    }
}
