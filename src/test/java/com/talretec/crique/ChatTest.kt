package com.talretec.crique

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatReglasTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun unMensajeVacioNoSeEnvia() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        System.setProperty("crique.cuenta", "chat-${UUID.randomUUID()}@crique.test")
        val auth = AuthViewModel.Factory(app).create(AuthViewModel::class.java)
        auth.iniciarSesionConGoogle()
        esperar { auth.estado.value !is AuthEstado.Cargando && auth.estado.value !is AuthEstado.Idle }
        val vm = ChatGlobalViewModel.Factory(app).create(ChatGlobalViewModel::class.java)
        vm.inicializar()
        esperar { !vm.estado.value.cargando }

        vm.enviarMensaje("   ")
        vm.enviarMensaje("hola")
        val mios = { vm.estado.value.mensajes.filter { it.autorUid == vm.estado.value.miUid } }
        esperar { mios().isNotEmpty() }
        assertEquals(listOf("hola"), mios().map { it.texto })
    }
}
