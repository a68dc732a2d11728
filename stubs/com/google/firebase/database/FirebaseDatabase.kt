// Stand-in for the Firebase Realtime Database client and its server (not served here): an in-process
// JSON tree (maps, lists and plain values) with child paths, push ids, setValue/removeValue, queries
// ordered by a child with startAt/endAt, and value/child listeners called on the main looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.Random

class FirebaseDatabase private constructor() {

    internal var tree: Any? = null
    internal val registrations = ArrayList<Registration>()
    internal val handler = Handler(Looper.getMainLooper())

    val reference: DatabaseReference get() = DatabaseReference(this, listOf())

    // A write replaces the nodes along its path; every listener then compares its view with the last one
    internal fun write(path: List<String>, value: Any?) {
        tree = put(tree, path, normalize(value))
        registrations.toList().forEach { it.schedule() }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = ((node as? Map<*, *>)?.toMutableMap() ?: mutableMapOf()) as MutableMap<Any?, Any?>
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    /**
     * Lists are kept as lists, so child paths, snapshot children and queries see nothing inside
     * them, unlike Firebase, which stores an array as children keyed 0, 1 and so on.
     */
    private fun normalize(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.mapNotNull { (k, v) -> normalize(v)?.let { k.toString() to it } }.toMap().ifEmpty { null }
        is List<*> -> value.toList()
        else -> value
    }

    companion object {
        private val db by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance() = db
    }
}

// The query's order and range: children are ordered by the value of child orderBy (by key without it)
class QueryParams internal constructor(val orderBy: String?, val start: Any?, val end: Any?) {
    fun hasStart() = start != null
    fun hasEnd() = end != null
}

open class Query internal constructor(internal val db: FirebaseDatabase, internal val path: List<String>, val params: QueryParams) {

    fun orderByChild(path: String) = Query(db, this.path, QueryParams(path, params.start, params.end))
    /**
     * Bounds here are strings only; Firebase also takes numbers and booleans.
     */
    fun startAt(value: String) = Query(db, path, QueryParams(params.orderBy, value, params.end))
    fun endAt(value: String) = Query(db, path, QueryParams(params.orderBy, params.start, value))

    fun addValueEventListener(listener: ValueEventListener) = listener.also { register(Registration(this, listener, null, false)) }
    fun addListenerForSingleValueEvent(listener: ValueEventListener) = register(Registration(this, listener, null, true))
    fun addChildEventListener(listener: ChildEventListener) = listener.also { register(Registration(this, null, listener, false)) }
    /**
     * Drops the listener from every query in the database, while Firebase removes it only from the
     * query it is called on.
     */
    fun removeEventListener(listener: ValueEventListener) { db.registrations.removeAll { it.value === listener } }
    fun removeEventListener(listener: ChildEventListener) { db.registrations.removeAll { it.child === listener } }

    private fun register(registration: Registration) {
        db.registrations.add(registration)
        registration.schedule()
    }

    // The node at path; a map node keeps only the children in range, in query order
    internal fun snapshot(): DataSnapshot {
        val node = path.fold(db.tree) { n, key -> (n as? Map<*, *>)?.get(key) }
        val map = node as? Map<*, *> ?: return DataSnapshot(path.lastOrNull(), node)
        // Ordering by key compares keys as strings, so "10" comes before "9", unlike Firebase,
        // which puts integer-like keys first in numeric order.
        fun order(key: Any?) = if (params.orderBy == null) key else (map[key] as? Map<*, *>)?.get(params.orderBy)
        val keys = map.keys.map { it.toString() }
            .filter { (params.start == null || compare(order(it), params.start) >= 0) && (params.end == null || compare(order(it), params.end) <= 0) }
            .sortedWith(Comparator { a, b -> compare(order(a), order(b)).let { c -> if (c != 0) c else a.compareTo(b) } })
        return DataSnapshot(path.lastOrNull(), keys.associateWith { map[it] }, keys)
    }

    // Firebase's order of values: null, booleans, numbers, strings, then objects
    private fun compare(a: Any?, b: Any?): Int {
        fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; else -> 4 }
        return when {
            rank(a) != rank(b) -> rank(a) - rank(b)
            a is Boolean -> a.compareTo(b as Boolean)
            a is Number -> a.toDouble().compareTo((b as Number).toDouble())
            a is String -> a.compareTo(b as String)
            else -> 0
        }
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path, QueryParams(null, null, null)) {

    val key: String? get() = path.lastOrNull()

    /**
     * No check on key characters, unlike Firebase, which throws for '.', '#', '$', '[' or ']'.
     */
    fun child(path: String) = DatabaseReference(db, this.path + path.split('/').filter { it.isNotEmpty() })

    fun push() = child(PushIds.next())

    /**
     * Returns nothing rather than a Task, and keeps objects other than maps and lists as given,
     * where Firebase turns bean objects into child maps.
     */
    fun setValue(value: Any?) = db.write(path, value)

    fun removeValue() = db.write(path, null)
}

class DataSnapshot internal constructor(val key: String?, val value: Any?, private val order: List<String>? = null) {

    fun child(path: String): DataSnapshot =
        path.split('/').fold(this) { s, key -> DataSnapshot(key, (s.value as? Map<*, *>)?.get(key)) }

    val children: List<DataSnapshot>
        get() = (order ?: (value as? Map<*, *>)?.keys?.map { it.toString() }?.sorted() ?: listOf()).map { child(it) }

    override fun equals(other: Any?) = other is DataSnapshot && key == other.key && value == other.value && order == other.order
    override fun hashCode() = value.hashCode()
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
}

class DatabaseError private constructor(val message: String) {
    companion object {
        @JvmStatic
        fun fromException(e: Throwable) = DatabaseError(e.toString())
    }
}

// One listener on one query. Changes are posted to the main looper; a listener hears of its first view
// and of every later change to it.
internal class Registration(val query: Query, val value: ValueEventListener?, val child: ChildEventListener?, val once: Boolean) {

    private var last: DataSnapshot? = null
    private var scheduled = false

    fun schedule() {
        if (scheduled) return
        scheduled = true
        query.db.handler.post {
            scheduled = false
            if (this in query.db.registrations) deliver()
        }
    }

    private fun deliver() {
        val now = query.snapshot()
        val old = last
        if (old == now) return
        last = now
        if (once) query.db.registrations.remove(this)
        value?.onDataChange(now)
        val listener = child ?: return
        val before = old?.children ?: listOf()
        val after = now.children
        before.filter { s -> after.none { it.key == s.key } }.forEach { listener.onChildRemoved(it) }
        val kept = before.map { it.key }.filter { k -> after.any { it.key == k } }
        val keptAfter = after.map { it.key }.filter { it in kept }
        after.forEachIndexed { i, s ->
            val previous = if (i == 0) null else after[i - 1].key
            val oldChild = before.firstOrNull { it.key == s.key }
            when {
                oldChild == null -> listener.onChildAdded(s, previous)
                oldChild.value != s.value -> listener.onChildChanged(s, previous)
            }
            if (oldChild != null && kept.indexOf(s.key) != keptAfter.indexOf(s.key)) listener.onChildMoved(s, previous)
        }
    }
}

// Firebase push ids: 8 characters of time, then 12 random ones counted up within one millisecond, so
// ids sort in the order they were made
internal object PushIds {
    private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private val random = Random()
    private var lastTime = 0L
    private val last = IntArray(12)

    fun next(): String {
        val now = System.currentTimeMillis()
        if (now == lastTime) {
            var i = 11
            while (last[i] == 63) last[i--] = 0
            last[i]++
        } else {
            for (i in 0 until 12) last[i] = random.nextInt(64)
        }
        lastTime = now
        return (7 downTo 0).map { CHARS[((now shr (6 * it)) and 63).toInt()] }.joinToString("") + last.map { CHARS[it] }.joinToString("")
    }
}
