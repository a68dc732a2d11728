package com.bratavan.core.model

import java.util.Random

/**
 * Source of sample colours for a device without a sensor.
 */
class Measurements private constructor() {
    private val random = Random()

    /**
     * A random sRGB colour.
     */
    fun sample() = Measurement.fromArgb(random.nextInt())

    companion object {
        private val shared = Measurements()

        fun instance() = shared
    }
}
