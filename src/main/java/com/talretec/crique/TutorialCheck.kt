/*
 * Opens the tutorial route at most once per flag, and only when preferences report it unseen.
 */
package com.talretec.crique

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

suspend fun checkTutorial(
    context: Context,
    navController: NavHostController,
    chequeado: MutableState<Boolean>
) {
    // Solo nos chequeamos la primera vez
    if (!chequeado.value) {
        // Raised before the suspending read, so a second call meanwhile returns immediately.
        chequeado.value = true
        val vio = TutorialPreferences.yaVioTutorial(context)
        if (vio == false) {
            navController.navigate("tutorial")
        }
    }
}
