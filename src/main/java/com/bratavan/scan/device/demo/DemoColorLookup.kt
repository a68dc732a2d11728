package com.bratavan.scan.device.demo

import com.bratavan.deck.model.CardInfo
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.Random

/**
 * Picks one card of a collection at random, as the colour the demo device "scans".
 */
object DemoColorLookup : DonePipe<List<CardInfo>, CardInfo, Exception, Void> {
    private val random = Random()

    override fun pipeDone(result: List<CardInfo>): Promise<CardInfo, Exception, Void> =
        DeferredObject<CardInfo, Exception, Void>().resolve(result[random.nextInt(result.size)]).promise()
}
