package com.talretec.crique

// ========================================
// MODELOS - PERFIL DE TALLER
// ========================================

data class PerfilTallerEstado(
    val taller: Taller? = null,
    val cargando: Boolean = true,
    val guardando: Boolean = false,
    val subiendoLogo: Boolean = false,
    val cambios: Boolean = false,
    val error: String? = null
)
