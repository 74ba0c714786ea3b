/*
 * Builds the app's whole navigation graph, where every screen is a string route in one NavHost
 * that opens at the splash route. Each view model is created once here, above the NavHost. The
 * same instance is handed to every destination that takes it, so screens sharing a view model
 * share its state. Each route's lambda builds a destination object from the view models and
 * controller it needs, then renders it with the animation scope and back-stack entry. Routes with
 * a braced segment declare that segment as a string argument the destination reads from the entry.
 */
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
    // The composition's context is read once and passed to every view model factory and to the
    // dashboard and subscription destinations.
    val context = LocalContext.current
    // viewModel() is called outside any destination, so it resolves against the
    // ViewModelStoreOwner in scope around this graph rather than a back-stack entry. The instance
    // survives recomposition and lives as long as that owner, and the factory only runs when the
    // owner has no instance of this class yet.
    val clientesViewModel: ClientesViewModel = viewModel(
        factory = ClientesViewModel.Factory(context)
    )
    // cliente_detalle and vehiculo_form both receive this one instance.
    val vehiculosViewModel: VehiculosViewModel = viewModel(
        factory = VehiculosViewModel.Factory(context)
    )
    // catalogo and item_form share this instance.
    val catalogoViewModel: CatalogoViewModel = viewModel(
        factory = CatalogoViewModel.Factory(context)
    )
    // Only the config route receives it.
    val configViewModel: ConfigViewModel = viewModel(
        factory = ConfigViewModel.Factory(context)
    )
    // ViewModels de presupuestos
    val presupuestosViewModel: PresupuestosViewModel = viewModel(
        factory = PresupuestosViewModel.Factory(context)
    )
    // One instance serves the new, edit and detail budget routes, so state set on one of these
    // screens is still in the view model when another is shown.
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
    // Work order detail gets its own instance, separate from the list view model used by
    // ordenes_trabajo.
    val otDetalleViewModel: OrdenTrabajoDetalleViewModel = viewModel(
        factory = OrdenTrabajoDetalleViewModel.Factory(context)
    )
    // All four stock routes (list, new, edit and detail) share this one instance.
    val stockViewModel: StockViewModel = viewModel(
        factory = StockViewModel.Factory(context)
    )

    // The back stack begins at splash, which must match one of the routes declared below.
    NavHost(navController = navController, startDestination = "splash") {
        // Each destination object is constructed again whenever this entry's content recomposes.
        // Here this is the AnimatedContentScope receiver and it is the NavBackStackEntry.
        composable("splash") { SplashRouteContent(navController)(this, it) }
        composable("login") { LoginDestination(navController).Content(this, it) }
        composable("onboarding_taller") { OnboardingDestination(navController)(this, it) }
        composable("invitacion_pendiente") { InvitacionPendienteComposable(navController).invoke(this, it) }
        composable("dashboard") { DashboardNavContent(context, navController)(this, it) }
        composable("reportes") { ReportesNavContent(navController)(this, it) }
        composable("suscripcion") { SuscripcionNavContent(context, navController)(this, it) }
        // This route is rendered by calling Content inside with, passing only the entry explicitly
        // instead of the scope and entry pair.
        composable("tutorial") { entry -> with(TutorialRouteContent(navController)) { Content(entry) } }

        // ── Clientes ──────────────────────────────────────────────────────────
        composable("clientes") { entry -> with(ClientesRouteContent(clientesViewModel, navController)) { Content(entry) } }
        // The form route declares no argument, so no client id reaches it through the route.
        composable("cliente_form") { ClienteFormRouteContent(clientesViewModel, navController)(this, it) }
        // A route like cliente_detalle/abc matches with clienteId = "abc". Without that segment
        // the route does not match. The fragment reads clienteId from the back-stack entry.
        composable(
            "cliente_detalle/{clienteId}",
            arguments = listOf(navArgument("clienteId") { type = NavType.StringType })
        ) { ClienteDetalleRouteContent(vehiculosViewModel, navController, clientesViewModel)(this, it) }

        // ── Vehículos ─────────────────────────────────────────────────────────
        composable("vehiculo_form") { VehiculoFormRouteContent(vehiculosViewModel, navController)(this, it) }

        // ── Catálogo items ────────────────────────────────────────────────────
        composable("catalogo") { CatalogoRouteContent(catalogoViewModel, navController)(this, it) }
        composable("item_form") { ItemFormRouteContent(catalogoViewModel, navController)(this, it) }

        // ── Configuración ─────────────────────────────────────────────────────
        composable("config") { ConfigRouteContent(configViewModel, navController)(this, it) }
        // Built from the controller alone, with no view model from this function.
        composable("migrar_catalogo") { MigracionCatalogoDestination(navController).Content(this, it) }

        // ── Presupuestos ──────────────────────────────────────────────────────
        composable("presupuestos") { PresupuestosDestination(presupuestosViewModel, navController).Content(this, it) }
        // New budgets use their own route with no argument, not an optional presupuestoId on the
        // edit route.
        composable("presupuesto_form_nuevo") { PresupuestoFormNuevoDestination(presupuestoFormViewModel, navController).Content(this, it) }
        // For presupuesto_form_edit/42 the entry holds presupuestoId as the string "42".
        // StringType keeps it as text even when it is all digits.
        composable(
            "presupuesto_form_edit/{presupuestoId}",
            arguments = listOf(navArgument("presupuestoId") { type = NavType.StringType })
        ) { PresupuestoFormEditDestination(presupuestoFormViewModel, navController).Content(this, it) }
        // Receives both budget view models, the form one and the list one.
        composable(
            "presupuesto_detalle/{presupuestoId}",
            arguments = listOf(navArgument("presupuestoId") { type = NavType.StringType })
        ) { PresupuestoDetalleDestination(presupuestoFormViewModel, presupuestosViewModel, navController).Content(this, it) }

        // ── Perfil / Marca del taller ─────────────────────────────────────────
        composable("perfil_taller") { PerfilTallerDestination(perfilTallerViewModel, navController)(this, it) }

        // ── Órdenes de Trabajo ───────────────────────────────────────────────
        composable("ordenes_trabajo") { OrdenesTrabajoDestination(ordenesTrabajoViewModel, navController)(this, it) }
        // orden_detalle/7 yields otId "7", read by the detail destination from its entry.
        composable(
            "orden_detalle/{otId}",
            arguments = listOf(navArgument("otId") { type = NavType.StringType })
        ) { OrdenTrabajoDetalleDestination(otDetalleViewModel, navController)(this, it) }

        // ── Stock — Repuestos ────────────────────────────────────────────────
        composable("stock") { StockDestination(stockViewModel, navController)(this, it) }
        // Like the budget form, creating a part has a separate argument-free route.
        composable("repuesto_form_nuevo") { RepuestoFormNuevoDestination(stockViewModel, navController)(this, it) }
        // Edit and detail both take repuestoId from the path, so each needs a segment after the
        // slash to match.
        composable(
            "repuesto_form_edit/{repuestoId}",
            arguments = listOf(navArgument("repuestoId") { type = NavType.StringType })
        ) { RepuestoFormEditDestination(stockViewModel, navController)(this, it) }
        // Shares stockViewModel with the list and both form routes.
        composable(
            "repuesto_detalle/{repuestoId}",
            arguments = listOf(navArgument("repuestoId") { type = NavType.StringType })
        ) { RepuestoDetalleComposable(stockViewModel, navController).invoke(this, it) }

        // ── Catalogo de piezas ────────────────────────────────────────────────
        composable("catalogo_piezas") { CatalogoPiezasComposable(navController).invoke(this, it) }

        // ── Chat global ──────────────────────────────────────────────────────
        composable("chat_global") { ChatGlobalComposable(navController).invoke(this, it) }

        // ── Reportar problema ────────────────────────────────────────────────
        composable("reportar_problema") { ReporteComposable(navController).invoke(this, it) }
    }
}
