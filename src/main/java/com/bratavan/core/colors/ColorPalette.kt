package com.bratavan.core.colors

import android.graphics.Color

class ColorPalette private constructor() {

    // The colour shown where there is no colour yet, such as a project without colours
    fun defaultColor() = Color.rgb(224, 224, 224)

    companion object {
        val instance = ColorPalette()
    }
}
