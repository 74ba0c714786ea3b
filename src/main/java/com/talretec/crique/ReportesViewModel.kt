/*
 * Drives a monthly financial report screen. It checks whether the signed-in user owns a workshop,
 * and for owners only it loads the report for a chosen year and month. All screen data lives in
 * one immutable Estado published through a StateFlow. inicializar must run first, because it sets
 * tallerId and esDueno, and calcular does nothing until both are set. Month navigation writes anio
 * and mes, then recalculates and cancels any load still running.
 */
package com.talretec.crique

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReportesViewModel(
    private val authRepository: AuthRepository,
    private val reportesRepository: ReportesRepository
) : ViewModel() {

    /**
     * Every change goes through update with copy, so coroutines that touch different fields do not
     * overwrite each other's values.
     */
    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    /**
     * Stays empty until an owner is resolved, and calcular treats blank as not ready.
     */
    private var tallerId = ""
    private var calculo: Job? = null

    init {
        // The starting month comes from the Buenos Aires zone, not the device zone. Calendar.MONTH
        // is zero-based, so adding 1 keeps mes in 1..12.
        val tz = TimeZone.getTimeZone("America/Argentina/Buenos_Aires")
        val cal = Calendar.getInstance(tz)
        _estado.value = _estado.value.copy(
            anio = cal.get(Calendar.YEAR),
            mes = cal.get(Calendar.MONTH) + 1
        )
    }

    fun inicializar() {
        // With no signed-in user this returns without changing state, so the screen keeps its
        // defaults.
        val user = authRepository.currentUser ?: return
        viewModelScope.launch {
            try {
                _estado.update { it.copy(cargando = true, error = null) }
                // A null email is passed as an empty string.
                val resolucion = authRepository.resolverTallerDelUsuario(user.uid, user.email ?: "")

                when (resolucion) {
                    is ResultadoResolucion.DuenoExistente -> {
                        tallerId = resolucion.taller.id
                        _estado.update { it.copy(esDueno = true, sinPermisos = false) }
                        // cargando stays true here until the job started by calcular clears it.
                        calcular()
                    }
                    is ResultadoResolucion.EmpleadoExistente -> {
                        _estado.update {
                            it.copy(
                                cargando = false,
                                esDueno = false,
                                sinPermisos = true
                            )
                        }
                    }
                    else -> {
                        _estado.update {
                            it.copy(
                                cargando = false,
                                esDueno = false,
                                sinPermisos = true
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                _estado.update { it.copy(cargando = false, error = "Error al cargar: ${e.message}") }
            }
        }
    }

    fun cambiarMes(anio: Int, mes: Int) {
        _estado.update { it.copy(anio = anio, mes = mes) }
        calcular()
    }

    fun mesAnterior() {
        val estado = _estado.value
        // For example, January 2024 (mes 1) becomes mes 0, which wraps to December 2023.
        var mes = estado.mes - 1
        var anio = estado.anio
        if (mes < 1) {
            mes = 12
            anio--
        }
        cambiarMes(anio, mes)
    }

    fun mesSiguiente() {
        val estado = _estado.value
        var mes = estado.mes + 1
        var anio = estado.anio
        // For example, December 2024 (mes 13) wraps to January 2025.
        if (mes > 12) {
            mes = 1
            anio++
        }
        cambiarMes(anio, mes)
    }

    private fun calcular() {
        // cambiarMes has already stored the new month before this check, so a non-owner sees the
        // month change without a report.
        if (tallerId.isBlank() || !_estado.value.esDueno) return
        // A month chosen while an earlier one is still loading cancels it, so only the shown
        // month's report lands.
        calculo?.cancel()
        calculo = viewModelScope.launch {
            _estado.update { it.copy(cargando = true, error = null) }
            try {
                // anio and mes are read when the job runs, so they reflect the latest cambiarMes.
                val reporte = reportesRepository.calcularReporteMensual(
                    tallerId,
                    _estado.value.anio,
                    _estado.value.mes
                )
                _estado.update { it.copy(cargando = false, reporte = reporte) }
            } catch (e: CancellationException) {
                // A job cancelled by a newer month ends here without writing an error.
                throw e
            } catch (e: Exception) {
                _estado.update {
                    it.copy(cargando = false, error = "Error al calcular reporte: ${e.message}")
                }
            }
        }
    }

    fun limpiarError() {
        _estado.update { it.copy(error = null) }
    }

    /**
     * reporte is not cleared when a new load starts, so the previous month's report stays visible
     * until it is replaced.
     */
    data class Estado(
        val cargando: Boolean = false,
        val anio: Int = 0,
        val mes: Int = 0,
        val esDueno: Boolean = false,
        val sinPermisos: Boolean = false,
        val reporte: ReporteFinanciero? = null,
        val error: String? = null
    )

    companion object {
        /**
         * Both repositories get the application context, so the ViewModel never holds an Activity.
         * modelClass is ignored, and this factory always builds a ReportesViewModel.
         */
        fun Factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val ctx = context.applicationContext
                return ReportesViewModel(
                    authRepository = AuthRepository(ctx),
                    reportesRepository = ReportesRepository()
                ) as T
            }
        }
    }
}
