package com.talretec.crique.ui.theme

import androidx.compose.material3.Typography

// Tipografía de la app: la de Material 3, con la que CriqueTheme arma su MaterialTheme.
val TipografiaCrique = Typography()
