package com.talretec.crique

/** Estado del banner de info in-app. */
data class InfoBanner(
    val titulo: String,
    val mensaje: String,
    val urgente: Boolean
)
