/*
 * Builds a vertical layout in code: the matched card's swatch, then one text line for each detail
 * that is present. Without a match, only the empty padded layout is returned.
 */
package com.bratavan.deck

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bratavan.deck.model.DeckMatch

/**
 * A card's details: its swatch, its collection, the difference to the sample it was matched to,
 * and the info of the project it is saved in.
 */
class DeckDialog : Fragment() {

    /**
     * Set only through newInstance.
     */
    private var match: DeckMatch? = null
    /**
     * Read only while the view is built, so a value set afterwards is not shown.
     */
    var projectInfo: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16 dp in pixels is the base unit here: it pads the layout, and the swatch is twelve of
        // these tall, i.e. 192 dp.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        val match = match ?: return layout

        layout.addView(DeckCardView(context).also { it.setMatch(match) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 12))
        // listOfNotNull drops missing details. A card picked by hand has no sample, so its ΔE line
        // is left out.
        val lines = listOfNotNull(
            match.card?.let { "${it.collection} (${it.collectionCode})" },
            match.deltae()?.let { String.format("ΔE %.2f", it) },
            projectInfo)
        lines.forEach { line ->
            layout.addView(TextView(context).apply {
                text = line
                setPadding(0, padding / 2, 0, 0)
            })
        }
        return layout
    }

    companion object {
        fun newInstance(match: DeckMatch): DeckDialog = DeckDialog().also { it.match = match }
    }
}
