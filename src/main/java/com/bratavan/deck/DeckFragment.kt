/*
 * Builds a scrolling list in code from the catalogue: for each collection a heading, then one card
 * view per card. Each card view carries a match with no sample, and a tap passes that match to
 * onMatch when a callback is set.
 */
package com.bratavan.deck

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bratavan.deck.card.CardCatalog
import com.bratavan.deck.model.DeckMatch

/**
 * Browses the fan deck: each collection under its name, with its cards. Picking a card hands a
 * match of that card (no sample) to onMatch.
 */
class DeckFragment : Fragment() {

    /**
     * The Boolean it returns is ignored here. With no callback set, taps do nothing.
     */
    var onMatch: ((DeckMatch) -> Boolean)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Converts dp to whole pixels, e.g. 10 dp at density 3 gives 30 px.
        val dp = { value: Float -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt() }
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        // The first access to collections parses the asset, so building the view waits on it
        // unless the catalogue was read before.
        CardCatalog.collections.forEach { collection ->
            list.addView(TextView(context).apply {
                text = collection.name
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                setPadding(dp(10f), dp(16f), dp(10f), 0)
            })
            collection.cards.forEach { card ->
                val match = DeckMatch(null, card)
                val cardView = DeckCardView(context)
                cardView.setMatch(match)
                cardView.setOnClickListener { onMatch?.invoke(match) }
                // Margins on the left, top and right only, so each card sits 10 dp below the one
                // above it.
                list.addView(cardView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(125f)).apply {
                    setMargins(dp(10f), dp(10f), dp(10f), 0)
                })
            }
        }

        return ScrollView(context).apply { addView(list) }
    }
}
