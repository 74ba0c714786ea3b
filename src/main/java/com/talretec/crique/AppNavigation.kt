package com.talretec.crique

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

// ─── Navegación ──────────────────────────────────────────────────────────────

@Composable
fun CriqueNavGraph(
    navController: NavHostController = rememberNavController()
) {
    // Each factory receives this composition's context, but a factory only runs the first time its
    // ViewModel is created for the current owner.
    val context = LocalContext.current
    // These ViewModels are created outside the NavHost. They are scoped to the ViewModelStoreOwner
    // where CriqueNavGraph is called, not to each destination. One instance is shared by every
    // screen below and outlives back-stack pops.
    val clientesViewModel: ClientesViewModel = viewModel(
        factory = ClientesViewModel.Factory(context)
    )
    val vehiculosViewModel: VehiculosViewModel = viewModel(
        factory = VehiculosViewModel.Factory(context)
    )
    val catalogoViewModel: CatalogoViewModel = viewModel(
        factory = CatalogoViewModel.Factory(context)
    )
    val configViewModel: ConfigViewModel = viewModel(
        factory = ConfigViewModel.Factory(context)
    )
    // ViewModels de presupuestos
    val presupuestosViewModel: PresupuestosViewModel = viewModel(
        factory = PresupuestosViewModel.Factory(context)
    )
    // New, edit and detail budget screens all get this one instance, so form state left by one
    // screen is still there when another opens.
    val presupuestoFormViewModel: PresupuestoFormViewModel = viewModel(
        factory = PresupuestoFormViewModel.Factory(context)
    )
    // ViewModel del perfil del taller
    val perfilTallerViewModel: PerfilTallerViewModel = viewModel(
        factory = PerfilTallerViewModel.Factory(context)
    )
    // ViewModels de OTs y Stock
    val ordenesTrabajoViewModel: OrdenesTrabajoViewModel = viewModel(
        factory = OrdenesTrabajoViewModel.Factory(context)
    )
    // Every orden_detalle/{otId} entry shares this single instance, whatever otId it was opened
    // with.
    val otDetalleViewModel: OrdenTrabajoDetalleViewModel = viewModel(
        factory = OrdenTrabajoDetalleViewModel.Factory(context)
    )
    val stockViewModel: StockViewModel = viewModel(
        factory = StockViewModel.Factory(context)
    )

    // Every navigate call must use these exact route strings. A route that matches none fails at
    // navigation time.
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") { SplashScreen(navController) }
        composable("login") { LoginScreen(navController) }
        composable("onboarding_taller") { OnboardingTallerScreen(navController) }
        composable("invitacion_pendiente") { InvitacionPendienteScreen(navController) }
        composable("dashboard") { DashboardScreen(context, navController) }
        composable("reportes") { ReportesScreen(navController) }
        composable("suscripcion") { SuscripcionScreen(context, navController) }
        composable("tutorial") { TutorialScreen(navController) }

        // ── Clientes ──────────────────────────────────────────────────────────
        composable("clientes") { ClientesScreen(clientesViewModel, navController) }
        composable("cliente_form") { ClienteFormScreen(clientesViewModel, navController) }
        // A route like cliente_detalle/abc matches with clienteId = "abc". Without that segment
        // the route does not match. The lambda hands no back-stack entry to the screen.
        composable(
            "cliente_detalle/{clienteId}",
            arguments = listOf(navArgument("clienteId") { type = NavType.StringType })
        ) { ClienteDetalleScreen(vehiculosViewModel, navController, clientesViewModel) }

        // ── Vehículos ─────────────────────────────────────────────────────────
        composable("vehiculo_form") { VehiculoFormScreen(vehiculosViewModel, navController) }

        // ── Catálogo items ────────────────────────────────────────────────────
        composable("catalogo") { CatalogoScreen(catalogoViewModel, navController) }
        composable("item_form") { ItemFormScreen(catalogoViewModel, navController) }

        // ── Configuración ─────────────────────────────────────────────────────
        composable("config") { ConfigScreen(configViewModel, navController) }
        composable("migrar_catalogo") { MigrarCatalogoScreen(navController) }

        // ── Presupuestos ──────────────────────────────────────────────────────
        composable("presupuestos") { PresupuestosScreen(presupuestosViewModel, navController) }
        // The create and edit routes differ only by the path argument. Both drive
        // presupuestoFormViewModel.
        composable("presupuesto_form_nuevo") { PresupuestoFormNuevoScreen(presupuestoFormViewModel, navController) }
        composable(
            "presupuesto_form_edit/{presupuestoId}",
            arguments = listOf(navArgument("presupuestoId") { type = NavType.StringType })
        ) { PresupuestoFormEditScreen(presupuestoFormViewModel, navController) }
        composable(
            "presupuesto_detalle/{presupuestoId}",
            arguments = listOf(navArgument("presupuestoId") { type = NavType.StringType })
        ) { PresupuestoDetalleScreen(presupuestoFormViewModel, presupuestosViewModel, navController) }

        // ── Perfil / Marca del taller ─────────────────────────────────────────
        composable("perfil_taller") { PerfilTallerScreen(perfilTallerViewModel, navController) }

        // ── Órdenes de Trabajo ───────────────────────────────────────────────
        composable("ordenes_trabajo") { OrdenesTrabajoScreen(ordenesTrabajoViewModel, navController) }
        composable(
            "orden_detalle/{otId}",
            arguments = listOf(navArgument("otId") { type = NavType.StringType })
        ) { OrdenDetalleScreen(otDetalleViewModel, navController) }

        // ── Stock — Repuestos ────────────────────────────────────────────────
        composable("stock") { StockScreen(stockViewModel, navController) }
        // stockViewModel backs the list, new, edit and detail screens for repuestos, so changes
        // made in one screen are visible in the others without reloading.
        composable("repuesto_form_nuevo") { RepuestoFormNuevoScreen(stockViewModel, navController) }
        composable(
            "repuesto_form_edit/{repuestoId}",
            arguments = listOf(navArgument("repuestoId") { type = NavType.StringType })
        ) { RepuestoFormEditScreen(stockViewModel, navController) }
        composable(
            "repuesto_detalle/{repuestoId}",
            arguments = listOf(navArgument("repuestoId") { type = NavType.StringType })
        ) { RepuestoDetalleScreen(stockViewModel, navController) }

        // ── Catalogo de piezas ────────────────────────────────────────────────
        composable("catalogo_piezas") { CatalogoPiezasScreen(navController) }

        // ── Chat global ──────────────────────────────────────────────────────
        composable("chat_global") { ChatGlobalScreen(navController) }

        // ── Reportar problema ────────────────────────────────────────────────
        composable("reportar_problema") { ReportarProblemaScreen(navController) }
    }
}
