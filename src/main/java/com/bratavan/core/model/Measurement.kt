/*
 * Holds an XYZ colour with its white point and computes CIELAB once, at construction. It also
 * converts between white points, to and from sRGB, and to a CIE76 difference. Every conversion
 * goes through the row-major 3×3 matrices in the companion. argb first adapts the colour to D65,
 * the white its sRGB matrix assumes, and fromArgb yields measurements under D65.
 */
package com.bratavan.core.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A colour under one white point, as CIE XYZ (Y of the white = 1) and the CIELAB derived from it.
 */
class Measurement(whitePoint: WhitePoint, xyz: Reading) {
    @Expose
    @SerializedName("illuminant")
    val whitePoint: WhitePoint = whitePoint
    @Expose
    @SerializedName("xyz")
    val xyz: Reading = xyz
    @Expose
    @SerializedName("lab")
    val lab: Reading = run {
        // This is the CIE Lab function: cube root above (6/29)³ ≈ 0.008856, and a linear segment
        // below it so very dark values stay finite and the curve continuous.
        fun f(t: Double) = if (t > 216.0 / 24389) Math.cbrt(t) else (24389.0 / 27 * t + 16) / 116
        // Each channel is divided by the white's, so the white itself gives fx = fy = fz = 1 and
        // therefore Lab (100, 0, 0).
        val fx = f(xyz.a / whitePoint.x)
        val fy = f(xyz.b / whitePoint.y)
        val fz = f(xyz.c / whitePoint.z)
        Reading(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz))
    }

    /**
     * The same colour seen under another white point (Bradford adaptation).
     */
    fun convert(target: WhitePoint): Measurement {
        // The same white point returns this object itself, not a new one.
        if (target == whitePoint) {
            return this
        }
        // Bradford adaptation: both whites and the colour are taken into a cone-like space, and
        // each channel is scaled by target white over source white. The inverse matrix then
        // returns the result to XYZ.
        val from = multiply(whitePoint.x, whitePoint.y, whitePoint.z, bradford)
        val to = multiply(target.x, target.y, target.z, bradford)
        // Channel i is scaled by to[i]/from[i], so the source white lands exactly on the target
        // white.
        val c = multiply(xyz.a, xyz.b, xyz.c, bradford).mapIndexed { i, v -> v * to[i] / from[i] }
        val out = multiply(c[0], c[1], c[2], bradfordInverse)
        return Measurement(target, Reading(out[0], out[1], out[2]))
    }

    /**
     * CIE76 colour difference of the two Lab values.
     */
    fun deltaE(other: Measurement): Double {
        // For Lab (50, 0, 0) against (53, 4, 0) this gives √(9 + 16) = 5.
        val dl = lab.a - other.lab.a
        val da = lab.b - other.lab.b
        val db = lab.c - other.lab.c
        return Math.sqrt(dl * dl + da * da + db * db)
    }

    /**
     * The nearest sRGB display colour, opaque.
     */
    fun argb(): Int {
        val d65 = convert(WhitePoint.D65).xyz
        val rgb = multiply(d65.a, d65.b, d65.c, toSrgb).map {
            // sRGB companding is linear below 0.0031308 and a 1/2.4 power above. Values outside
            // 0..1 are clamped before scaling to 0..255, so colours out of gamut are cut off
            // rather than wrapped.
            val v = if (it <= 0.0031308) 12.92 * it else 1.055 * Math.pow(it, 1 / 2.4) - 0.055
            Math.round(Math.min(1.0, Math.max(0.0, v)) * 255).toInt()
        }
        // Alpha 255 is packed with the three bytes, e.g. rgb (255, 128, 0) gives 0xFFFF8000.
        return (0xFF shl 24) or (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
    }

    companion object {
        /**
         * Matrices are row-major: row i starts at index i*3, which is how multiply reads them.
         */
        private val bradford = doubleArrayOf(0.8951, 0.2664, -0.1614, -0.7502, 1.7135, 0.0367, 0.0389, -0.0685, 1.0296)
        private val bradfordInverse = doubleArrayOf(0.9869929, -0.1470543, 0.1599627, 0.4323053, 0.5183603, 0.0492912, -0.0085287, 0.0400428, 0.9684867)
        private val fromSrgb = doubleArrayOf(0.4124564, 0.3575761, 0.1804375, 0.2126729, 0.7151522, 0.0721750, 0.0193339, 0.1191920, 0.9503041)
        private val toSrgb = doubleArrayOf(3.2404542, -1.5371385, -0.4985314, -0.9692660, 1.8760108, 0.0415560, 0.0556434, -0.2040259, 1.0572252)

        private fun multiply(x: Double, y: Double, z: Double, m: DoubleArray) =
            DoubleArray(3) { i -> m[i * 3] * x + m[i * 3 + 1] * y + m[i * 3 + 2] * z }

        /**
         * An sRGB colour (alpha ignored) as a measurement under D65.
         */
        fun fromArgb(color: Int): Measurement {
            // The shifts bring red, green and blue to the low byte in turn, and the mask below
            // drops the rest, so alpha never counts.
            val c = listOf(color shr 16, color shr 8, color).map {
                val v = (it and 0xFF) / 255.0
                // Inverse sRGB companding from 0..1 code values to linear light.
                if (v <= 0.04045) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
            }
            // The rows of fromSrgb sum to D65's XYZ, so white 0xFFFFFFFF gives D65 itself.
            val xyz = multiply(c[0], c[1], c[2], fromSrgb)
            return Measurement(WhitePoint.D65, Reading(xyz[0], xyz[1], xyz[2]))
        }
    }
}
