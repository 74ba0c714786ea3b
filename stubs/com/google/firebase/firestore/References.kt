// Stand-in for Firebase Firestore: an in-memory document store, so the app and its tests run
// without the real service. Queries and collection/document references.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.Values.compare
import com.google.firebase.firestore.Values.sameKind
import com.google.firebase.firestore.Values.valueEquals
import java.security.SecureRandom

private typealias StoredDocument = Map.Entry<String, Map<String, Any?>>

/** Documents of one collection path, or of every collection named [scope] when [group] is true. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    private val scope: String,
    private val group: Boolean,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val fromEnd: Boolean = false
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = Values.toPlain(value)
        return where { it.containsKey(field) && valueEquals(it[field], expected) }
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = range(field, value) { it >= 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any): Query = range(field, value) { it <= 0 }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query = copy(limit = limit, fromEnd = false)

    fun limitToLast(limit: Long): Query = copy(limit = limit, fromEnd = true)

    // Builds the snapshot from the in-memory store and returns a task that is already complete,
    // unlike Firestore, whose get() finishes later, once the cache or server has answered.
    fun get(): Task<QuerySnapshot> = checked { Tasks.forResult(firestore.results(this)) }

    fun addSnapshotListener(
        listener: (snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) -> Unit
    ): ListenerRegistration = checked { firestore.listen(this, listener) }

    /** True when a write to [documentPath] can change this query's result. */
    internal fun covers(documentPath: String): Boolean {
        val collectionPath = documentPath.substringBeforeLast('/')
        return if (group) collectionPath.substringAfterLast('/') == scope else collectionPath == scope
    }

    internal fun execute(documents: Map<String, Map<String, Any?>>): QuerySnapshot {
        // orderBy fields first (documents lacking one are left out, as in Firestore), then the path
        // in the direction of the last orderBy.
        val sign = { direction: Direction? -> if (direction == Direction.DESCENDING) -1 else 1 }
        val order = orders.map { (field, direction) ->
            Comparator<StoredDocument> { a, b -> sign(direction) * compare(a.value[field], b.value[field]) }
        }.fold(Comparator<StoredDocument> { _, _ -> 0 }) { all, next -> all.then(next) }
        val pathSign = sign(orders.lastOrNull()?.second)
        val byPath = Comparator<StoredDocument> { a, b -> pathSign * a.key.compareTo(b.key) }
        val matches = documents.entries
            .filter { (path, data) ->
                covers(path) && orders.all { data.containsKey(it.first) } && filters.all { it(data) }
            }
            .sortedWith(order.then(byPath))
        val limited = when {
            limit == null -> matches
            fromEnd -> matches.takeLast(limit.toInt())
            else -> matches.take(limit.toInt())
        }
        return QuerySnapshot(limited.map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) })
    }

    private fun range(field: String, value: Any, accept: (Int) -> Boolean): Query {
        val bound = Values.toPlain(value)
        return where { sameKind(it[field], bound) && accept(compare(it[field], bound)) }
    }

    private fun where(filter: (Map<String, Any?>) -> Boolean) = copy(filters = filters + filter)

    private fun copy(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit,
        fromEnd: Boolean = this.fromEnd
    ) = Query(firestore, scope, group, filters, orders, limit, fromEnd)

    private fun <T> checked(block: () -> T): T {
        check(!fromEnd || orders.isNotEmpty()) { "limitToLast() queries require at least one orderBy() clause" }
        return block()
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, checkPath(path, documentPath = false), group = false) {

    val id: String get() = path.substringAfterLast('/')

    /** The document this collection belongs to, or null for a root collection. */
    val parent: DocumentReference?
        get() = if ('/' in path) DocumentReference(firestore, path.substringBeforeLast('/')) else null

    fun document(): DocumentReference = document(newId())

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        return firestore.commit(listOf(Write(ref.path, Values.toDocument(data), isUpdate = false)), ref)
    }

    private companion object {
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()

        fun newId() = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    init {
        checkPath(path, documentPath = true)
    }

    val id: String get() = path.substringAfterLast('/')

    val parent: CollectionReference get() = CollectionReference(firestore, path.substringBeforeLast('/'))

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, "$path/$collectionPath")

    /**
     * The snapshot comes from the in-memory store in a task that is already complete, whereas
     * Firestore's get() completes asynchronously.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(this))

    /** Replaces the whole document. */
    fun set(data: Any): Task<Void> =
        firestore.commit(listOf(Write(path, Values.toDocument(data), isUpdate = false)), null)

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(Values.fieldsOf(field, value, moreFieldsAndValues))

    fun update(data: Map<String, Any?>): Task<Void> =
        firestore.commit(listOf(Write(path, Values.toFields(data), isUpdate = true)), null)
}

/** Collection paths have an odd number of segments and document paths an even one; none may be empty. */
private fun checkPath(path: String, documentPath: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() } && (segments.size % 2 == 0) == documentPath) {
        "Invalid ${if (documentPath) "document" else "collection"} path: '$path'"
    }
    return path
}
