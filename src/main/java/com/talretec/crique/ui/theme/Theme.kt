/*
 * Builds two Material 3 color schemes from the Crique palette and exposes CriqueTheme, which picks
 * one and wraps content in MaterialTheme with TipografiaCrique. Selection checks dynamic system
 * colors first; they apply only when requested and the device runs API 31 (VERSION_CODES.S) or
 * later. Otherwise it falls back to the fixed dark or light scheme according to darkTheme. The two
 * private schemes are built once at file level and shared by every call.
 */
package com.talretec.crique.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ─── Esquemas de color Material 3 ────────────────────────────────────────────

private val EsquemaColoresClaro = lightColorScheme(
    primary              = CriqueVerde,
    onPrimary            = Color.White,
    primaryContainer     = CriqueMenta,
    onPrimaryContainer   = CriqueVerdeOscuro,

    secondary            = CriqueCoral,
    onSecondary          = CriqueCoralOscuro,
    secondaryContainer   = Color(0xFFFAECE7),
    onSecondaryContainer = CriqueCoralOscuro,

    tertiary             = CriqueVerdeClaro,
    onTertiary           = Color.White,
    tertiaryContainer    = CriqueMentaClaro,
    onTertiaryContainer  = CriqueVerdeOscuro,

    background           = CriqueCrema,
    onBackground         = CriqueTextoPrimario,

    surface              = CriqueSuperficie,
    onSurface            = CriqueTextoPrimario,
    surfaceVariant       = CriqueMentaClaro,
    onSurfaceVariant     = CriqueTextoSecundario,

    error                = CriqueError,
    onError              = Color.White,
    errorContainer       = CriqueErrorFondo,
    onErrorContainer     = CriqueError,

    outline              = CriqueBorde,
    outlineVariant       = Color(0xFFE5E3DA),
)

/**
 * The dark scheme inverts the light roles: primary becomes the lighter CriqueMenta with the dark
 * green as its content color, and primaryContainer takes CriqueVerde. Its error colors are inline
 * literals rather than palette constants, so changes to CriqueError reach only the light scheme.
 */
private val EsquemaColoresOscuro = darkColorScheme(
    primary              = CriqueMenta,
    onPrimary            = CriqueVerdeOscuro,
    primaryContainer     = CriqueVerde,
    onPrimaryContainer   = CriqueMenta,

    secondary            = CriqueCoral,
    onSecondary          = CriqueCoralOscuro,
    secondaryContainer   = Color(0xFF4A1B0C),
    onSecondaryContainer = CriqueCoral,

    tertiary             = CriqueVerdeClaro,
    onTertiary           = CriqueOscuroFondo,
    tertiaryContainer    = CriqueVerde,
    onTertiaryContainer  = CriqueMentaClaro,

    background           = CriqueOscuroFondo,
    onBackground         = CriqueOscuroTextoPrimario,

    surface              = CriqueOscuroSuperficie,
    onSurface            = CriqueOscuroTextoPrimario,
    surfaceVariant       = Color(0xFF2C322F),
    onSurfaceVariant     = CriqueOscuroTextoSecundario,

    error                = Color(0xFFF09595),
    onError              = Color(0xFF501313),
    errorContainer       = Color(0xFF791F1F),
    onErrorContainer     = Color(0xFFF7C1C1),

    outline              = CriqueOscuroBorde,
    outlineVariant       = Color(0xFF2C322F),
)

// ─── CriqueTheme ──────────────────────────────────────────────────────────────
// Envuelve la app de Compose. Soporta modo claro y oscuro, y en Android 12+
// puede usar los colores dinámicos del sistema.

@Composable
fun CriqueTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Colores dinámicos del sistema (solo Android 12+)
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Branch order matters because the dynamic case is tested first, so on API 31+ with
    // dynamicColor true the fixed schemes are skipped even in dark mode. Below API 31,
    // dynamicColor is ignored; for example, dynamicColor=true and darkTheme=true on API 30 yields
    // EsquemaColoresOscuro.
    val esquemaColores = when {
        dynamicColor && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S -> {
            // LocalContext is read only inside this branch because the dynamic scheme functions
            // need a Context to read the system colors.
            val context = androidx.compose.ui.platform.LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> EsquemaColoresOscuro
        else      -> EsquemaColoresClaro
    }

    MaterialTheme(
        colorScheme = esquemaColores,
        typography  = TipografiaCrique,
        content     = content
    )
}
