/*
 * Holds promise helpers: a delay on the main looper that a scope can cancel, and resolve and
 * reject calls that do nothing once a deferred has settled. Because of these, a timer and a scope
 * ending can both touch the same deferred.
 */
package com.bratavan.core

import android.os.Handler
import android.os.Looper
import com.bratavan.scan.device.DeviceError
import org.jdeferred.DoneCallback
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

object DeferredUtil {

    private val mainHandler = Handler(Looper.getMainLooper())

    // Resolves with v after ms on the main looper; a scope that ends first fails it instead
    fun <T> delay(ctx: TaskScope, ms: Long, v: T): Promise<T, DeviceError, Unit> {
        val deferred = DeferredObject<T, DeviceError, Unit>()
        val timer = Runnable { deferred.safeResolve(v) }
        mainHandler.postDelayed(timer, ms)
        // If the scope ends first, the timer is removed and the promise fails with Unreachable. If
        // the timer fired already, safeReject leaves the resolution in place.
        ctx.done.then(DoneCallback {
            mainHandler.removeCallbacks(timer)
            deferred.safeReject(DeviceError.Unreachable)
        })
        return deferred.promise()
    }
}

fun <D, F, P> org.jdeferred.Deferred<D, F, P>.safeResolve(value: D): org.jdeferred.Deferred<D, F, P> {
    // Calling resolve on a settled jdeferred object throws, so the call only happens while the
    // deferred is pending.
    if (isPending) resolve(value)
    return this
}

fun <D, F, P> org.jdeferred.Deferred<D, F, P>.safeReject(error: F): org.jdeferred.Deferred<D, F, P> {
    if (isPending) reject(error)
    return this
}
