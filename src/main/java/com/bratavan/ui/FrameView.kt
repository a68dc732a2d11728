package com.bratavan.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * A frame whose children take no touches while userInteractionEnabled is false.
 */
class FrameView(context: Context) : FrameLayout(context) {
    var userInteractionEnabled = true

    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        userInteractionEnabled && super.dispatchTouchEvent(event)
}
