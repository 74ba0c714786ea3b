package com.talretec.crique

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.talretec.crique.ui.theme.CriqueTheme

/** Punto de entrada: la app entera es el grafo de navegación de Compose con el tema Crique. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CriqueTheme { CriqueNavGraph() } }
    }
}
