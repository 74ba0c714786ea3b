/*
 * Update-check state, starting as still checking with no update required.
 */
package com.talretec.crique

data class ActualizacionEstado(
    val chequeando: Boolean = true,
    val requiereActualizacion: Boolean = false,
    val versionInstalada: Int = 1,
    val config: ConfigVersion? = null
)
