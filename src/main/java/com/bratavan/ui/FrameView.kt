package com.bratavan.ui

import android.content.Context
import android.view.MotionEvent
import android.support.design.widget.CoordinatorLayout

/**
 * A frame whose children take no touches while userInteractionEnabled is false. It is a coordinator
 * layout, so a bottom sheet inflated into it follows its behavior.
 */
class FrameView(context: Context) : CoordinatorLayout(context) {
    var userInteractionEnabled = true

    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        userInteractionEnabled && super.dispatchTouchEvent(event)
}
