package com.talretec.crique

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

/**
 * Repositorio para operaciones de taller
 */
class TallerRepository {

    private val firestore = Firebase.firestore

    /**
     * Crea un nuevo taller para un dueño y lo asigna
     */
    suspend fun crearTallerNuevo(
        firebaseUser: FirebaseUser,
        nombreTaller: String,
        direccion: String,
        telefono: String,
        ciudad: String = "",
        provincia: String = ""
    ): Taller {
        // One timestamp is used for fechaAlta and fechaModificacion on the taller and for fechaAlta
        // and fechaUltimoLogin on the owner record, so all four values are equal.
        val ahora = Timestamp.now()

        // Crear el taller
        val taller = Taller(
            duenoUid = firebaseUser.uid,
            duenoEmail = firebaseUser.email ?: "",
            duenoNombre = firebaseUser.displayName ?: "",
            duenoFoto = firebaseUser.photoUrl?.toString() ?: "",
            nombre = nombreTaller,
            direccion = direccion,
            ciudad = ciudad,
            provincia = provincia,
            telefono = telefono,
            email = firebaseUser.email ?: "",
            plan = "trial",
            activo = true,
            fechaAlta = ahora,
            fechaModificacion = ahora
        )

        // The taller is added first because the owner record's path needs the generated id. The
        // writes are separate, so if the second throws, the taller document stays without an owner
        // record.
        val docRef = firestore.collection("talleres").add(taller).await()
        val tallerId = docRef.id

        // Crear el usuario como dueño en la subcolección
        val usuarioDueno = usuarioDe(firebaseUser, "dueno", ahora)

        // The record is keyed by the owner's uid, so calling set again for the same user replaces
        // it.
        firestore.collection("talleres")
            .document(tallerId)
            .collection("usuarios")
            .document(firebaseUser.uid)
            .set(usuarioDueno)
            .await()

        return taller.copy(id = tallerId)
    }

    /**
     * Acepta la invitación de [taller]: crea el usuario con su [rol], invitado por el dueño, y borra
     * la invitación `invitaciones/{email}`, todo junto.
     */
    suspend fun aceptarInvitacion(firebaseUser: FirebaseUser, taller: Taller, rol: String) {
        val usuario = usuarioDe(firebaseUser, rol, Timestamp.now(), invitadoPor = taller.duenoUid)
        val usuarioRef = firestore.collection("talleres")
            .document(taller.id)
            .collection("usuarios")
            .document(firebaseUser.uid)
        firestore.batch()
            .set(usuarioRef, usuario)
            // Usuario keeps uid only as the document id; the employee lookup queries it as a field.
            .update(usuarioRef, "uid", firebaseUser.uid)
            .delete(firestore.collection("invitaciones").document(firebaseUser.email ?: ""))
            .commit()
            .await()
    }

    /** El registro activo de la cuenta en un taller, como lo escriben el alta del dueño y una invitación aceptada. */
    private fun usuarioDe(firebaseUser: FirebaseUser, rol: String, ahora: Timestamp, invitadoPor: String = "") = Usuario(
        uid = firebaseUser.uid,
        email = firebaseUser.email ?: "",
        nombre = firebaseUser.displayName ?: "",
        foto = firebaseUser.photoUrl?.toString() ?: "",
        rol = rol,
        activo = true,
        invitadoPor = invitadoPor,
        fechaAlta = ahora,
        fechaUltimoLogin = ahora
    )

    /**
     * Actualiza los datos extras del taller (CUIT, cuenta bancaria, etc.)
     */
    suspend fun actualizarDatosExtras(
        duenoUid: String,
        cuit: String = "",
        razonSocial: String = "",
        aliasMp: String = "",
        cbu: String = "",
        titularCuenta: String = "",
        banco: String = ""
    ) {
        // Buscar el taller del dueño
        val tallerQuery = firestore.collection("talleres")
            .whereEqualTo("duenoUid", duenoUid)
            .limit(1)
            .get()
            .await()

        // An owner without a taller makes this throw before anything is written.
        if (tallerQuery.isEmpty) {
            throw Exception("No se encontro el taller del usuario")
        }

        // Because of limit(1), only one matching taller is ever updated.
        val tallerDoc = tallerQuery.documents.first()
        val tallerId = tallerDoc.id

        // Actualizar campos no vacios
        val updates = mutableMapOf<String, Any>()
        // A blank argument leaves its stored field unchanged, so this method can set these fields
        // but never clear them.
        if (cuit.isNotBlank()) updates["cuit"] = cuit
        if (razonSocial.isNotBlank()) updates["razonSocial"] = razonSocial
        if (aliasMp.isNotBlank()) updates["aliasMercadoPago"] = aliasMp
        if (cbu.isNotBlank()) updates["cbu"] = cbu
        if (titularCuenta.isNotBlank()) updates["titularCuenta"] = titularCuenta
        if (banco.isNotBlank()) updates["banco"] = banco

        // When every argument is blank nothing is written, not even the activity timestamp.
        if (updates.isNotEmpty()) {
            updates["fechaUltimaActividad"] = Timestamp.now()
            firestore.collection("talleres")
                .document(tallerId)
                .update(updates)
                .await()
        }
    }

    /**
     * Obtiene un taller por su ID
     */
    suspend fun obtenerTaller(tallerId: String): Taller? {
        val doc = firestore.collection("talleres")
            .document(tallerId)
            .get()
            .await()
        // toObject yields null for a document that does not exist, so an unknown id returns null.
        return doc.toObject(Taller::class.java)?.copy(id = doc.id)
    }

    /**
     * Actualiza la última actividad del taller
     */
    suspend fun actualizarUltimaActividad(tallerId: String) {
        // update fails on a missing document; it never creates one.
        firestore.collection("talleres")
            .document(tallerId)
            .update("fechaUltimaActividad", Timestamp.now())
            .await()
    }
}
