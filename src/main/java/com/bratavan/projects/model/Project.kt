/*
 * Models a colour project and maps it to and from one database node under projects/<id>. create
 * pushes a new key and saves at once; save overwrites the whole node with every field. load reads
 * the node once and parses it with the same parser used for lists. Dates are stored as epoch
 * milliseconds and colours as packed ARGB integers.
 */
package com.bratavan.projects.model

import com.bratavan.core.DatabaseHolder
import com.bratavan.core.model.Measurement
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.Date

/**
 * A project of colours, owned by one user and stored under ROOT_PATH by its id. Two projects are
 * equal when their ids are.
 */
class Project private constructor(val id: String?, val owner: String) {

    var title: String? = null
    var description: String? = null
    var colors: List<Int> = listOf()
    var emptyColor: Int? = null
    /**
     * New projects take the current time; the parser overwrites both dates from the node.
     */
    var createdAt: Date = Date()
    var modified: Date = Date()

    fun addColor(color: Measurement) {
        // A new list is built rather than changing the old one, so a list handed out earlier stays
        // as it was. The colour is stored as its sRGB ARGB value.
        colors = colors + color.argb()
    }

    // The title and the description, each on its own line
    fun info() = listOfNotNull(title, description).joinToString("\n")

    fun save() {
        // Without an id there is nowhere to write, so nothing is saved.
        val id = id ?: return
        // setValue replaces the whole node, so any child missing from this map is removed. Dates
        // go as milliseconds since the epoch.
        DatabaseHolder.instance.root().child(ROOT_PATH).child(id).setValue(mapOf(
            "owner" to owner, "title" to title, "description" to description, "colors" to colors,
            "emptyColor" to emptyColor, "createdAt" to createdAt.time, "modified" to modified.time))
    }

    override fun equals(other: Any?) = other is Project && other.id == id

    /**
     * Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
     */
    override fun hashCode() = id.hashCode()

    companion object {
        const val ROOT_PATH = "projects"

        // Projects are listed by owner where they are stored
        fun ownerPath() = ROOT_PATH

        // A new project of the user, saved at once
        fun create(uid: String) = Project(DatabaseHolder.instance.root().child(ROOT_PATH).push().key, uid).also { it.save() }

        fun load(id: String): Promise<Project, DatabaseError, Unit> {
            val deferred = DeferredObject<Project, DatabaseError, Unit>()
            // A single read: later changes to the project are not delivered to this promise.
            DatabaseHolder.instance.root().child(ROOT_PATH).child(id).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing node has a null value, which rejects the promise rather than
                    // building an empty project.
                    if (snapshot.value != null) deferred.resolve(parser()(snapshot))
                    else deferred.reject(DatabaseError.fromException(NoSuchElementException("no project $id")))
                }
            })
            return deferred.promise()
        }

        // Missing or mistyped fields fall back: owner becomes empty, colors an empty list, and
        // both dates the epoch.
        fun parser(): (DataSnapshot) -> Project = { s ->
            Project(s.key, s.child("owner").value as? String ?: "").apply {
                title = s.child("title").value as? String
                description = s.child("description").value as? String
                // The database hands back numbers that are narrowed with toInt, e.g. -16777216
                // (opaque black) stays -16777216. A non-number element throws ClassCastException.
                colors = (s.child("colors").value as? List<*>)?.map { (it as Number).toInt() } ?: listOf()
                emptyColor = (s.child("emptyColor").value as? Number)?.toInt()
                createdAt = Date((s.child("createdAt").value as? Number)?.toLong() ?: 0L)
                modified = Date((s.child("modified").value as? Number)?.toLong() ?: 0L)
            }
        }
    }
}
