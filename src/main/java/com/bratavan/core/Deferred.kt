package com.bratavan.core

import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/** The outcome of a task that only succeeds or fails, such as a [TaskScope] ending. */
typealias Done = Promise<Unit, Unit, Unit>

class Deferred<D, F> : DeferredObject<D, F, Unit>()

// Resolving an already finished Done is allowed and changes nothing
fun Deferred<Unit, *>.resolve() {
    safeResolve(Unit)
}
