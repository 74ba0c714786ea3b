// Stand-in for Firebase Firestore: an in-memory document store, so the app and its tests run
// without the real service. Conversion between app objects and stored plain values, and comparisons.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.math.BigDecimal

/**
 * Stored values are plain: String, Long, Double, Boolean, Timestamp, List, Map and null. Objects go through
 * Gson trees, in which a Timestamp is an object holding only the two marker keys below.
 */
internal object Values {
    private const val SECONDS = "__timestamp_seconds"
    private const val NANOS = "__timestamp_nanos"

    private object TimestampAdapter : TypeAdapter<Timestamp>() {
        override fun write(out: JsonWriter, value: Timestamp?) {
            if (value == null) out.nullValue()
            else out.beginObject().name(SECONDS).value(value.seconds).name(NANOS).value(value.nanoseconds.toLong())
                .endObject()
        }

        override fun read(reader: JsonReader): Timestamp? {
            if (reader.peek() == JsonToken.NULL) return null.also { reader.nextNull() }
            var seconds = 0L
            var nanos = 0
            reader.beginObject()
            while (reader.hasNext()) when (reader.nextName()) {
                SECONDS -> seconds = reader.nextLong()
                NANOS -> nanos = reader.nextInt()
                else -> reader.skipValue()
            }
            reader.endObject()
            return Timestamp(seconds, nanos)
        }
    }

    /** Writes nulls like Firestore does, and leaves @DocumentId properties out. */
    private val writer: Gson = GsonBuilder()
        .registerTypeAdapter(Timestamp::class.java, TimestampAdapter)
        .serializeNulls()
        .serializeSpecialFloatingPointValues()
        .addSerializationExclusionStrategy(object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes) = f.getAnnotation(DocumentId::class.java) != null
            override fun shouldSkipClass(clazz: Class<*>) = false
        })
        .create()

    private val reader: Gson = GsonBuilder().registerTypeAdapter(Timestamp::class.java, TimestampAdapter).create()

    /** Converts any value the app passes in to plain values; FieldValue sentinels are kept as they are. */
    fun toPlain(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Timestamp, is FieldValue -> value
        is Double, is Float, is BigDecimal -> value.toDouble()
        is Number -> value.toLong()
        is Char -> value.toString()
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toPlain(v) }
        is Iterable<*> -> value.map(::toPlain)
        is Array<*> -> value.map(::toPlain)
        else -> fromTree(writer.toJsonTree(value))
    }

    fun toDocument(data: Any): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return toPlain(data) as? Map<String, Any?>
            ?: throw IllegalArgumentException("A document must be a Map or an object, not ${data.javaClass.name}")
    }

    fun toFields(data: Map<String, Any?>): Map<String, Any?> = data.mapValues { toPlain(it.value) }

    /** The (field, value, field, value, ...) arguments of update() as a map. */
    fun fieldsOf(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> {
        require(more.size % 2 == 0) { "update() needs a value for every field name" }
        val pairs = listOf(field to value) + more.toList().chunked(2).map { (f, v) ->
            (f as? String ?: throw IllegalArgumentException("Field names must be Strings: $f")) to v
        }
        return toFields(pairs.toMap(LinkedHashMap()))
    }

    /** [fields] written over [base], each sentinel computed from the value it replaces. */
    fun applyFields(base: Map<String, Any?>, fields: Map<String, Any?>): Map<String, Any?> =
        LinkedHashMap(base).apply {
            fields.forEach { (field, value) ->
                this[field] = if (value is FieldValue) value.applyTo(this[field]) else value
            }
        }

    fun <T> toObject(data: Map<String, Any?>, type: Class<T>, ref: DocumentReference): T {
        val obj = reader.fromJson(toTree(data), type)
        generateSequence<Class<*>>(type) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter { it.isAnnotationPresent(DocumentId::class.java) }
            .forEach { field ->
                field.isAccessible = true
                field.set(obj, if (field.type == DocumentReference::class.java) ref else ref.id)
            }
        return obj
    }

    private fun fromTree(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element is JsonArray -> element.map(::fromTree)
        element is JsonObject && element.size() == 2 && element.has(SECONDS) && element.has(NANOS) ->
            Timestamp(element[SECONDS].asLong, element[NANOS].asInt)
        element is JsonObject -> element.entrySet().associate { (k, v) -> k to fromTree(v) }
        else -> (element as JsonPrimitive).let {
            when {
                it.isBoolean -> it.asBoolean
                it.isString -> it.asString
                else -> when (val n = it.asNumber) {
                    is Double, is Float -> n.toDouble()
                    is Long, is Int, is Short, is Byte -> n.toLong()
                    else -> n.toDouble().let { d -> if (d % 1.0 == 0.0) d.toLong() else d }
                }
            }
        }
    }

    private fun toTree(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Timestamp -> writer.toJsonTree(value)
        is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k.toString(), toTree(v)) } }
        is List<*> -> JsonArray().apply { value.forEach { add(toTree(it)) } }
        else -> throw IllegalStateException("Not a stored value: $value")
    }

    /** Equality as queries and array sentinels see it: numbers by value, lists and maps element by element. */
    fun valueEquals(a: Any?, b: Any?): Boolean = when {
        a is Number && b is Number -> compare(a, b) == 0
        a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { valueEquals(a[it], b[it]) }
        a is Map<*, *> && b is Map<*, *> -> a.keys == b.keys && a.all { (k, v) -> valueEquals(v, b[k]) }
        else -> a == b
    }

    /** Range filters only match values of the same kind (numbers with numbers, Timestamps with Timestamps...). */
    fun sameKind(a: Any?, b: Any?) = rank(a) == rank(b)

    /** Total order for orderBy: null < Boolean < number < Timestamp < String < List < Map. */
    fun compare(a: Any?, b: Any?): Int {
        if (rank(a) != rank(b)) return rank(a).compareTo(rank(b))
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            else -> 0 // lists and maps are not ordered among themselves
        }
    }

    private fun rank(v: Any?) = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is List<*> -> 5
        is Map<*, *> -> 6
        else -> 7
    }
}
