// Stand-in for Firebase Firestore: an in-memory document store, so the app and its tests run
// without the real service. Batches, transactions, field sentinels, the exception and annotations.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException

/** Collects writes and applies them all at once on [commit]; an update of a missing document fails the lot. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = apply {
        writes += Write(documentRef.path, Values.toDocument(data), isUpdate = false)
    }

    fun update(
        documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?
    ): WriteBatch = update(documentRef, Values.fieldsOf(field, value, moreFieldsAndValues))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply {
        writes += Write(documentRef.path, Values.toFields(data), isUpdate = true)
    }

    fun delete(documentRef: DocumentReference): WriteBatch = apply {
        writes += Write(documentRef.path, null, isUpdate = false)
    }

    fun commit(): Task<Void> = firestore.commit(writes.toList(), null)
}

/** Reads see the store as it is; writes are applied together when the transaction function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.snapshot(documentRef)

    fun set(documentRef: DocumentReference, data: Any): Transaction = apply {
        writes += Write(documentRef.path, Values.toDocument(data), isUpdate = false)
    }

    fun update(
        documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?
    ): Transaction = update(documentRef, Values.fieldsOf(field, value, moreFieldsAndValues))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction = apply {
        writes += Write(documentRef.path, Values.toFields(data), isUpdate = true)
    }
}

/** Sentinels whose effect depends on the stored value they replace. */
sealed class FieldValue {
    internal abstract fun applyTo(current: Any?): Any?

    private class Increment(val delta: Number) : FieldValue() {
        override fun applyTo(current: Any?): Any? = when {
            current !is Number -> delta
            current is Long && delta is Long -> current + delta
            else -> current.toDouble() + delta.toDouble()
        }
    }

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        override fun applyTo(current: Any?): Any? = elements.fold((current as? List<*>).orEmpty()) { list, element ->
            if (list.any { Values.valueEquals(it, element) }) list else list + element
        }
    }

    private class ArrayRemove(val elements: List<Any?>) : FieldValue() {
        override fun applyTo(current: Any?): Any? =
            (current as? List<*>).orEmpty().filterNot { value -> elements.any { Values.valueEquals(value, it) } }
    }

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(l: Double): FieldValue = Increment(l)

        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map(Values::toPlain))

        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = ArrayRemove(elements.map(Values::toPlain))
    }
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND }
}

/** Marks the property that receives the document id on read; it is not stored on write. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** Marker only: unknown stored fields are always ignored on read. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
