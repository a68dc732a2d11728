package com.bratavan.ui

import android.support.v7.app.AppCompatActivity

/**
 * Back presses go to the BackHandlers registered for this activity, and fall through when none
 * takes them.
 */
open class BaseActivity : AppCompatActivity() {
    override fun onBackPressed() {
        if (!BackHandlers.handleBack(this)) {
            super.onBackPressed()
        }
    }
}
