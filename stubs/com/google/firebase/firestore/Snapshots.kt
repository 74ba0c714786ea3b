// Stand-in for Firebase Firestore: an in-memory document store, so the app and its tests run
// without the real service. Read results: document and query snapshots.
package com.google.firebase.firestore

/** A document as read; [exists] is false and every read gives null when the document is missing. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists(): Boolean = fields != null

    operator fun get(field: String): Any? = fields?.get(field)

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getString(field: String): String? = typed(field)

    /** Maps the document onto [valueType] and fills its @DocumentId fields; null when the document is missing. */
    fun <T> toObject(valueType: Class<T>): T? = fields?.let { Values.toObject(it, valueType, reference) }

    private inline fun <reified T> typed(field: String): T? =
        get(field)?.let { it as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.simpleName}") }
}

inline fun <reified T : Any> DocumentSnapshot.toObject(): T? = toObject(T::class.java)

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    val size: Int get() = documents.size
}
