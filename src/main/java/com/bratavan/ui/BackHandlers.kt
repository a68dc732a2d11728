package com.bratavan.ui

import android.app.Activity
import android.support.v4.app.Fragment
import java.util.WeakHashMap

/**
 * The back handlers registered by fragments, per activity. A back press goes to the newest first.
 */
object BackHandlers {
    private val handlers = WeakHashMap<Activity, MutableList<BackHandler>>()

    fun register(fragment: Fragment, handler: BackHandler) {
        handlers.getOrPut(fragment.activity) { mutableListOf() }.add(handler)
    }

    fun unregister(fragment: Fragment, handler: BackHandler) {
        handlers[fragment.activity]?.remove(handler)
    }

    fun handleBack(activity: Activity): Boolean =
        handlers[activity]?.toList()?.asReversed()?.any { it.handleBack() } ?: false
}
