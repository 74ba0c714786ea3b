/*
 * Renders the main dashboard for a logged-in workshop user in Jetpack Compose. DashboardScreen
 * reads the auth state from AuthViewModel and the current user from AuthRepository. If the
 * workshop exists but has no access, it shows only SuscripcionScreen. Otherwise it builds a
 * scrolling page with a top bar, an optional subscription banner, an avatar greeting and a column
 * of section cards. calcularBanner picks the banner's text and urgency from the raw plan and the
 * remaining days, and BannerSuscripcion draws it. Each BotonSeccion only forwards its tap to a
 * navigation callback from the caller, so this screen keeps no navigation state of its own.
 */
package com.talretec.crique

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.talretec.crique.ui.theme.CriqueCoral

/**
 * The first six callbacks are required and the other eight default to empty lambdas. A caller that
 * omits one still gets its card, but tapping it does nothing. This includes onAbrirSuscripcion,
 * which both the banner and the "Mi suscripción" card use.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onCerrarSesion: () -> Unit,
    onAbrirClientes: () -> Unit,
    onAbrirCatalogo: () -> Unit,
    onAbrirConfig: () -> Unit,
    onAbrirPresupuestos: () -> Unit,
    onAbrirPerfilTaller: () -> Unit,
    onAbrirOrdenesTrabajo: () -> Unit = {},
    onAbrirStock: () -> Unit = {},
    onAbrirCatalogoPiezas: () -> Unit = {},
    onAbrirChat: () -> Unit = {},
    onAbrirReportarProblema: () -> Unit = {},
    onAbrirTutorial: () -> Unit = {},
    onAbrirSuscripcion: () -> Unit = {},
    onAbrirReportes: () -> Unit = {}
) {
    val context = LocalContext.current
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so recompositions
    // reuse the same AuthViewModel. The factory is consulted only when that instance is first
    // created.
    val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(context))
    // collectAsState turns the view model's flow into Compose state, so each new emission
    // recomposes the whole screen.
    val estado by viewModel.estado.collectAsState()
    // remember keeps a single AuthRepository across recompositions. It is built from the
    // application context rather than the composition's context.
    val authRepo = remember { AuthRepository(context.applicationContext) }
    // currentUser is read directly on each recomposition rather than collected as state, so it is
    // whatever the repository holds when the screen redraws.
    val firebaseUser = authRepo.currentUser

    // Any state other than LoginExitoso yields null here. taller then stays null, so the access
    // gate is skipped, the title falls back to "Crique", and there is no banner and no reports
    // card.
    val exitoso = estado as? AuthEstado.LoginExitoso
    val taller = exitoso?.taller
    val emailUsuario = firebaseUser?.email

    // Sin acceso: bloquear el dashboard con la pantalla de suscripción.
    if (taller != null && !taller.tieneAcceso(emailUsuario)) {
        // The access gate runs only when a workshop is loaded and tieneAcceso rejects the user's
        // email. A null email is passed through as is. The arguments are positional, with the
        // trial days computed fresh from the workshop.
        SuscripcionScreen(
            taller.id,
            taller.diasRestantesTrial(),
            true,
            false,
            {}
        )
        // Returning here means none of the Scaffold below is composed while access is blocked. The
        // empty lambda passed last gives SuscripcionScreen nothing to call back into on this
        // screen.
        return
    }

    // Foto a mostrar: primero el logo del taller y, si no hay, la foto de Google del usuario.
    val logoTaller = taller?.logoUrl.orEmpty()
    // orEmpty turns a missing photo into an empty string, so the isNotBlank checks below treat
    // null and blank the same way.
    val fotoGoogle = firebaseUser?.photoUrl?.toString().orEmpty()
    // The workshop logo wins over the user photo. For example, an empty logo plus a non-blank
    // photo shows the photo. If both are blank, the result is empty and the avatar falls back to
    // an initial letter.
    val fotoMostrar = if (logoTaller.isNotBlank()) logoTaller else if (fotoGoogle.isNotBlank()) fotoGoogle else ""

    // The Scaffold's padding keeps content below the top bar, and the content adds its own 20 dp
    // inside that.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // Título: nombre del taller y su plan si hay taller; si no, el nombre de la app
                    val nombreTaller = taller?.nombre?.takeIf { it.isNotBlank() }
                    if (taller != null && nombreTaller != null) {
                        // planEfectivo takes the user's email, so the label shown here can differ
                        // from the raw plan field that calcularBanner switches on.
                        val planEfectivo = taller.planEfectivo(emailUsuario)
                        // Plan values without a mapping are shown exactly as stored.
                        val sufijo = nombrePlanLegible(planEfectivo)
                        Column {
                            Text(
                                text = nombreTaller,
                                fontWeight = FontWeight.Bold,
                                color = CriqueCoral,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = sufijo,
                                style = MaterialTheme.typography.labelSmall,
                                color = CriqueCoral.copy(alpha = 0.7f)
                            )
                        }
                    } else {
                        // Used when there is no workshop or its name is blank.
                        Text("Crique", fontWeight = FontWeight.Bold, color = CriqueCoral)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        viewModel.cerrarSesion()
                        onCerrarSesion()
                    }) {
                        // The button's click calls viewModel.cerrarSesion() first and only then
                        // runs onCerrarSesion, so the caller navigates after the sign-out has been
                        // requested.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                            contentDescription = "Cerrar sesión",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            // Banner de suscripción (trial por terminar / plan vencido / alerta).
            // Se muestra solo si hay algo relevante y el email del usuario no es premium.
            if (taller != null) {
                // Recomputed on every recomposition. It returns null for premium emails, paid
                // plans with more than five days left, and plan values it does not handle.
                val banner = calcularBanner(taller, emailUsuario)
                if (banner != null) {
                    // Tapping anywhere on the banner opens the same destination as the "Mi
                    // suscripción" card.
                    BannerSuscripcion(
                        titulo = banner.titulo,
                        mensaje = banner.mensaje,
                        urgente = banner.urgente,
                        onClick = onAbrirSuscripcion
                    )
                    // The spacer sits inside the banner check, so no gap is left when there is no
                    // banner.
                    Spacer(Modifier.height(16.dp))
                }
            }

            // Avatar + saludo
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The coral circle is the backdrop for both cases below: it shows behind a loading
                // or transparent image, and behind the white initial.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(CriqueCoral),
                    contentAlignment = Alignment.Center
                ) {
                    if (fotoMostrar.isNotBlank()) {
                        // AsyncImage loads the URL in the background. No placeholder or error
                        // image is set, so the coral circle stays visible until the image arrives
                        // or if loading fails.
                        AsyncImage(
                            model = fotoMostrar,
                            contentDescription = "Logo del taller",
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // firstOrNull returns null for an empty string, so an empty workshop name
                        // falls through to the display name and then to '?'. For example, with no
                        // workshop and display name "xyz", the avatar shows "X".
                        val inicial = taller?.nombre?.firstOrNull()
                            ?: firebaseUser?.displayName?.firstOrNull()
                            ?: '?'
                        Text(
                            text = inicial.toString().uppercase(),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall
                        )
                    }
                }
                Spacer(Modifier.size(12.dp))
                Column {
                    // Shows "usuario" when there is no user or no display name.
                    Text(
                        text = "Hola, ${firebaseUser?.displayName ?: "usuario"} 👋",
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // A missing email renders as an empty line rather than the text "null".
                    Text(
                        text = firebaseUser?.email.orEmpty(),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(Modifier.height(28.dp))

            Text(
                text = "Secciones",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))

            // spacedBy puts 12 dp between consecutive cards, so the conditional reports card does
            // not leave a double gap when it is absent.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Every card on this screen passes habilitado = true, so the dimmed styling in
                // BotonSeccion does not appear here.
                BotonSeccion(
                    titulo = "Clientes",
                    descripcion = "Gestionar tu cartera de clientes y vehículos",
                    icono = Icons.Filled.People,
                    habilitado = true,
                    onClick = onAbrirClientes
                )
                BotonSeccion(
                    titulo = "Catálogo",
                    descripcion = "Servicios y repuestos del taller",
                    icono = Icons.Filled.MenuBook,
                    habilitado = true,
                    onClick = onAbrirCatalogo
                )
                BotonSeccion(
                    titulo = "Presupuestos",
                    descripcion = "Crear y gestionar presupuestos para clientes",
                    icono = Icons.Filled.Receipt,
                    habilitado = true,
                    onClick = onAbrirPresupuestos
                )
                BotonSeccion(
                    titulo = "Órdenes de trabajo",
                    descripcion = "Trabajos en curso y próximos por realizar",
                    icono = Icons.Filled.Build,
                    habilitado = true,
                    onClick = onAbrirOrdenesTrabajo
                )
                BotonSeccion(
                    titulo = "Stock de repuestos",
                    descripcion = "Inventario, alertas de stock bajo y proveedores",
                    icono = Icons.Filled.Inventory,
                    habilitado = true,
                    onClick = onAbrirStock
                )
                // Reportes solo para el dueño del taller
                if (taller != null && firebaseUser != null && taller.duenoUid == firebaseUser.uid) {
                    // Shown only when the workshop's duenoUid equals the signed-in user's uid.
                    // Other members, or a screen with no workshop or no user, get the list without
                    // this card.
                    BotonSeccion(
                        titulo = "Reportes financieros",
                        descripcion = "Facturación, ganancias y top clientes del mes",
                        icono = Icons.Filled.TrendingUp,
                        habilitado = true,
                        onClick = onAbrirReportes
                    )
                }
                // Like the cards after it, this one depends on a defaulted callback, so it is
                // inert unless the caller supplies one.
                BotonSeccion(
                    titulo = "Catálogo de piezas",
                    descripcion = "Diagramas explotados OEM por marca",
                    icono = Icons.Filled.DirectionsCar,
                    habilitado = true,
                    onClick = onAbrirCatalogoPiezas
                )
                BotonSeccion(
                    titulo = "Chat de mecánicos",
                    descripcion = "Sala global para compartir consejos y dudas",
                    icono = Icons.Filled.Chat,
                    habilitado = true,
                    onClick = onAbrirChat
                )
                BotonSeccion(
                    titulo = "Perfil del taller",
                    descripcion = "Logo, datos comerciales para PDFs y WhatsApp",
                    icono = Icons.Filled.Store,
                    habilitado = true,
                    onClick = onAbrirPerfilTaller
                )
                // This card shares its callback with the banner, giving two ways to open the
                // subscription screen.
                BotonSeccion(
                    titulo = "Mi suscripción",
                    descripcion = "Plan, vencimiento y métodos de pago",
                    icono = Icons.Filled.Schedule,
                    habilitado = true,
                    onClick = onAbrirSuscripcion
                )
                BotonSeccion(
                    titulo = "Configuración",
                    descripcion = "Valor hora y multiplicadores por tipo de auto",
                    icono = Icons.Filled.Settings,
                    habilitado = true,
                    onClick = onAbrirConfig
                )
                BotonSeccion(
                    titulo = "Ver tutorial",
                    descripcion = "Repasá cómo funciona la app paso a paso",
                    icono = Icons.Filled.HelpOutline,
                    habilitado = true,
                    onClick = onAbrirTutorial
                )
                BotonSeccion(
                    titulo = "Reportar problema",
                    descripcion = "Avisanos sobre errores, sugerencias o consultas",
                    icono = Icons.Filled.BugReport,
                    habilitado = true,
                    onClick = onAbrirReportarProblema
                )
            }

            // Extra space at the bottom lets the last card scroll clear of the screen edge.
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Returns null when no banner should show; otherwise it returns the title, message and urgency.
 * Paid plans ("mensual", "anual") warn only when expired or close to expiring. "trial" always
 * yields a banner. Any other plan value, such as "basic" or "pro", returns null.
 */
internal fun calcularBanner(taller: Taller, emailUsuario: String?): InfoBanner? {
    // A premium email hides the banner before the plan is even looked at.
    if (taller.esEmailPremium(emailUsuario)) return null
    return when (taller.plan) {
        "mensual", "anual" -> {
            // Days come from the paid-plan expiry here, not from the trial countdown.
            val dias = taller.diasRestantesPlan()
            when {
                // A negative count means the expiry date has passed.
                dias < 0 -> InfoBanner(
                    titulo = "Tu plan venció",
                    mensaje = "Renová tu suscripción para seguir usando Crique.",
                    urgente = true
                )
                // The bound is inclusive. For example, 5 days left shows "Te quedan 5 día(s)" as
                // urgent, 6 days shows nothing, and 0 days shows "Te quedan 0 día(s)".
                dias <= 5 -> InfoBanner(
                    titulo = "Tu plan vence pronto",
                    mensaje = "Te quedan $dias día(s). Renová para no perder acceso.",
                    urgente = true
                )
                else -> null
            }
        }
        "trial" -> {
            // Every branch below returns a banner, so a non-premium trial user always sees one.
            val dias = taller.diasRestantesTrial()
            when {
                dias < 0 -> InfoBanner(
                    titulo = "Tu prueba terminó",
                    mensaje = "Contratá un plan para seguir usando Crique.",
                    urgente = true
                )
                // Also inclusive: 3 days is urgent, while 4 days falls to the calm "Período de
                // prueba" banner, for example "Te quedan 4 día(s) de prueba gratis."
                dias <= 3 -> InfoBanner(
                    titulo = "Tu prueba está por terminar",
                    mensaje = "Te quedan $dias día(s) de prueba. Suscribite para no perder acceso.",
                    urgente = true
                )
                else -> InfoBanner(
                    titulo = "Período de prueba",
                    mensaje = "Te quedan $dias día(s) de prueba gratis.",
                    urgente = false
                )
            }
        }
        else -> null
    }
}

/** Mapea los valores crudos del campo `plan` a un nombre legible. */
fun nombrePlanLegible(plan: String): String = when (plan) {
    "mensual" -> "Mensual"
    "anual" -> "Anual"
    "basic" -> "Básico"
    "pro" -> "Pro"
    "trial" -> "Prueba gratis"
    else -> plan
}

/**
 * Draws one clickable card. Urgent banners use the theme's error container colours and a warning
 * icon. Non-urgent ones use a translucent coral background with a clock icon.
 */
@Composable
private fun BannerSuscripcion(
    titulo: String,
    mensaje: String,
    urgente: Boolean,
    onClick: () -> Unit
) {
    // bg colours the card and fg colours both texts; the trailing arrow uses fg at reduced alpha.
    val (bg, fg) = if (urgente) {
        MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
    } else {
        CriqueCoral.copy(alpha = 0.15f) to MaterialTheme.colorScheme.onSurface
    }
    // clickable is applied to the whole card's modifier, so a tap on any part of it, including
    // padding and icons, calls onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = bg)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative (null contentDescription), since the title text already
            // carries the meaning.
            Icon(
                imageVector = if (urgente) Icons.Filled.Warning else Icons.Filled.Schedule,
                contentDescription = null,
                tint = if (urgente) MaterialTheme.colorScheme.error else CriqueCoral
            )
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the texts all remaining width, which keeps the trailing arrow
            // pinned to the right edge even for long messages.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = titulo,
                    color = fg,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = mensaje,
                    color = fg,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(
                imageVector = Icons.Filled.ArrowForward,
                contentDescription = null,
                tint = fg.copy(alpha = 0.6f)
            )
        }
    }
}

/**
 * Uses the Card overload that takes onClick and enabled, so a disabled card ignores taps through
 * Material's own handling. Disabled cards also get a translucent surface, a grey icon circle, a
 * faded title and no arrow. onClick comes before habilitado in the parameter list, so callers here
 * use named arguments.
 */
@Composable
private fun BotonSeccion(
    titulo: String,
    descripcion: String,
    icono: ImageVector,
    onClick: () -> Unit,
    habilitado: Boolean
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = habilitado,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (habilitado) {
                // Enabled cards use the plain surface colour; only disabled ones are faded to 60 %
                // alpha.
                MaterialTheme.colorScheme.surface
            } else {
                MaterialTheme.colorScheme.surface.copy(alpha = 0.6f)
            }
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 44 dp circle switches between primaryContainer and surfaceVariant with the
            // enabled flag, and the icon tint below follows it.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(
                        if (habilitado) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icono,
                    contentDescription = null,
                    tint = if (habilitado) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                )
            }
            Spacer(Modifier.size(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = titulo,
                    color = if (habilitado) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium
                )
                // The description colour does not depend on habilitado, so it looks the same on
                // enabled and disabled cards.
                Text(
                    text = descripcion,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The arrow appears only on enabled cards, signalling that they lead somewhere.
            if (habilitado) {
                Icon(
                    imageVector = Icons.Filled.ArrowForward,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                )
            }
        }
    }
}
