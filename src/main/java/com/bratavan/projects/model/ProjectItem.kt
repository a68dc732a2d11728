package com.bratavan.projects.model

import com.bratavan.core.DatabaseHolder
import com.google.firebase.database.DataSnapshot

/**
 * One item of a project, stored under path() by its id. dborder sorts the items of one project
 * together, in the order they were added. Two items are equal when their ids are.
 */
class ProjectItem private constructor(val id: String, val projectId: String, val owner: String, val type: Type?, val content: Any?) {

    enum class Type { COLOR }

    constructor(projectId: String, owner: String, content: MatchDetail) :
        this(DatabaseHolder.instance.root().child(path()).push().key!!, projectId, owner, Type.COLOR, content)

    val dborder get() = "${projectId}_$id"

    fun save() {
        DatabaseHolder.instance.root().child(path()).child(id).setValue(mapOf(
            "projectId" to projectId, "owner" to owner, "type" to type?.name, "dborder" to dborder,
            "content" to (content as? MatchDetail)?.toJson()))
    }

    override fun equals(other: Any?) = other is ProjectItem && other.id == id

    override fun hashCode() = id.hashCode()

    companion object {
        // Items are removed from the list they are read from
        const val REMOVED_LIST = "projectItems"

        fun path() = REMOVED_LIST

        // An item of a type this version does not know has no type and no content
        fun parser(): (DataSnapshot) -> ProjectItem = { s ->
            val type = Type.values().firstOrNull { it.name == s.child("type").value }
            val content = (s.child("content").value as? String)?.takeIf { type == Type.COLOR }?.let { MatchDetail.fromJson(it) }
            ProjectItem(s.key ?: "", s.child("projectId").value as? String ?: "", s.child("owner").value as? String ?: "", type, content)
        }
    }
}
