package com.bratavan.ui

import android.graphics.Color

/**
 * Colours shared by the screens.
 */
class Theme(val backgroundColor: Int) {
    companion object {
        private val light = Theme(Color.WHITE)

        fun current(): Theme = light
    }
}
