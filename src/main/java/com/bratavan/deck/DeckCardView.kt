/*
 * Shows a card swatch as the frame's background, with a white strip of code and name pinned to its
 * bottom. setMatch fills it in and can be called again to show another card.
 */
package com.bratavan.deck

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bratavan.deck.model.DeckMatch

/**
 * A card's colour swatch with its code and name on a white strip at the bottom.
 */
class DeckCardView(context: Context) : FrameLayout(context) {

    private val codeView = TextView(context)
    private val nameView = TextView(context)

    init {
        val labels = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // 8 dp in pixels, e.g. 16 px at density 2.
            val padding = (8 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(codeView)
            addView(nameView)
        }
        codeView.setTextColor(Color.BLACK)
        nameView.setTextColor(Color.DKGRAY)
        // The strip takes the full width and the height of its two lines, sitting at the bottom so
        // the swatch shows above it.
        addView(labels, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setMatch(match: DeckMatch) {
        val card = match.card
        // A match without a card gives a transparent background and empty labels.
        setBackgroundColor(card?.rgb ?: Color.TRANSPARENT)
        codeView.text = card?.code
        nameView.text = card?.name
    }
}
