// Stand-in for the navigation controller (not served): a back stack of fragments in one
// container of a (child) FragmentManager. The root comes from rootFragment(); a push hides the top and adds
// the new fragment, a pop removes the top and shows the one below, each with the options' animations.
package com.navigation

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

class NavigationController private constructor(bundle: Bundle?, private val fm: FragmentManager, private val containerId: Int, private val root: RootFragmentListener, private val listener: TransactionListener?) {

    /** Gives the root fragment and a number that tags this stack's fragments. */
    interface RootFragmentListener {
        fun rootFragment(): Fragment
        fun stackId(): Int
    }

    /** Told once the root is in place and after each push or pop. */
    interface TransactionListener {
        fun onRootTransaction()
        fun onFragmentTransaction()
    }

    /** Builder: the saved state, the fragment manager and the container the stack lives in. */
    class Builder(private val bundle: Bundle?, private val fm: FragmentManager, private val containerId: Int) {
        private var root: RootFragmentListener? = null
        private var listener: TransactionListener? = null

        fun rootFragmentListener(root: RootFragmentListener) = apply { this.root = root }
        fun transactionListener(listener: TransactionListener) = apply { this.listener = listener }
        fun build() = NavigationController(bundle, fm, containerId, root!!, listener)
    }

    private val stack = mutableListOf<Fragment>()

    init {
        if (bundle == null) {
            val fragment = root.rootFragment()
            fm.beginTransaction().add(containerId, fragment, tag(0)).commit()
            stack.add(fragment)
        } else {
            // The fragment manager has restored the stack's fragments under their tags.
            generateSequence(0) { it + 1 }.map { fm.findFragmentByTag(tag(it)) }.takeWhile { it != null }.forEach { stack.add(it!!) }
        }
        listener?.onRootTransaction()
    }

    private fun tag(depth: Int) = "navigation:${root.stackId()}:$depth"

    /** Pushes fragment on top. */
    fun push(fragment: Fragment, options: TransactionOptions?) {
        fm.beginTransaction()
            .setCustomAnimations(options?.enter ?: 0, options?.exit ?: 0)
            .hide(stack.last())
            .add(containerId, fragment, tag(stack.size))
            .commit()
        stack.add(fragment)
        listener?.onFragmentTransaction()
    }

    /** Pops the top fragment; the root stays. */
    fun pop(options: TransactionOptions?) {
        if (isRoot()) return

        val top = stack.removeAt(stack.size - 1)
        fm.beginTransaction()
            .setCustomAnimations(options?.popEnter ?: 0, options?.popExit ?: 0)
            .remove(top)
            .show(stack.last())
            .commit()
        listener?.onFragmentTransaction()
    }

    /** The current (top) fragment. */
    fun currentFragment(): Fragment? = stack.lastOrNull()

    /** Whether the root is on top. */
    fun isRoot(): Boolean = stack.size <= 1
}
