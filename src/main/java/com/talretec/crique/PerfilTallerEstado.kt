package com.talretec.crique

// ========================================
// MODELOS - PERFIL DE TALLER
// ========================================

data class PerfilTallerEstado(
    val taller: Taller? = null,
    val estaCargando: Boolean = true,
    val estaGuardando: Boolean = false,
    val estaSubiendoLogo: Boolean = false,
    val hayCambiosSinGuardar: Boolean = false,
    val error: String? = null
)
