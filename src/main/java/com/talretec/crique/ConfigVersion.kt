/*
 * Version settings read from Firestore, with a default for every field so the class can be built
 * without arguments.
 */
package com.talretec.crique

data class ConfigVersion(
    val versionMinima: Int = 1,
    val versionRecomendada: Int = 1,
    val urlDescarga: String = "",
    val mensaje: String = ""
)
