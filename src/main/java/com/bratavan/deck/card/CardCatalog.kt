/*
 * Parses the card asset into collections on first access and keeps them. Look-ups by card id scan
 * every collection in order.
 */
package com.bratavan.deck.card

import android.graphics.Color
import com.bratavan.core.AssetReader
import com.bratavan.deck.model.CardInfo
import com.google.gson.JsonParser
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.io.InputStreamReader

/**
 * The fan deck shipped in assets (Custom/cards.json): collections of cards, read once.
 */
object CardCatalog {

    class CardCollection(val name: String, val code: String, val cards: List<CardInfo>) {
        /**
         * Resolves at once with the card list, so callers get a promise without any loading.
         */
        fun allColors(): Promise<List<CardInfo>, Exception, Void> =
            DeferredObject<List<CardInfo>, Exception, Void>().resolve(cards).promise()
    }

    val collections: List<CardCollection> by lazy {
        val stream = AssetReader.openAsset("cards.json")
        val root = JsonParser.parseReader(InputStreamReader(stream, "UTF-8")).asJsonObject
        stream.close()
        root.getAsJsonArray("collections").map { it.asJsonObject }.map { c ->
            val name = c.get("name").asString
            val code = c.get("code").asString
            // Each card records its collection's name and code, so a card on its own can show
            // where it belongs.
            CardCollection(name, code, c.getAsJsonArray("cards").map { it.asJsonObject }.map {
                // Color.parseColor accepts forms such as #RRGGBB and throws on anything else,
                // which fails the whole load.
                CardInfo(it.get("id").asString, it.get("code").asString, it.get("name").asString,
                    Color.parseColor(it.get("color").asString), name, code)
            })
        }
    }

    /**
     * Reads the catalogue now, so later look-ups find it loaded.
     */
    fun preload() {
        // Reading the lazy property is enough to run its initializer.
        collections
    }

    /**
     * A linear search over all cards: if ids repeat, the first card wins, and an unknown id gives
     * null.
     */
    fun find(cardId: String): CardInfo? =
        collections.asSequence().flatMap { it.cards.asSequence() }.firstOrNull { it.cardId == cardId }
}
