package com.bratavan.core.model

/**
 * CIE XYZ tristimulus values (Y of the white = 1) relative to a white point.
 */
class ColorValue(val x: Double, val y: Double, val z: Double, val whitePoint: WhitePoint) {
    fun toColor() = Measurement(whitePoint, Reading(x, y, z))
}
