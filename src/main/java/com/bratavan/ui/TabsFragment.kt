/*
 * Hosts child fragments as tabs. onCreate adds every tab's fragment to one content container and
 * detaches all but the selected one, and onCreateView builds that container above a bar with one
 * equal-width icon per tab. Tapping an icon detaches the current fragment, attaches the chosen one
 * and refreshes the icons. tabs must be set before onCreate, because only the list present then is
 * added.
 */
package com.bratavan.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Shows one tab's fragment at a time above a bar of tab icons; tapping an icon switches to its
 * tab. The selected tab shows its highlighted icon, the others their neutral one.
 */
class TabsFragment : Fragment() {

    class Tab(val fragment: Fragment, val neutralIcon: Int, val highlightedIcon: Int)

    var tabs: List<Tab> = emptyList()

    private var selected = 0
    /**
     * Generated per instance, so the transaction in onCreate targets the container that
     * onCreateView later gives this id.
     */
    private val contentId = View.generateViewId()
    private val icons = mutableListOf<ImageView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val transaction = childFragmentManager.beginTransaction()
        tabs.forEachIndexed { index, tab ->
            transaction.add(contentId, tab.fragment)
            // Detached fragments stay in the manager but have no view, so only the selected tab is
            // shown.
            if (index != selected) transaction.detach(tab.fragment)
        }
        transaction.commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, resources.displayMetrics).toInt()
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(FrameLayout(context).also { it.id = contentId },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val bar = LinearLayout(context).apply { setBackgroundColor(Theme.current().backgroundColor) }
        // onCreateView can run again for a new view, so icons from an earlier view are dropped
        // first.
        icons.clear()
        tabs.forEachIndexed { index, _ ->
            val icon = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER
                setOnClickListener { select(index) }
            }
            icons.add(icon)
            bar.addView(icon, LinearLayout.LayoutParams(0, barHeight, 1f))
        }
        layout.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight))
        updateIcons()

        return layout
    }

    private fun select(index: Int) {
        // Reselecting the tab already shown does nothing.
        if (index == selected) return

        childFragmentManager.beginTransaction()
            .detach(tabs[selected].fragment)
            .attach(tabs[index].fragment)
            .commit()
        selected = index
        updateIcons()
    }

    private fun updateIcons() {
        icons.forEachIndexed { index, icon ->
            icon.setImageResource(if (index == selected) tabs[index].highlightedIcon else tabs[index].neutralIcon)
        }
    }
}
