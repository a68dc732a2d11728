package com.bratavan.projects.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.FrameLayout
import com.bratavan.deck.DeckCardView

/**
 * A project item row: its card in a container. In selection mode the container takes the taps and
 * unselected cards are dimmed; a selected row is marked.
 */
class ProjectItemHolder(val container: ItemContainer, val cardView: DeckCardView) : RecyclerView.ViewHolder(container) {

    fun setSelectionMode(selecting: Boolean, animate: Boolean) {
        container.selectionMode = selecting
        update(animate)
    }

    fun setItemSelected(selected: Boolean, animate: Boolean) {
        container.isSelected = selected
        container.foreground = if (selected) ColorDrawable(0x33000000) else null
        update(animate)
    }

    private fun update(animate: Boolean) {
        val target = if (!container.selectionMode || container.isSelected) 1f else 0.5f
        cardView.animate().cancel()
        if (animate) cardView.animate().alpha(target).setDuration(200L) else cardView.alpha = target
    }

    /**
     * Outside selection mode taps go to the card only.
     */
    class ItemContainer(context: Context) : FrameLayout(context) {

        var selectionMode = false

        init {
            layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        override fun onInterceptTouchEvent(ev: MotionEvent) = selectionMode

        override fun onTouchEvent(event: MotionEvent) = selectionMode && super.onTouchEvent(event)
    }
}
