package com.bratavan.core.model

/**
 * Reference whites as CIE XYZ, Y = 1.
 */
enum class WhitePoint(val x: Double, val y: Double, val z: Double) {
    D50(0.96422, 1.0, 0.82521),
    D65(0.95047, 1.0, 1.08883)
}
