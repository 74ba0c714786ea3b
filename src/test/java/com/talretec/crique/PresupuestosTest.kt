package com.talretec.crique

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/** The rules the budget screens rest on: totals, the state chain with its one work order, payment, validation. */
@RunWith(RobolectricTestRunner::class)
class PresupuestosReglasTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun dispositivoSinServicioDeCredenciales() =
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    @Test
    fun recalcularAplicaDescuentoIvaYExtras() {
        val items = listOf(ItemPresupuesto(subtotal = 3000.0), ItemPresupuesto(subtotal = 2000.0))
        val p = Presupuesto(items = items, descuentoValor = 10.0, ivaActivo = true, ivaPorcentaje = 21.0).recalcular()
        assertEquals(5000.0, p.subtotal, 0.001)
        assertEquals(500.0, p.descuentoMonto, 0.001)
        assertEquals(945.0, p.ivaMonto, 0.001)
        assertEquals(5445.0, p.total, 0.001)

        // A fixed discount above the subtotal leaves zero; extras come after discount and IVA.
        val q = p.copy(
            descuentoTipo = Presupuesto.DESCUENTO_MONTO, descuentoValor = 7000.0,
            itemsExtras = listOf(ItemPresupuesto(subtotal = 800.0))
        ).recalcular()
        assertEquals(0.0, q.total, 0.001)
        assertEquals(800.0, q.totalParaCobrar(), 0.001)
    }

    @Test
    fun guardarSinClienteMuestraSuError() {
        val form = formNuevo("sin.cliente")
        form.agregarItem(ItemCatalogo(id = "i1", descripcion = "Alineación", precioFijo = 1000.0))
        form.guardar { error("no debía guardarse") }
        assertEquals("Tenés que seleccionar un cliente y un vehículo", form.estado.value.error)
    }

    @Test
    fun aprobarCreaUnaSolaOrdenYElCobroCierra() {
        val form = formNuevo("flujo")
        val lista = PresupuestosViewModel.Factory(app).create(PresupuestosViewModel::class.java)
        lista.inicializar()
        esperar { lista.getTallerIdActual().isNotBlank() }
        val tallerId = lista.getTallerIdActual()
        form.seleccionarClienteYVehiculo(Cliente(id = "c1", nombre = "Ana"), Vehiculo(id = "v1", patente = "AB123CD"))
        form.agregarItem(ItemCatalogo(id = "i1", descripcion = "Alineación", precioFijo = 1000.0))
        var id = ""
        form.guardar { id = it }
        esperar { id.isNotEmpty() }

        fun estado() = lista.estado.value.presupuestos.firstOrNull { it.id == id }
        lista.cambiarEstado(id, Presupuesto.ESTADO_ENVIADO)
        esperar { estado()?.estado == Presupuesto.ESTADO_ENVIADO }
        lista.cambiarEstado(id, Presupuesto.ESTADO_APROBADO)
        esperar { estado()?.estado == Presupuesto.ESTADO_EN_REPARACION }

        val ordenes = OrdenTrabajoRepository()
        val otId = runBlocking { ordenes.buscarOrdenPorPresupuesto(tallerId, id) }!!.id
        // A second creation for the same budget returns the existing order.
        assertEquals(otId, runBlocking { ordenes.crearDesdePresupuesto(tallerId, estado()!!, "u", "Ana") })
        val cuantas = runBlocking {
            Firebase.firestore.collection("talleres").document(tallerId).collection("ordenesTrabajo")
                .whereEqualTo("presupuestoId", id).get().await().documents.size
        }
        assertEquals(1, cuantas)

        lista.registrarCobro(id, Presupuesto.PAGO_TRANSFERENCIA, 1000.0, "Pagó todo")
        esperar { estado()?.estado == Presupuesto.ESTADO_COBRADO }
        val cobrado = estado()!!
        assertEquals(Presupuesto.PAGO_TRANSFERENCIA, cobrado.metodoPago)
        assertEquals(1000.0, cobrado.montoCobrado, 0.001)
        assertEquals("Pagó todo", cobrado.notasCobro)
    }

    /** Signs in a new account, creates its workshop and opens a new budget form. */
    private fun formNuevo(nombre: String): PresupuestoFormViewModel {
        val email = "$nombre.${System.nanoTime()}@crique.test"
        System.setProperty("crique.cuenta", email)
        val auth = AuthViewModel.Factory(app).create(AuthViewModel::class.java)
        auth.iniciarSesionConGoogle()
        esperar { auth.estado.value == AuthEstado.NecesitaOnboarding }
        val onboarding = OnboardingViewModel.Factory(app).create(OnboardingViewModel::class.java)
        onboarding.actualizarNombreTaller("Taller $email")
        var creado = false
        onboarding.crearTaller { creado = true }
        esperar { creado }
        val form = PresupuestoFormViewModel.Factory(app).create(PresupuestoFormViewModel::class.java)
        form.inicializarNuevo()
        esperar { form.estado.value.presupuesto != null }
        return form
    }
}
