package com.bratavan.ui

import android.support.design.widget.BottomSheetBehavior
import android.view.View

/**
 * A BottomSheetBehavior for a sheet that is either expanded or hidden.
 */
class ExtBottomSheetBehavior<V : View> : BottomSheetBehavior<V>() {
    /**
     * Lets the sheet hide, and hide straight from expanded without stopping collapsed.
     */
    fun expandOrHideOnly() {
        isHideable = true
        skipCollapsed = true
    }
}
