/*
 * Holds the screen routes as string constants: plain names for fixed screens, and templates with a
 * braced placeholder segment for screens that need an id. The helper functions fill those
 * templates by string interpolation. Each helper's prefix must therefore stay identical to its
 * template for the built route to fit it.
 */
package com.talretec.crique

object Rutas {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val DASHBOARD = "dashboard"

    // Clientes y Vehículos
    const val CLIENTES = "clientes"
    /**
     * Template whose {clienteId} segment is filled by clienteDetalle, so both prefixes must match
     * exactly.
     */
    const val CLIENTE_DETALLE = "cliente_detalle/{clienteId}"
    const val CLIENTE_FORM = "cliente_form"
    const val VEHICULO_FORM = "vehiculo_form"

    // Presupuestos
    const val PRESUPUESTOS = "presupuestos"
    const val PRESUPUESTO_FORM_NUEVO = "presupuesto_form_nuevo"
    const val PRESUPUESTO_FORM_EDIT = "presupuesto_form_edit/{presupuestoId}"
    const val PRESUPUESTO_DETALLE = "presupuesto_detalle/{presupuestoId}"
    const val CATALOGO_PIEZAS = "catalogo_piezas"

    // Órdenes de Trabajo
    const val ORDENES_TRABAJO = "ordenes_trabajo"
    const val ORDEN_DETALLE = "orden_detalle/{otId}"

    // Onboarding
    const val ONBOARDING_TALLER = "onboarding_taller"

    // Invitación
    const val INVITACION_PENDIENTE = "invitacion_pendiente"

    // Stock, chat, reportes y suscripción
    const val STOCK = "stock"
    const val CHAT_GLOBAL = "chat_global"
    const val REPORTES = "reportes"
    const val REPORTAR_PROBLEMA = "reportar_problema"
    const val SUSCRIPCION = "suscripcion"

    // Migración de catálogo
    const val MIGRAR_CATALOGO = "migrar_catalogo"

    // Perfil del taller e ítems
    const val PERFIL_TALLER = "perfil_taller"
    const val ITEM_FORM = "item_form"

    // Catálogo de Repuestos
    const val CATALOGO = "catalogo"
    const val REPUESTO_FORM_NUEVO = "repuesto_form_nuevo"
    /**
     * Edit and detail templates share the {repuestoId} name but differ in prefix; repuestoFormEdit
     * and repuestoDetalle each build one.
     */
    const val REPUESTO_FORM_EDIT = "repuesto_form_edit/{repuestoId}"
    const val REPUESTO_DETALLE = "repuesto_detalle/{repuestoId}"

    const val TUTORIAL = "tutorial"

    /**
     * Interpolates the id unchanged, e.g. clienteDetalle("42") gives "cliente_detalle/42"; an id
     * containing a slash would add an extra path segment.
     */
    fun clienteDetalle(clienteId: String) = "cliente_detalle/$clienteId"
    fun presupuestoFormEdit(id: String) = "presupuesto_form_edit/$id"
    fun presupuestoDetalle(id: String) = "presupuesto_detalle/$id"
    fun ordenDetalle(otId: String) = "orden_detalle/$otId"

    // Helpers para Repuestos
    fun repuestoFormEdit(id: String) = "repuesto_form_edit/$id"
    fun repuestoDetalle(id: String) = "repuesto_detalle/$id"

    const val CONFIG = "config"
}
