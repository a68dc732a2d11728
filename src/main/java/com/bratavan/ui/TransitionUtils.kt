/*
 * Builds an animator that moves and scales one image view onto the screen position and width of
 * another.
 */
package com.bratavan.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.widget.ImageView

object TransitionUtils {
    /**
     * Moves and scales from onto the place of to. At the end to shows from's image and from is
     * put back where it was.
     */
    fun createLogoAnimator(from: ImageView, to: ImageView, interpolator: TimeInterpolator): ValueAnimator {
        val start = IntArray(2).also { from.getLocationOnScreen(it) }
        val end = IntArray(2).also { to.getLocationOnScreen(it) }
        // The width ratio is used for both axes; a from view not yet laid out (width 0) keeps
        // scale 1.
        val scale = if (from.width > 0) to.width.toFloat() / from.width else 1f

        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.interpolator = interpolator
            addUpdateListener {
                val t = it.animatedValue as Float
                // The pivot sits at the top-left corner so that scaling keeps that corner on the
                // translated path. For example, from at (100, 200) with width 50 and to at (20,
                // 40) with width 100 give, at t 0.5, a translation of (-40, -80) and a scale of
                // 1.5.
                from.pivotX = 0f
                from.pivotY = 0f
                from.translationX = (end[0] - start[0]) * t
                from.translationY = (end[1] - start[1]) * t
                from.scaleX = 1f + (scale - 1f) * t
                from.scaleY = from.scaleX
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    to.setImageDrawable(from.drawable)
                    from.translationX = 0f
                    from.translationY = 0f
                    from.scaleX = 1f
                    from.scaleY = 1f
                }
            })
        }
    }
}
