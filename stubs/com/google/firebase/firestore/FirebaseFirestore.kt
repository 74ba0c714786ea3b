// Stand-in for Firebase Firestore: an in-memory document store, so the app and its tests run
// without the real service. Entry point, document store, atomic commits and snapshot listeners.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

class FirebaseFirestore private constructor() {
    /** Every document by full path ("talleres/t1/clientes/c1"), as a map of plain values. */
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val lock = Any()
    private val listeners = CopyOnWriteArrayList<SnapshotListener>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun collectionGroup(collectionId: String): Query {
        require(collectionId.isNotEmpty() && '/' !in collectionId) { "Invalid collection id: '$collectionId'" }
        return Query(this, collectionId, group = true)
    }

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [updateFunction] under the store lock and applies its writes at once; its value is the Task result. */
    fun <TResult> runTransaction(updateFunction: (Transaction) -> TResult): Task<TResult> = try {
        val result = synchronized(lock) {
            val transaction = Transaction(this)
            updateFunction(transaction).also { applyWrites(transaction.writes) }
        }
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    internal fun snapshot(ref: DocumentReference): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(ref, documents[ref.path]) }

    internal fun results(query: Query): QuerySnapshot = synchronized(lock) { query.execute(documents) }

    /** Applies [writes] atomically and completes with [result], or fails without writing anything. */
    internal fun <T> commit(writes: List<Write>, result: T?): Task<T> = try {
        applyWrites(writes)
        Tasks.forResult<T>(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun applyWrites(writes: List<Write>) = synchronized(lock) {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (write in writes) {
            val current = if (write.path in staged) staged[write.path] else documents[write.path]
            val base = when {
                !write.isUpdate -> emptyMap()
                current != null -> current
                else -> throw FirebaseFirestoreException(
                    "No document to update: ${write.path}", FirebaseFirestoreException.Code.NOT_FOUND
                )
            }
            staged[write.path] = write.fields?.let { Values.applyFields(base, it) }
        }
        staged.forEach { (path, document) -> if (document == null) documents.remove(path) else documents[path] = document }
        // Still under the lock, so snapshots are posted in commit order.
        listeners.filter { listener -> staged.keys.any { listener.query.covers(it) } }.forEach(::deliver)
    }

    internal fun listen(
        query: Query,
        listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit
    ): ListenerRegistration {
        val registration = SnapshotListener(query, listener)
        synchronized(lock) {
            listeners += registration
            deliver(registration)
        }
        return registration
    }

    private fun deliver(listener: SnapshotListener) {
        val snapshot = results(listener.query)
        Handler(Looper.getMainLooper()).post { if (listener.active) listener.callback(snapshot, null) }
    }

    private inner class SnapshotListener(
        val query: Query,
        val callback: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit
    ) : ListenerRegistration {
        @Volatile
        var active = true

        override fun remove() {
            active = false
            listeners.remove(this)
        }
    }

    companion object {
        private val shared = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

/** One pending write: a whole-document replacement, a field update of an existing document, or (no fields) a delete. */
internal class Write(val path: String, val fields: Map<String, Any?>?, val isUpdate: Boolean)

interface ListenerRegistration {
    fun remove()
}
