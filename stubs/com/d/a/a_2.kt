// Stand-in for the navigation controller com.d.a.a_2 (not served): a back stack of fragments in one
// container of a (child) FragmentManager. The root comes from d.d(); a push hides the top and adds
// the new fragment, a pop removes the top and shows the one below, each with the options' animations.
package com.d.a

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

class a_2 private constructor(bundle: Bundle?, private val fm: FragmentManager, private val containerId: Int, private val root: d, private val listener: c?) {

    /** Gives the root fragment (d()) and a number that tags this stack's fragments (g_()). */
    interface d {
        fun d(): Fragment
        fun g_(): Int
    }

    /** Told once the root is in place (X()) and after each push or pop (Y()). */
    interface c {
        fun X()
        fun Y()
    }

    /** Builder: the saved state, the fragment manager and the container the stack lives in. */
    class a(private val bundle: Bundle?, private val fm: FragmentManager, private val containerId: Int) {
        private var root: d? = null
        private var listener: c? = null

        fun a(root: d) = apply { this.root = root }
        fun a(listener: c) = apply { this.listener = listener }
        fun a() = a_2(bundle, fm, containerId, root!!, listener)
    }

    private val stack = mutableListOf<Fragment>()

    init {
        if (bundle == null) {
            val fragment = root.d()
            fm.beginTransaction().add(containerId, fragment, tag(0)).commit()
            stack.add(fragment)
        } else {
            // The fragment manager has restored the stack's fragments under their tags.
            generateSequence(0) { it + 1 }.map { fm.findFragmentByTag(tag(it)) }.takeWhile { it != null }.forEach { stack.add(it!!) }
        }
        listener?.X()
    }

    private fun tag(depth: Int) = "navigation:${root.g_()}:$depth"

    /** Pushes fragment on top. */
    fun a(fragment: Fragment, options: com.d.a.d?) {
        fm.beginTransaction()
            .setCustomAnimations(options?.enter ?: 0, options?.exit ?: 0)
            .hide(stack.last())
            .add(containerId, fragment, tag(stack.size))
            .commit()
        stack.add(fragment)
        listener?.Y()
    }

    /** Pops the top fragment; the root stays. */
    fun a(options: com.d.a.d?) {
        if (c()) return

        val top = stack.removeAt(stack.size - 1)
        fm.beginTransaction()
            .setCustomAnimations(options?.popEnter ?: 0, options?.popExit ?: 0)
            .remove(top)
            .show(stack.last())
            .commit()
        listener?.Y()
    }

    /** The current (top) fragment. */
    fun b(): Fragment? = stack.lastOrNull()

    /** Whether the root is on top. */
    fun c(): Boolean = stack.size <= 1
}
