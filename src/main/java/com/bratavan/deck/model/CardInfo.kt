package com.bratavan.deck.model

import com.bratavan.core.model.Measurement
import com.bratavan.core.model.WhitePoint

/**
 * One card of the fan deck: its id, code, name and sRGB colour, and the collection it belongs to.
 */
class CardInfo(
    val cardId: String,
    val code: String,
    val name: String,
    val rgb: Int,
    val collection: String,
    val collectionCode: String
) {
    /**
     * The card's colour under D65, from its sRGB value.
     */
    val color: Measurement = Measurement.fromArgb(rgb)

    /**
     * The colour under D50, the white point the devices report in.
     */
    val measurement: Measurement = color.convert(WhitePoint.D50)
}
