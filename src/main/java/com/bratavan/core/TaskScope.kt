package com.bratavan.core

import android.os.Handler
import android.os.Looper
import org.jdeferred.DoneCallback

class TaskScope private constructor(labels: List<String>?){

    val labels: List<String> = labels ?: listOf()

    private val deferred = Deferred<Unit, Unit>()

    val done : Done = deferred

    val isDone: Boolean get() = done.isResolved

    companion object {

        private val mainHandler = Handler(Looper.getMainLooper())

        fun resolve(taskScope: TaskScope) = taskScope.deferred.resolve()

        fun root() = TaskScope(listOf())

        // The forked scope completes with its parent or when the returned task runs
        fun fork(parent: TaskScope) : Pair<() -> Unit, TaskScope> {
            val taskScope = TaskScope(parent.labels)
            parent.done.
                    then(DoneCallback { resolve(taskScope) })
            return Pair({resolve(taskScope)}, taskScope)
        }

        // A child is its parent's scope under one more label: it ends with the parent
        fun child(parent: TaskScope, label: String) = TaskScope(parent.labels.plus(label)).also { c -> parent.done.then(DoneCallback { resolve(c) }) }

        fun delayedChild(parent: TaskScope, ms: Long) : Pair<() -> Unit, TaskScope> {
            val (task, scope) = fork(parent)
            mainHandler?.postDelayed({ task() }, ms)
            return Pair(task, scope)
        }
    }
}
