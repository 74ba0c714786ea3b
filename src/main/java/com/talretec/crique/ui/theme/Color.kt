/*
 * Declares the app's fixed colors as top-level Compose Color values, written as 0xAARRGGBB
 * literals. They form a primary palette with derived variants, light and dark neutrals, semantic
 * foreground/background pairs and order-state pairs. Theme.kt maps many of them into its Material
 * 3 light and dark schemes.
 */
package com.talretec.crique.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Paleta Primaria Crique ───────────────────────────────────────────────────
val CriqueVerde       = Color(0xFF0F6E56)
val CriqueMenta       = Color(0xFF9FE1CB)
val CriqueCoral       = Color(0xFFF5C4B3)
val CriqueCrema       = Color(0xFFF5F8F6)

// Variantes derivadas
val CriqueVerdeOscuro  = Color(0xFF085041)
val CriqueVerdeClaro   = Color(0xFF1D9E75)
val CriqueMentaClaro   = Color(0xFFE1F5EE)
val CriqueCoralOscuro  = Color(0xFF993C1D)

// Neutros
val CriqueTextoPrimario    = Color(0xFF2C2C2A)
val CriqueTextoSecundario  = Color(0xFF5F5E5A)
val CriqueTextoTerciario   = Color(0xFF888780)
val CriqueBorde            = Color(0xFFD3D1C7)
val CriqueSuperficie       = Color(0xFFFFFFFF)

// Modo oscuro
val CriqueOscuroFondo      = Color(0xFF1A1F1D)
val CriqueOscuroSuperficie = Color(0xFF252A28)
val CriqueOscuroTextoPrimario   = Color(0xFFF1EFE8)
val CriqueOscuroTextoSecundario = Color(0xFFB4B2A9)
val CriqueOscuroBorde           = Color(0xFF3D3D3A)

// ─── Semánticos ───────────────────────────────────────────────────────────────
val CriqueExito           = Color(0xFF1D9E75)
val CriqueExitoFondo      = Color(0xFFE1F5EE)

val CriqueAdvertencia     = Color(0xFFEF9F27)
val CriqueAdvertenciaFondo= Color(0xFFFAEEDA)

val CriqueError           = Color(0xFFA32D2D)
val CriqueErrorFondo      = Color(0xFFFCEBEB)

val CriqueInfo            = Color(0xFF378ADD)
val CriqueInfoFondo       = Color(0xFFE6F1FB)

// ─── Estados de Orden ─────────────────────────────────────────────────────────
val EstadoRecibido        = Color(0xFF888780)
val EstadoRecibidoFondo   = Color(0xFFF1EFE8)

val EstadoDiagnostico     = Color(0xFFEF9F27)
val EstadoDiagnosticoFondo= Color(0xFFFAEEDA)

val EstadoReparacion      = Color(0xFF378ADD)
val EstadoReparacionFondo = Color(0xFFE6F1FB)

val EstadoListo           = Color(0xFF1D9E75)
val EstadoListoFondo      = Color(0xFFE1F5EE)

val EstadoEntregado       = Color(0xFF0F6E56)
val EstadoEntregadoFondo  = Color(0xFF9FE1CB)
