/*
 * Inflates a sheet into a coordinator group, hosts a fragment in it, and fades and shrinks a
 * background view as the sheet slides. The constructor adds the sheet with a behavior that starts
 * hidden. It registers a layout listener that keeps peekHeight in sync and a lifecycle callback,
 * then adds the fragment to a freshly generated container id. present posts setExpanded(true), so
 * the sheet expands only after this setup. Reaching the hidden state, whether through
 * setExpanded(false), a drag or the fragment detaching, undoes that setup in onStateChanged and
 * then calls listener.onHidden.
 */
package com.bratavan.ui

import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

public class BottomSheetController(activity: AppCompatActivity, group: ViewGroup, view: View, fragment: Fragment) {

    public var listener: BottomSheetListener? = null
    /**
     * Shared by init, setExpanded and the layout listener, and its state changes drive both the
     * slide effects and teardown.
     */
    private val behavior = ExtBottomSheetBehavior<View>()

    /**
     * Keeps the behavior's peekHeight at the group's inner height, for example 1000 minus padding
     * 24 and 0 gives 976.
     */
    private val layoutListener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
        behavior.peekHeight = view.height - (view.paddingTop + view.paddingBottom)
    }

    init {
        val id = View.generateViewId()
        val sheet = LayoutInflater.from(activity).inflate(R.layout.sheet, group, false).also {
            // A fresh id lets the fragment transaction at the end of init target this sheet's
            // container, even if another sheet from the same layout is present.
            it.findViewById<View>(R.id.sheet_content).id = id
        }

        val params = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val callback = BottomSheetFragmentCallback(fragment, sheet)

        behavior.apply {
            // Before the group is laid out its height is 0, so this can start at 0; the layout
            // listener corrects it on the next layout.
            peekHeight = group.height - (group.paddingTop + group.paddingBottom)
            expandOrHideOnly()
            // Starts off-screen, so nothing shows until the posted expand runs.
            state = BottomSheetBehavior.STATE_HIDDEN

            setBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        group.removeOnLayoutChangeListener(layoutListener)

                        // commit() runs later, so the callback is already unregistered when the
                        // fragment detaches, and it does not set HIDDEN a second time.
                        activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
                        activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(callback)
                        group.removeView(sheet)

                        // An offset of -1 gives a transformed offset of 0, which restores the view
                        // to alpha 1 and scale 1 after the sheet is removed.
                        onSlide(bottomSheet, -1.0f)

                        listener?.onHidden(this@BottomSheetController)
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // Maps the offset into the range 0 to 1, and a NaN offset counts as 0. For
                    // example, -0.5 becomes 0.5, giving alpha 0.75 and scale 0.99, while 0 becomes
                    // 1, giving alpha 0.5 and scale 0.98.
                    val transformedOffset = (if (slideOffset.isNaN()) 0f else slideOffset) + 1f

                    view.alpha = 1f - transformedOffset * 0.5f
                    view.scaleX = (1f - transformedOffset) * 0.02f + 0.98f
                    view.scaleY = view.scaleX

                    listener?.onSlide(this@BottomSheetController, transformedOffset)
                }
            })
        }

        params.behavior = behavior
        group.addView(sheet, params)

        group.addOnLayoutChangeListener(layoutListener)
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(callback, false)
        activity.supportFragmentManager.beginTransaction().add(id, fragment).commit()
    }

    /**
     * Only expanded or hidden are requested, and hiding goes through the same teardown as a drag.
     */
    public fun setExpanded(expanded: Boolean){
        behavior.setState(when (expanded) {
            true -> BottomSheetBehavior.STATE_EXPANDED
            false -> BottomSheetBehavior.STATE_HIDDEN
        })
    }

    /**
     * transformedOffset is the 0 to 1 value computed in onSlide, where 0 means hidden.
     */
    public interface BottomSheetListener {
        public fun onSlide(controller: BottomSheetController, transformedOffset: Float)
        public fun onHidden(controller: BottomSheetController)
    }

    /**
     * Hides the sheet only when the hosted fragment is detached; other fragments are
     * ignored.
     */
    private class BottomSheetFragmentCallback(val fragment: Fragment, val view: View) : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
            if (f == fragment) {
                // The behavior is found through the sheet's layout params set in init, and setting
                // HIDDEN runs the teardown in onStateChanged.
                BottomSheetBehavior.from(view).state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
    }

    public companion object {
        /**
         * Builds a sheet in group over view, hosting fragment, and expands it once the group is
         * laid out.
         */
        public fun present(activity: AppCompatActivity, group: ViewGroup, view: View, fragment: Fragment): BottomSheetController {
            val controller = BottomSheetController(activity, group, view, fragment)
            // Posting defers the expand until the group's queue runs, after the sheet has been
            // added.
            group.post(BottomSheetExpandRunnable(controller))
            return controller
        }

        public class BottomSheetExpandRunnable(private val controller: BottomSheetController) : Runnable {

            override fun run() {
                controller.setExpanded(true)
            }

        }
    }

}
