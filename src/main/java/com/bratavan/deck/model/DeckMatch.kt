package com.bratavan.deck.model

import com.bratavan.core.model.ScanSample

/**
 * A fan deck card matched to a sample; a card picked by hand has no sample.
 */
class DeckMatch(val sample: ScanSample?, val card: CardInfo?) {

    /**
     * The colour difference (CIE76) between the card and the sample, null unless both are there.
     */
    fun deltae(): Double? {
        val observation = sample?.observation ?: return null
        return card?.measurement?.deltaE(observation)
    }
}
