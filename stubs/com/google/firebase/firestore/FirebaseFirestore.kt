// Stand-in for Firebase Firestore: in-memory documents, equality queries and snapshot listeners.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.taskOf
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val watchers = CopyOnWriteArrayList<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun read(path: String) = synchronized(collections) { collections[path]?.toList().orEmpty() }

    // Applies one change to a document (null = deleted), then lets every listener look again.
    internal fun write(path: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void?> =
        taskOf {
            synchronized(collections) {
                val docs = collections.getOrPut(path) { LinkedHashMap() }
                val next = change(docs[id])
                if (next == null) docs.remove(id) else docs[id] = next
            }
            watchers.forEach { it() }
            null
        }

    // The listener hears the current state now and again after each write that changes what it sees.
    internal fun <T> watch(read: () -> T, key: (T) -> Any?, listener: EventListener<T>): ListenerRegistration {
        var last: Any? = this
        val watcher = {
            synchronized(listener) {
                val value = read()
                if (key(value) != last) {
                    last = key(value)
                    listener.onEvent(value, null)
                }
            }
        }
        watchers += watcher
        watcher()
        return ListenerRegistration { watchers -= watcher }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

private fun norm(v: Any?): Any? = when (v) {
    is Int -> v.toLong()
    is Float -> v.toDouble()
    is List<*> -> v.map(::norm)
    else -> v
}

private fun merge(base: Map<String, Any?>, data: Map<String, Any?>): Map<String, Any?> {
    val out = HashMap(base)
    for ((k, v) in data) when (v) {
        FieldValue.DELETE -> out.remove(k)
        // The client clock is written at once, while Firestore sets the server's time on commit
        // and local reads see null until then.
        FieldValue.SERVER_TIMESTAMP -> out[k] = Timestamp.now()
        else -> out[k] = norm(v)
    }
    return out
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
) {
    fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + { it[field] == norm(value) })

    fun whereIn(field: String, values: List<Any?>) = Query(db, path, filters + { it[field] in values.map(::norm) })

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        db.watch(::snapshot, { s -> s.documents.map { it.id to it.data } }, listener)

    /**
     * Documents come back in insertion order, while Firestore orders a query without orderBy by
     * document id.
     */
    private fun snapshot() = QuerySnapshot(
        db.read(path).filter { (_, data) -> filters.all { it(data) } }
            .map { (id, data) -> DocumentSnapshot(DocumentReference(db, path, id), data) }
    )
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(id: String) = DocumentReference(db, path, id)

    fun add(data: Map<String, Any?>): Task<DocumentReference> = document().also { it.set(data) }.let { Tasks.forResult(it) }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String, val id: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Map<String, Any?>) = db.write(path, id) { merge(emptyMap(), data) }

    /**
     * The merge is one level deep: a nested map replaces the stored one, while Firestore merges
     * nested maps field by field.
     */
    fun set(data: Map<String, Any?>, options: SetOptions) = db.write(path, id) { merge(it.orEmpty(), data) }

    /**
     * A dotted key is stored as it is, while Firestore reads it as a path into nested maps.
     */
    fun update(data: Map<String, Any?>) = db.write(path, id) {
        merge(it ?: throw FirebaseFirestoreException("No document to update: $path/$id", FirebaseFirestoreException.Code.NOT_FOUND), data)
    }

    fun delete() = db.write(path, id) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = db.watch(::snapshot, { it.data }, listener)

    private fun snapshot() = DocumentSnapshot(this, db.read(path).firstOrNull { it.first == id }?.second)
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id get() = reference.id

    fun exists() = data != null

    fun get(field: String) = data?.get(field)

    fun getString(field: String) = get(field)?.let { it as? String ?: throw RuntimeException("Field '$field' is not a java.lang.String") }

    /**
     * A value of another type gives null, where Firestore throws as getString does; getBoolean,
     * getGeoPoint and getTimestamp also give null.
     */
    fun getDouble(field: String) = (get(field) as? Number)?.toDouble()

    fun getLong(field: String) = (get(field) as? Number)?.toLong()

    fun getBoolean(field: String) = get(field) as? Boolean

    fun getGeoPoint(field: String) = get(field) as? GeoPoint

    fun getTimestamp(field: String) = get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    override fun iterator() = documents.iterator()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

data class GeoPoint(val latitude: Double, val longitude: Double)

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

class FieldValue private constructor() {
    companion object {
        internal val DELETE = FieldValue()
        internal val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun delete() = DELETE

        @JvmStatic
        fun serverTimestamp() = SERVER_TIMESTAMP
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException("$message (code=$code)") {
    enum class Code { NOT_FOUND }
}
