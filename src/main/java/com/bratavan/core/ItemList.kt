package com.bratavan.core

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * The children of one query, each made into an item by the parser and kept in the sorter's order (in
 * the query's order without a sorter). The query is followed while at least one listener is added.
 * capacity is the number of items room is made for at first.
 */
class ItemList<T>(private val parser: (DataSnapshot) -> T, private val sorter: Sorter<T>? = null, capacity: Int = 10) {

    interface Sorter<T> {
        // true when lhs belongs before rhs
        fun sort(lhs: T, rhs: T): Boolean
    }

    interface Listener<T> {
        fun onItemAdded(item: T, index: Int)
        fun onItemChanged(item: T, index: Int)
        fun onItemRemoved(item: T, index: Int)
        fun onItemMoved(snapshot: T, fromIndex: Int, toIndex: Int)
        fun onDataChanged()
        fun onLoadStarted()
        fun onLoadFinished()
    }

    private val items = ArrayList<T>(capacity)
    private val keys = ArrayList<String>(capacity)
    val list: List<T> get() = items

    private val listeners = ArrayList<Listener<T>>()
    private var query: Query? = null
    private var attached: Query? = null
    private var loaded = false

    fun setQuery(q: Query) {
        detach()
        query = q
        if (listeners.isNotEmpty()) attach()
    }

    // A listener added again, or added to a list that is loaded already, is told of a load at once
    fun addListener(listener: Listener<T>) {
        if (listener !in listeners) listeners.add(listener)
        if (attached == null) {
            attach()
        } else {
            listener.onLoadStarted()
            if (loaded) listener.onLoadFinished()
        }
    }

    fun removeListener(listener: Listener<T>) {
        listeners.remove(listener)
        if (listeners.isEmpty()) detach()
    }

    private fun attach() {
        val q = query ?: return
        items.clear()
        keys.clear()
        attached = q
        loaded = false
        DatabaseHolder.loading++
        listeners.toList().forEach { it.onLoadStarted() }
        q.addChildEventListener(childListener)
        q.addValueEventListener(valueListener)
    }

    private fun detach() {
        val q = attached ?: return
        q.removeEventListener(childListener)
        q.removeEventListener(valueListener)
        if (!loaded) DatabaseHolder.loading--
        attached = null
    }

    private fun indexFor(item: T, previous: String?): Int {
        val s = sorter ?: return keys.indexOf(previous) + 1
        return items.indexOfFirst { s.sort(item, it) }.let { if (it < 0) items.size else it }
    }

    private fun insert(key: String, item: T, previous: String?): Int {
        val index = indexFor(item, previous)
        items.add(index, item)
        keys.add(index, key)
        return index
    }

    private fun removeAt(index: Int): T {
        keys.removeAt(index)
        return items.removeAt(index)
    }

    private val childListener = object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            val item = parser(snapshot)
            val index = insert(snapshot.key!!, item, previousChildName)
            listeners.toList().forEach { it.onItemAdded(item, index) }
        }

        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            val from = keys.indexOf(snapshot.key)
            removeAt(from)
            val item = parser(snapshot)
            val to = insert(snapshot.key!!, item, if (sorter == null) keys.getOrNull(from - 1) else null)
            if (from != to) listeners.toList().forEach { it.onItemMoved(item, from, to) }
            listeners.toList().forEach { it.onItemChanged(item, to) }
        }

        override fun onChildRemoved(snapshot: DataSnapshot) {
            val index = keys.indexOf(snapshot.key)
            val item = removeAt(index)
            listeners.toList().forEach { it.onItemRemoved(item, index) }
        }

        // Only the query's order moves items; a sorter keeps its own
        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            if (sorter != null) return
            val from = keys.indexOf(snapshot.key)
            val item = removeAt(from)
            val to = insert(snapshot.key!!, item, previousChildName)
            listeners.toList().forEach { it.onItemMoved(item, from, to) }
        }
    }

    // The value follows the child events of the same change: the list is complete again
    private val valueListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            listeners.toList().forEach { it.onDataChanged() }
            if (!loaded) {
                loaded = true
                DatabaseHolder.loading--
                listeners.toList().forEach { it.onLoadFinished() }
            }
        }
    }
}
