package com.bratavan.ui

import android.support.v4.app.Fragment

/**
 * Implemented by the activity: shows a fragment over everything, and hides it again.
 */
interface SheetListener {
    fun showFullScreenFragment(fragment: Fragment)
    fun hideFullScreen()
}
